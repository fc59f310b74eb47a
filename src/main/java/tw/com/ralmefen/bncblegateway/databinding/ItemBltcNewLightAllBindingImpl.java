/*
 * Copies the bound NodeItem's nodeName and selected onto the checkbox's text and checked state,
 * and its mac onto the root RelativeLayout's tag. Calling setLight, or a property-change notice
 * from the light, ORs a bit into mDirtyFlags and requests a rebind. executeBindings later takes
 * and clears those flags under the lock and writes only the views whose mask overlaps them.
 * invalidateAll sets the catch-all bit 0x10, which is in every view mask, so the first pass writes
 * every view.
 */
package tw.com.ralmefen.bncblegateway.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ItemBltcNewLightAllBindingImpl extends ItemBltcNewLightAllBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // There are no included layouts and no id-only views, so mapBindings collects just the
        // tagged views.
        sIncludes = null;
        sViewsWithIds = null;
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ItemBltcNewLightAllBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills 2 slots: index 0 is the root RelativeLayout and index 1 is the
        // checkbox.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ItemBltcNewLightAllBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields; slot 0 watches the light.
        super(bindingComponent, root, 1
            , (android.widget.CheckBox) bindings[1]
            );
        // The tags used to locate views are cleared, so the root's tag afterwards holds only the
        // mac written by executeBindings.
        this.checkBoxNewLight.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment, not an OR: pending bits are replaced by 0x10, which on
                // its own selects every view update.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // This reads under the same lock the writers use, so a bit set on another thread is
            // seen.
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
            setLight((tw.com.ralmefen.bncblegateway.model.NodeItem) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setLight(@Nullable tw.com.ralmefen.bncblegateway.model.NodeItem Light) {
        // updateRegistration moves the slot-0 listener from the previous light to this one, so
        // later notices come from the current object.
        updateRegistration(0, Light);
        this.mLight = Light;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // This notifies observers of the binding itself that the light variable changed.
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0 exists, so any other id is ignored and reports no change.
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
        // selected
        else if (fieldId == 21) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and zeroed inside the lock, so a change arriving during this
            // pass sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String lightMac = null;
        tw.com.ralmefen.bncblegateway.model.NodeItem light = mLight;
        java.lang.String lightNodeName = null;
        boolean lightSelected = false;

        // 0x1f covers every bit; with a null light the locals keep null and false, so the checkbox
        // gets null text and is unchecked.
        if ((dirtyFlags & 0x1fL) != 0) {



                if (light != null) {
                    // read light.mac
                    lightMac = light.mac;
                    // read light.selected
                    lightSelected = light.selected;
                    // read light.nodeName
                    lightNodeName = light.nodeName;
                }
        }
        // Example: a nodeName notice sets 0x4, and 0x4 & 0x15 is nonzero, so only the text is
        // rewritten, while 0x4 & 0x19 and 0x4 & 0x13 are zero.
        if ((dirtyFlags & 0x15L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.checkBoxNewLight, lightNodeName);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.checkBoxNewLight, lightSelected);
        }
        if ((dirtyFlags & 0x13L) != 0) {

            // The mac stored as the row's tag lets code holding only the view find which light it
            // shows.
            this.mboundView0.setTag(lightMac);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): light
        flag 1 (0x2L): light.mac
        flag 2 (0x4L): light.nodeName
        flag 3 (0x8L): light.selected
        flag 4 (0x10L): null
    flag mapping end*/
}
