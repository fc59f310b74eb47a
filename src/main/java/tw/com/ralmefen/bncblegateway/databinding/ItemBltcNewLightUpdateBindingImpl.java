/*
 * Shows a NodeItem as an update row. nodeName and selected drive the checkbox, scanExist and
 * updateEnable pick its text colour, progress and showProgress drive the progress bar, version
 * fills the TextView, and mac becomes the root's tag. setLight, or a property notice from the
 * light, ORs a bit into mDirtyFlags and requests a rebind. executeBindings takes and clears the
 * flags under the lock, works out derived values, and writes only the views whose mask overlaps
 * the bits taken. invalidateAll sets 0x200, which is in every view mask, so the first pass writes
 * all views.
 */
package tw.com.ralmefen.bncblegateway.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import tw.com.ralmefen.bncblegateway.R;

public class ItemBltcNewLightUpdateBindingImpl extends ItemBltcNewLightUpdateBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // layout_text is found by its id rather than by a binding tag and goes into slot 4 so it
        // can be exposed as a field.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.layout_text, 4);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ItemBltcNewLightUpdateBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are 5 slots: 0 the root, 1 the checkbox, 2 the version text, 3 the progress bar, 4
        // layoutText.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemBltcNewLightUpdateBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.CheckBox) bindings[1]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.ProgressBar) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // Tags on the tag-located views are cleared; layoutText was found by id, so its tag is
        // left alone.
        this.checkBoxNewLight.setTag(null);
        this.lightUpdateProgress.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.versionTxv.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment: pending bits are replaced by 0x200 alone, which every
                // view mask below contains.
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // This reads under the same lock the writers use.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // variable id of "light"
        if (9 == variableId) {
            // 9 is the id of "light"; other ids return false so the caller knows nothing was set.
            setLight((tw.com.ralmefen.bncblegateway.model.NodeItem) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setLight(@Nullable tw.com.ralmefen.bncblegateway.model.NodeItem Light) {
        // updateRegistration moves the slot-0 listener from the old light to this one, so property
        // notices arrive from the current object.
        updateRegistration(0, Light);
        this.mLight = Light;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0 exists; other ids report no change.
        switch (localFieldId) {
            case 0 :
                return onChangeLight((tw.com.ralmefen.bncblegateway.model.NodeItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLight(tw.com.ralmefen.bncblegateway.model.NodeItem Light, int fieldId) {
        // _all
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // mac
        else if (fieldId == 10) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // nodeName
        else if (fieldId == 12) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // scanExist
        else if (fieldId == 20) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // updateEnable
        else if (fieldId == 23) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // progress
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        // showProgress
        else if (fieldId == 22) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // selected
        else if (fieldId == 21) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // version
        else if (fieldId == 24) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The flags are copied and zeroed inside the lock, so a notice during this pass sets
            // fresh bits for the next pass.
            mDirtyFlags = 0;
        }
        boolean lightScanExist = false;
        java.lang.String lightMac = null;
        int lightUpdateProgressVisibility = 0;
        java.lang.String lightVersion = null;
        boolean lightSelected = false;
        tw.com.ralmefen.bncblegateway.model.NodeItem light = mLight;
        boolean lightUpdateEnable = false;
        int lightProgress = 0;
        java.lang.String lightNodeName = null;
        boolean lightShowProgress = false;
        int ColorFromResourceLightUpdateEnableColorHideColorHide = 0;
        int ColorFromResourceLightUpdateEnableColorHideTextColorNormalColorHide = 0;

        // 0x3ff spans every bit from the light through the catch-all 0x200.
        if ((dirtyFlags & 0x3ffL) != 0) {


            // 0x219 is light, scanExist, updateEnable and the catch-all, which are the inputs to
            // the checkbox text colour.
            if ((dirtyFlags & 0x219L) != 0) {

                    if (light != null) {
                        // read light.scanExist
                        lightScanExist = light.scanExist;
                    }
                // This marks 0x8000 when scanExist is true, which asks for the updateEnable-based
                // colour, and 0x4000 otherwise; these high bits live only in the local copy.
                if((dirtyFlags & 0x219L) != 0) {
                    if(lightScanExist) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }
            }
                // Every other property is read whenever any bit is set; a null light leaves null
                // texts, unchecked, progress 0 and showProgress false.
                if (light != null) {
                    // read light.mac
                    lightMac = light.mac;
                    // read light.updateEnable
                    lightUpdateEnable = light.updateEnable;
                    // read light.progress
                    lightProgress = light.progress;
                    // read light.nodeName
                    lightNodeName = light.nodeName;
                    // read light.showProgress
                    lightShowProgress = light.showProgress;
                    // read light.selected
                    lightSelected = light.selected;
                    // read light.version
                    lightVersion = light.version;
                }


            // This is computed only when scanExist was true, because it is the only branch that
            // uses it.
            if ((dirtyFlags & 0x8000L) != 0) {
                // read light.updateEnable ? @color/bltc_text_normal : @color/hide
                ColorFromResourceLightUpdateEnableColorHideColorHide = lightUpdateEnable ? getColorFromResource(checkBoxNewLight, R.color.bltc_text_normal) : getColorFromResource(checkBoxNewLight, R.color.hide);
            }
            // Example: scanExist true with updateEnable true gives bltc_text_normal; scanExist
            // true with updateEnable false, or scanExist false, gives the hide colour, and so does
            // a null light.
            if((dirtyFlags & 0x219L) != 0) {

                    // read light.scanExist ? (light.updateEnable ? @color/bltc_text_normal : @color/hide) : @color/hide
                    ColorFromResourceLightUpdateEnableColorHideTextColorNormalColorHide = lightScanExist ? ColorFromResourceLightUpdateEnableColorHideColorHide : getColorFromResource(checkBoxNewLight, R.color.hide);
            }if ((dirtyFlags & 0x301L) != 0) {

                    // read light.showProgress ? View.VISIBLE : View.INVISIBLE
                    lightUpdateProgressVisibility = ((lightShowProgress) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                }
        }
        // Example: a version notice sets 0x40; only the 0x241 mask overlaps, so versionTxv alone
        // is rewritten.
        if ((dirtyFlags & 0x205L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.checkBoxNewLight, lightNodeName);
        }
        // This uses the same 0x219 mask as the colour computation, so the colour is set only when
        // it was just recalculated.
        if ((dirtyFlags & 0x219L) != 0) {

            this.checkBoxNewLight.setTextColor(ColorFromResourceLightUpdateEnableColorHideTextColorNormalColorHide);
        }
        if ((dirtyFlags & 0x221L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.checkBoxNewLight, lightSelected);
        }
        if ((dirtyFlags & 0x281L) != 0) {

            this.lightUpdateProgress.setProgress(lightProgress);
        }
        // The visibility was computed above under this same 0x301 mask; showProgress false gives
        // INVISIBLE, which keeps the bar's space in the layout, unlike GONE.
        if ((dirtyFlags & 0x301L) != 0) {

            this.lightUpdateProgress.setVisibility(lightUpdateProgressVisibility);
        }
        if ((dirtyFlags & 0x203L) != 0) {

            // The mac stored as the row's tag lets code holding only the view identify its light.
            this.mboundView0.setTag(lightMac);
        }
        if ((dirtyFlags & 0x241L) != 0) {

            // A null version clears the text.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.versionTxv, lightVersion);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): light
        flag 1 (0x2L): light.mac
        flag 2 (0x4L): light.nodeName
        flag 3 (0x8L): light.scanExist
        flag 4 (0x10L): light.updateEnable
        flag 5 (0x20L): light.selected
        flag 6 (0x40L): light.version
        flag 7 (0x80L): light.progress
        flag 8 (0x100L): light.showProgress
        flag 9 (0x200L): null
        flag 14 (0x4000L): light.scanExist ? ... : @color/hide
        flag 15 (0x8000L): light.scanExist ? ... : @color/hide
    flag mapping end*/
}
