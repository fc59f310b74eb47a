/*
 * Single-key version of the settings fragment: it sets key to 1 and its own layout before the base
 * class inflates the view and sizes the arrays, binds the one key's click area, action text,
 * target text and not-set image into slot 0, then attaches a click handler that reports index 0.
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

public class WsSettingKey1Fragment extends WsSettingBaseFragment{


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        key = 1;
        layoutId = R.layout.fragment_ws_setting_key1;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The click area is found on the root view, but the three item widgets are looked up
        // inside the key's own container, which holds the shared item child ids.
        wsClickLayouts[0] = (RelativeLayout) view.findViewById(R.id.ws_1key_button_setting1_click_layout);
        ConstraintLayout constraintLayout = (ConstraintLayout)view.findViewById(R.id.ws_1key_button_setting1);
        actionTexts[0] = (TextView)constraintLayout.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[0] = (TextView)constraintLayout.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[0] = (ImageView)constraintLayout.findViewById(R.id.item_ws_button_setting_not_setting_img);

        // Each handler captures the listener that is set at this moment.
        for(int i = 0; i < wsClickLayouts.length; i++){
            OnKeyClickListener listener1 = new OnKeyClickListener(i, this.listener);
            wsClickLayouts[i].setOnClickListener(listener1);
        }
        return view;
    }


}
