/*
 * Three-key version of the settings fragment. Setting key to 3 and the three-key layout before
 * super.onCreateView gives every per-key array length 3. Slots 0 to 2 are then filled from the
 * layout's three key containers, and each click area gets a handler reporting its slot index.
 * Stored settings are drawn onto these widgets later, when the base class resumes or
 * setPositionSetting is called.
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

public class WsSettingKey3Fragment extends WsSettingBaseFragment{


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must be set before the super call, which allocates the arrays from key; a smaller value
        // would make the slot 2 assignments below go out of range.
        key = 3;
        layoutId = R.layout.fragment_ws_setting_key3;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        wsClickLayouts[0] = (RelativeLayout) view.findViewById(R.id.ws_3key_button_setting1_click_layout);
        // Item widgets share ids across containers, so each lookup is scoped to this key's
        // container to get the right TextView and ImageView.
        ConstraintLayout constraintLayout = (ConstraintLayout)view.findViewById(R.id.ws_3key_button_setting1);
        actionTexts[0] = (TextView)constraintLayout.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[0] = (TextView)constraintLayout.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[0] = (ImageView)constraintLayout.findViewById(R.id.item_ws_button_setting_not_setting_img);

        wsClickLayouts[1] = (RelativeLayout) view.findViewById(R.id.ws_3key_button_setting2_click_layout);
        ConstraintLayout constraintLayout2 = (ConstraintLayout)view.findViewById(R.id.ws_3key_button_setting2);
        actionTexts[1] = (TextView)constraintLayout2.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[1] = (TextView)constraintLayout2.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[1] = (ImageView)constraintLayout2.findViewById(R.id.item_ws_button_setting_not_setting_img);

        // The third key fills slot 2; the slot number is also the position passed to the click
        // listener and to setPositionSetting.
        wsClickLayouts[2] = (RelativeLayout) view.findViewById(R.id.ws_3key_button_setting3_click_layout);
        ConstraintLayout constraintLayout3 = (ConstraintLayout)view.findViewById(R.id.ws_3key_button_setting3);
        actionTexts[2] = (TextView)constraintLayout3.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[2] = (TextView)constraintLayout3.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[2] = (ImageView)constraintLayout3.findViewById(R.id.item_ws_button_setting_not_setting_img);

        // Runs after every slot is filled, so each click area is non-null when it gets its
        // handler; the listener is captured now.
        for(int i = 0; i < wsClickLayouts.length; i++){
            OnKeyClickListener listener1 = new OnKeyClickListener(i, this.listener);
            wsClickLayouts[i].setOnClickListener(listener1);
        }
        return view;
    }
}
