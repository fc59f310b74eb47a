// Stand-in for androidx.databinding:databinding-adapters CompoundButtonBindingAdapter (not served).
package androidx.databinding.adapters;

import android.widget.CompoundButton;

public class CompoundButtonBindingAdapter {
    /**
     * Sets the checked state only when it changes, so the change listener is not called needlessly.
     */
    public static void setChecked(CompoundButton view, boolean checked) {
        if (view.isChecked() != checked) {
            view.setChecked(checked);
        }
    }
}
