// Stand-in for me.kareluo.ui:popmenu OptionMenu (not served).
package me.kareluo.ui;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.widget.CheckedTextView;

/**
 * One option of a PopupMenuView, taken from a menu item: its id, title, icon and checked state.
 */
public class OptionMenu {
    private final int id;
    private final CharSequence title;
    private final Drawable icon;
    private boolean checked;
    private CheckedTextView view;

    OptionMenu(MenuItem item) {
        id = item.getItemId();
        title = item.getTitle();
        icon = item.getIcon();
        checked = item.isChecked();
    }

    public int getId() {
        return id;
    }

    /**
     * Shown on the option while the menu is open (an icon's state_checked picture).
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (view != null) {
            view.setChecked(checked);
        }
    }

    CharSequence getTitle() {
        return title;
    }

    Drawable getIcon() {
        return icon;
    }

    boolean isChecked() {
        return checked;
    }

    void setView(CheckedTextView view) {
        this.view = view;
    }
}
