// Stand-in for me.kareluo.ui:popmenu PopupMenuView (not served); a PopupWindow showing the options.
package me.kareluo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the items of a menu resource as options in a popup under an anchor view.
 */
public class PopupMenuView {
    private final PopupWindow mPopupWindow;
    private final OptionMenuView mOptionMenuView;
    private final List<OptionMenu> mMenuItems = new ArrayList<>();
    private OptionMenuView.OnOptionMenuClickListener mListener;

    /**
     * Inflates menuRes into menu and takes its items as the options.
     */
    public PopupMenuView(Context context, int menuRes, Menu menu) {
        new MenuInflater(context).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                mMenuItems.add(new OptionMenu(menu.getItem(i)));
            }
        }
        mOptionMenuView = new OptionMenuView(context);
        mOptionMenuView.setOptionMenus(mMenuItems);
        mOptionMenuView.setOnOptionMenuClickListener((position, item) -> {
            if (mListener != null && mListener.onOptionMenuClick(position, item)) {
                dismiss();
                return true;
            }
            return false;
        });
        mPopupWindow = new PopupWindow(mOptionMenuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mPopupWindow.setOutsideTouchable(true);
    }

    public void setOnMenuClickListener(OptionMenuView.OnOptionMenuClickListener listener) {
        mListener = listener;
    }

    public List<OptionMenu> getMenuItems() {
        return mMenuItems;
    }

    /**
     * LinearLayout.HORIZONTAL or LinearLayout.VERTICAL.
     */
    public void setOrientation(int orientation) {
        mOptionMenuView.setOrientation(orientation);
    }

    public void show(View anchor) {
        mPopupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }
}
