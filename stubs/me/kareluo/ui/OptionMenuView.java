// Stand-in for me.kareluo.ui:popmenu OptionMenuView (not served).
package me.kareluo.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A row or column of the options; a tap hands the option and its position to the listener.
 */
public class OptionMenuView extends LinearLayout {

    public interface OnOptionMenuClickListener {
        /**
         * Returns true when the menu should close.
         */
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }

    private OnOptionMenuClickListener mListener;

    public OptionMenuView(Context context) {
        super(context);
    }

    void setOptionMenus(List<OptionMenu> menus) {
        removeAllViews();
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menus.size(); i++) {
            final OptionMenu menu = menus.get(i);
            final int position = i;
            CheckedTextView view = new CheckedTextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setPadding(padding, padding, padding, padding);
            view.setText(menu.getIcon() == null ? menu.getTitle() : null);
            view.setContentDescription(menu.getTitle());
            view.setCompoundDrawablesWithIntrinsicBounds(null, menu.getIcon(), null, null);
            view.setChecked(menu.isChecked());
            view.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onOptionMenuClick(position, menu);
                }
            });
            menu.setView(view);
            addView(view);
        }
    }

    void setOnOptionMenuClickListener(OnOptionMenuClickListener listener) {
        mListener = listener;
    }
}
