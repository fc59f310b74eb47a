package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import java.util.List;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.databinding.ItemBltcNewLightUpdateBinding;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

/**
 * Rows of lights for a firmware update, bound through item_bltc_new_light_update. The adapter
 * keeps the caller's list itself, not a copy, so DynamicChangeCallback only has to redraw after
 * the list changes. Only a light that was found in the scan and can be updated can be selected.
 */
public class BltcUpdateLightAdapter extends BaseAdapter {

    private List<NodeItem> list;
    private Context mContext;

    public BltcUpdateLightAdapter(Context context, List<NodeItem> lst) {
        list = lst;
        mContext = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        NodeItem node = list.get(position);

        ItemBltcNewLightUpdateBinding bind = null;
        if (view == null) {
            bind = DataBindingUtil.inflate(LayoutInflater.from(mContext), R.layout.item_bltc_new_light_update, parent, false);
            view = bind.getRoot();
        } else {
            bind = DataBindingUtil.getBinding(view);
        }

        bind.setLight(node);
        // The check box toggles itself; the tap is kept only for a light that can be updated, any
        // other light is redrawn unselected.
        bind.checkBoxNewLight.setOnClickListener(v -> {
            if (node.scanExist && node.updateEnable) {
                node.setSelected(!node.selected);
            }
            notifyDataSetChanged();
        });

        return view;
    }
}
