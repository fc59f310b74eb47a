/*
 * Four-key version of the settings fragment. It sets key to 4 and the four-key layout before
 * super.onCreateView, so the base class creates arrays of length 4 and inflates the right view.
 * Each of the four key containers then supplies the action text, target text and not-set image for
 * slots 0 to 3, matched with its own click area. Click handlers report the slot index, and the
 * base class redraws all four slots on resume from the stored function, group and scene values.
 */
package tw.com.ralmefen.bncblegateway.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.ralmefen.bncblegateway.R;

public class WsSettingKey4Fragment extends WsSettingBaseFragment{

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed before the super call; the arrays are sized from key there, and the assignments
        // below use slots 0 to 3.
        key = 4;
        layoutId = R.layout.fragment_ws_setting_key4;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        wsClickLayouts[0] = (RelativeLayout) view.findViewById(R.id.ws_4key_button_setting1_click_layout);
        // Each key container repeats the same item child ids, so the widgets are looked up inside
        // it rather than from the root view.
        ConstraintLayout constraintLayout = (ConstraintLayout)view.findViewById(R.id.ws_4key_button_setting1);
        actionTexts[0] = (TextView)constraintLayout.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[0] = (TextView)constraintLayout.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[0] = (ImageView)constraintLayout.findViewById(R.id.item_ws_button_setting_not_setting_img);

        wsClickLayouts[1] = (RelativeLayout) view.findViewById(R.id.ws_4key_button_setting2_click_layout);
        ConstraintLayout constraintLayout2 = (ConstraintLayout)view.findViewById(R.id.ws_4key_button_setting2);
        actionTexts[1] = (TextView)constraintLayout2.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[1] = (TextView)constraintLayout2.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[1] = (ImageView)constraintLayout2.findViewById(R.id.item_ws_button_setting_not_setting_img);

        wsClickLayouts[2] = (RelativeLayout) view.findViewById(R.id.ws_4key_button_setting3_click_layout);
        ConstraintLayout constraintLayout3 = (ConstraintLayout)view.findViewById(R.id.ws_4key_button_setting3);
        actionTexts[2] = (TextView)constraintLayout3.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[2] = (TextView)constraintLayout3.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[2] = (ImageView)constraintLayout3.findViewById(R.id.item_ws_button_setting_not_setting_img);

        // The fourth key fills slot 3; its handler will report position 3 to the listener.
        wsClickLayouts[3] = (RelativeLayout) view.findViewById(R.id.ws_4key_button_setting4_click_layout);
        ConstraintLayout constraintLayout4 = (ConstraintLayout)view.findViewById(R.id.ws_4key_button_setting4);
        actionTexts[3] = (TextView)constraintLayout4.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[3] = (TextView)constraintLayout4.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[3] = (ImageView)constraintLayout4.findViewById(R.id.item_ws_button_setting_not_setting_img);

        // The click listener is read while this loop runs, so a listener registered after the view
        // is created does not reach these handlers.
        for(int i = 0; i < wsClickLayouts.length; i++){
            OnKeyClickListener listener1 = new OnKeyClickListener(i, this.listener);
            wsClickLayouts[i].setOnClickListener(listener1);
        }
        // Returned with every widget slot filled, which onResume needs, since updateSetting writes
        // to all four slots.
        return view;
    }
}
