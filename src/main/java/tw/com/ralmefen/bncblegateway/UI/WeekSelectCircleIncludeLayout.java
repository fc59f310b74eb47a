package tw.com.ralmefen.bncblegateway.UI;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * The seven weekday toggles of an included include_week_select_circle, Sunday first: toggle i is
 * day i, bit 1 << i of a timer's week mask. Built without a Context, like
 * BrightnessAndColorTemperature; initView then takes the toggles from the include root, in
 * layout order. A tap flips a day.
 */
public class WeekSelectCircleIncludeLayout {

    private View mRoot;
    private ArrayList<CompoundButton> mDays = new ArrayList<>();

    public void initView(View includeRoot) {
        mRoot = includeRoot;
        mDays.clear();
        collectToggles(mRoot);
    }

    private void collectToggles(View view) {
        if (view instanceof CompoundButton) {
            mDays.add((CompoundButton) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectToggles(group.getChildAt(i));
            }
        }
    }

    public void setVisibility(int visibility) {
        mRoot.setVisibility(visibility);
    }

    public void setEnabled(boolean enabled) {
        mRoot.setEnabled(enabled);
        for (CompoundButton day : mDays) {
            day.setEnabled(enabled);
        }
    }

    /**
     * day 0..6, Sunday first.
     */
    public boolean isSelected(int day) {
        return mDays.get(day).isChecked();
    }

    /**
     * Entry i checks day i.
     */
    public void setSelected(boolean[] selected) {
        for (int i = 0; i < mDays.size() && i < selected.length; i++) {
            mDays.get(i).setChecked(selected[i]);
        }
    }
}
