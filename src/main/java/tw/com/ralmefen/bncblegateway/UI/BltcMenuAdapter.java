package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;

/**
 * Menu rows for a ListView: the title on the left and, when there is one, the content (a version,
 * an address, a value) on the right. Taps are left to the ListView's item click listener.
 */
public class BltcMenuAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<BltcMenuList> mList;
    private int mTextColor;

    public BltcMenuAdapter(Context context, ArrayList<BltcMenuList> list) {
        mContext = context;
        mList = list;
        mTextColor = mContext.getResources().getColor(R.color.bltc_text_normal);
    }

    /**
     * Colour of both texts of every row, e.g. -1 (white) on the peripheral background.
     */
    public void setTextColor(int color) {
        mTextColor = color;
        notifyDataSetChanged();
    }

    /**
     * Replaces the content of the row at position, e.g. a version read later.
     */
    public void setContext(int position, String content) {
        if (position < mList.size()) {
            mList.get(position).mContent = content;
        }
        notifyDataSetChanged();
    }

    public void notifyData(ArrayList<BltcMenuList> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            float density = mContext.getResources().getDisplayMetrics().density;
            int padding = (int) (16 * density);
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight((int) (48 * density));
            row.setPadding(padding, 0, padding, 0);

            holder = new ViewHolder();
            holder.title = new TextView(mContext);
            holder.title.setTextSize(16);
            row.addView(holder.title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            holder.content = new TextView(mContext);
            holder.content.setTextSize(16);
            holder.content.setGravity(Gravity.END);
            row.addView(holder.content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            row.setTag(holder);
            view = row;
        } else {
            holder = (ViewHolder) view.getTag();
        }

        BltcMenuList item = mList.get(position);
        holder.title.setText(item.mTitle);
        holder.title.setTextColor(mTextColor);
        // Action rows (Type 0) come with an empty content and show the title only.
        if (item.mContent != null && !item.mContent.isEmpty()) {
            holder.content.setText(item.mContent);
            holder.content.setVisibility(View.VISIBLE);
        } else {
            holder.content.setText("");
            holder.content.setVisibility(View.GONE);
        }
        holder.content.setTextColor(mTextColor);
        return view;
    }

    private static class ViewHolder {
        TextView title;
        TextView content;
    }
}
