/*
 * Two-key version of the settings fragment. Key and layout are set before super.onCreateView, so
 * every per-key array has length 2, and slots 0 and 1 are then filled from the two key containers
 * in the layout. Each key's click handler reports its slot index, so the first key arrives as
 * position 0 and the second as 1.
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

public class WsSettingKey2Fragment extends WsSettingBaseFragment{


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must come before the super call, since the arrays created there are sized from key and
        // the slots 0 and 1 below depend on it.
        key = 2;
        layoutId = R.layout.fragment_ws_setting_key2;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        wsClickLayouts[0] = (RelativeLayout) view.findViewById(R.id.ws_2key_button_setting1_click_layout);
        // Children are searched inside this container, because both key containers use the same
        // child ids and a search from the root would return only the first match.
        ConstraintLayout constraintLayout = (ConstraintLayout)view.findViewById(R.id.ws_2key_button_setting1);
        actionTexts[0] = (TextView)constraintLayout.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[0] = (TextView)constraintLayout.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[0] = (ImageView)constraintLayout.findViewById(R.id.item_ws_button_setting_not_setting_img);

        // The second key fills slot 1 from its own click area and container.
        wsClickLayouts[1] = (RelativeLayout) view.findViewById(R.id.ws_2key_button_setting2_click_layout);
        ConstraintLayout constraintLayout2 = (ConstraintLayout)view.findViewById(R.id.ws_2key_button_setting2);
        actionTexts[1] = (TextView)constraintLayout2.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[1] = (TextView)constraintLayout2.findViewById(R.id.item_ws_button_setting_target);
        wsNotSettings[1] = (ImageView)constraintLayout2.findViewById(R.id.item_ws_button_setting_not_setting_img);

        // Loops over the filled array, so every key gets a handler carrying its index and the
        // listener set at this moment.
        for(int i = 0; i < wsClickLayouts.length; i++){
            OnKeyClickListener listener1 = new OnKeyClickListener(i, this.listener);
            wsClickLayouts[i].setOnClickListener(listener1);
        }
        return view;
    }
}
