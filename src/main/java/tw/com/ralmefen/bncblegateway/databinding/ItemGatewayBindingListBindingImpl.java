/*
 * Binds one GatewayItem to a list-row layout made of a RelativeLayout root, a name TextView, eight
 * ImageViews and two RelativeLayouts. setGateway registers the item in observable slot 0 and marks
 * it dirty. When the item reports a field change, onChangeGateway turns the field id into one
 * dirty bit. executeBindings later takes those bits under the lock and pushes only the affected
 * values into the views. Every update mask includes 0x1 (the whole gateway) and 0x4000 (full
 * invalidation), so replacing the item or calling invalidateAll refreshes every view, and a null
 * gateway falls back to false, 0 or null.
 */
package tw.com.ralmefen.bncblegateway.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tw.com.ralmefen.bncblegateway.R;

public class ItemGatewayBindingListBindingImpl extends ItemGatewayBindingListBinding {

    /**
     * No included layouts, so mapBindings gets null for that argument.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that carry no binding expression are found by id: layout_item goes into bindings slot
     * 10 and image_item_remove into slot 11, and mapBindings fills the other slots.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.layout_item, 10);
        sViewsWithIds.put(R.id.image_item_remove, 11);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    /**
     * The array size 12 covers slots 0 through 11, which matches the highest index read in the
     * private constructor.
     */
    public ItemGatewayBindingListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ItemGatewayBindingListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observable slots, matching the single updateRegistration(0, ...)
        // call in setGateway; the casts fix which bindings slot feeds each superclass field.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.RelativeLayout) bindings[9]
            );
        // Tags the layout left on these views are cleared so that later tag values come only from
        // executeBindings, which writes the gateway did into each of them.
        this.gatewayName.setTag(null);
        this.imageBT.setTag(null);
        this.imageGatewayView.setTag(null);
        this.imagePower.setTag(null);
        this.imageRecList.setTag(null);
        this.imageRecord.setTag(null);
        this.imageSetting.setTag(null);
        this.imageWifi.setTag(null);
        this.layoutItemRemove.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Associates this binding with the root view so it can be looked up from the view later.
        setRootTag(root);
        // Forces the first executeBindings pass to write every view, even before any gateway is
        // set.
        invalidateAll();
    }

    /**
     * Assigns 0x4000 rather than OR-ing it in, which replaces the all-ones starting value. Every
     * mask in executeBindings contains 0x4000, so one pass rewrites all views.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4000L;
        }
        requestRebind();
    }

    /**
     * Reports true while any dirty bit is set; executeBindings clears the stored flags at its
     * start, so this turns false once a pass has begun.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Variable id 7 is the gateway, the same id notifyPropertyChanged uses in setGateway. Any
     * other id returns false and changes nothing. A non-null value that is not a GatewayItem fails
     * the cast with ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (7 == variableId) {
            setGateway((tw.com.ralmefen.bncblegateway.model.GatewayItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * updateRegistration runs first so the change listener moves from the old item to the new one
     * in slot 0. Passing null only unregisters, and the next pass then shows defaults: invisible
     * indicators, no listeners and a null name.
     */
    @Override
    public void setGateway(@Nullable tw.com.ralmefen.bncblegateway.model.GatewayItem Gateway) {
        updateRegistration(0, Gateway);
        this.mGateway = Gateway;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // gateway
        notifyPropertyChanged(7);
        // Schedules executeBindings rather than running it, so several quick setGateway calls fold
        // into one pass.
        super.requestRebind();
    }

    /**
     * Only slot 0 exists, holding the gateway. Returning true tells the base class that a rebind
     * is needed; any other slot returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeGateway((tw.com.ralmefen.bncblegateway.model.GatewayItem) object, fieldId);
        }
        return false;
    }
    /**
     * Maps the item's property ids to dirty bits. For example, a change to fieldId 4 (did) sets
     * 0x2, which only the 0x4003 mask tests, so only the view tags are rewritten. fieldId 0 stands
     * for all properties and sets 0x1, which every mask contains. Ids with no branch return false
     * and cause no rebind.
     */
    private boolean onChangeGateway(tw.com.ralmefen.bncblegateway.model.GatewayItem Gateway, int fieldId) {
        // all
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // did
        if (fieldId == 4) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // onClickListener
        if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // view
        if (fieldId == 25) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // wifi_resId
        if (fieldId == 26) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // onLongClickListener
        if (fieldId == 14) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // power_resId
        if (fieldId == 15) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        // event
        if (fieldId == 5) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        // event_visibility
        if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // rec_resId
        if (fieldId == 17) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        // rec_visibility
        if (fieldId == 18) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        // bt
        if (fieldId == 1) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        // bt_visibility
        if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        // is_show_remove
        if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }

    /**
     * The flags are copied and zeroed under the same lock the setters use. A change that arrives
     * during the pass sets fresh bits for the next pass instead of being wiped.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String gatewayDid = null;
        android.graphics.drawable.Drawable gatewayBtImageBTDrawable = null;
        int gatewayBtVisibilityInt = 0;
        android.graphics.Bitmap gatewayView = null;
        int gatewayEventVisibilityInt = 0;
        android.view.View.OnLongClickListener gatewayOnLongClickListener = null;
        int gatewayRecResId = 0;
        int gatewayWifiResId = 0;
        java.lang.String gatewayName = null;
        android.graphics.drawable.Drawable gatewayEventImageRecordDrawable = null;
        int gatewayRecVisibilityInt = 0;
        int gatewayPowerResId = 0;
        android.view.View.OnClickListener gatewayOnClickListener = null;
        tw.com.ralmefen.bncblegateway.model.GatewayItem gateway = mGateway;
        int gatewayIsShowRemoveInt = 0;

        // 0x7fff spans bits 0 to 14, every input bit, so the gateway reads are skipped when
        // nothing is dirty.
        if ((dirtyFlags & 0x7fffL) != 0) {


            // A null gateway reads as false, so the record icon becomes INVISIBLE and keeps its
            // layout space, unlike GONE.
            if ((dirtyFlags & 0x4101L) != 0) {
                    // read gateway.event_visibility
                boolean gatewayEventVisibility = gateway != null ? gateway.event_visibility : false;
                // Bits 25 and 26 record which branch of the choice was taken. They are set only on
                // the local copy and never reach mDirtyFlags.
                if((dirtyFlags & 0x4101L) != 0) {
                    if(gatewayEventVisibility) {
                            dirtyFlags |= 0x4000000L;
                    }
                    else {
                            dirtyFlags |= 0x2000000L;
                    }
                }
                    // read gateway.event_visibility ? View.VISIBLE : View.INVISIBLE
                gatewayEventVisibilityInt = ((gatewayEventVisibility) ? (View.VISIBLE) : (View.INVISIBLE));
            }

            // 0x6001 combines the whole-gateway bit, bit 13 (is_show_remove) and the invalidation
            // bit; the result drives the remove layout's visibility.
            if ((dirtyFlags & 0x6001L) != 0) {
                    // read gateway.is_show_remove
                boolean gatewayIsShowRemove = gateway != null ? gateway.is_show_remove : false;
                if((dirtyFlags & 0x6001L) != 0) {
                    if(gatewayIsShowRemove) {
                            dirtyFlags |= 0x10000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                    }
                }
                    // read gateway.is_show_remove ? View.VISIBLE : View.INVISIBLE
                gatewayIsShowRemoveInt = ((gatewayIsShowRemove) ? (View.VISIBLE) : (View.INVISIBLE));
            }
            // A null gateway leaves gatewayView null, and that null is still passed to setSrc
            // further down.
            if ((dirtyFlags & 0x4009L) != 0) {
                if (gateway != null) {
                    // read gateway.view
                    gatewayView = gateway.view;
                }
            }

            // The Bluetooth icon is resolved through AppCompatResources with imageBT's context:
            // cl_bt when bt is true, cl_bt_no_connect when bt is false or the gateway is null.
            if ((dirtyFlags & 0x4801L) != 0) {
                    // read gateway.bt
                boolean gatewayBt = gateway != null ? gateway.bt : false;
                if((dirtyFlags & 0x4801L) != 0) {
                    if(gatewayBt) {
                            dirtyFlags |= 0x1000000L;
                    }
                    else {
                            dirtyFlags |= 0x800000L;
                    }
                }
                    // read gateway.bt ? @drawable/cl_bt : @drawable/cl_bt_no_connect
                gatewayBtImageBTDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.imageBT.getContext(), ((gatewayBt) ? (R.drawable.cl_bt) : (R.drawable.cl_bt_no_connect)));
            }
            // rec_resId stays 0 when the gateway is null, and that 0 is handed to setSrc
            // unchanged.
            if ((dirtyFlags & 0x4201L) != 0) {
                if (gateway != null) {
                    // read gateway.rec_resId
                    gatewayRecResId = gateway.rec_resId;
                }
            }
            // The did is read when the whole gateway or only its did changed; it feeds the tags
            // written below.
            if ((dirtyFlags & 0x4003L) != 0) {
                if (gateway != null) {
                    // read gateway.did
                    gatewayDid = gateway.did;
                }
            }

            // A true event picks cl_record and false picks cl_record_nopress, resolved with
            // imageRecord's context.
            if ((dirtyFlags & 0x4081L) != 0) {
                    // read gateway.event
                boolean gatewayEvent = gateway != null ? gateway.event : false;
                if((dirtyFlags & 0x4081L) != 0) {
                    if(gatewayEvent) {
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x20000L;
                    }
                }
                    // read gateway.event ? @drawable/cl_record : @drawable/cl_record_nopress
                gatewayEventImageRecordDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.imageRecord.getContext(), ((gatewayEvent) ? (R.drawable.cl_record) : (R.drawable.cl_record_nopress)));
            }

            // Governs only imageBT's visibility; the icon choice itself depends on bt under the
            // separate 0x4801 mask.
            if ((dirtyFlags & 0x5001L) != 0) {
                    // read gateway.bt_visibility
                boolean gatewayBtVisibility = gateway != null ? gateway.bt_visibility : false;
                if((dirtyFlags & 0x5001L) != 0) {
                    if(gatewayBtVisibility) {
                            dirtyFlags |= 0x400000L;
                    }
                    else {
                            dirtyFlags |= 0x200000L;
                    }
                }
                    // read gateway.bt_visibility ? View.VISIBLE : View.INVISIBLE
                gatewayBtVisibilityInt = ((gatewayBtVisibility) ? (View.VISIBLE) : (View.INVISIBLE));
            }
            // power_resId stays 0 without a gateway and reaches imagePower through setSrc.
            if ((dirtyFlags & 0x4041L) != 0) {
                if (gateway != null) {
                    // read gateway.power_resId
                    gatewayPowerResId = gateway.power_resId;
                }
            }
            // The long-click listener goes only to imagePower; no other view gets one.
            if ((dirtyFlags & 0x4021L) != 0) {
                if (gateway != null) {
                    // read gateway.onLongClickListener
                    gatewayOnLongClickListener = gateway.onLongClickListener;
                }
            }

            // Rec-list visibility follows rec_visibility, defaulting to INVISIBLE when the gateway
            // is null.
            if ((dirtyFlags & 0x4401L) != 0) {
                    // read gateway.rec_visibility
                boolean gatewayRecVisibility = gateway != null ? gateway.rec_visibility : false;
                if((dirtyFlags & 0x4401L) != 0) {
                    if(gatewayRecVisibility) {
                            dirtyFlags |= 0x100000L;
                    }
                    else {
                            dirtyFlags |= 0x80000L;
                    }
                }
                    // read gateway.rec_visibility ? View.VISIBLE : View.INVISIBLE
                gatewayRecVisibilityInt = ((gatewayRecVisibility) ? (View.VISIBLE) : (View.INVISIBLE));
            }
            // wifi_resId is read under bit 4 and goes to imageWifi through setSrc.
            if ((dirtyFlags & 0x4011L) != 0) {
                if (gateway != null) {
                    // read gateway.wifi_resId
                    gatewayWifiResId = gateway.wifi_resId;
                }
            }
            // The name is refreshed only on a whole-gateway change or invalidation, because no
            // field-change id maps to a bit of its own for it.
            if ((dirtyFlags & 0x4001L) != 0) {
                if (gateway != null) {
                    // read gateway.name
                    gatewayName = gateway.name;
                }
            }
            // The click listener is read when it changed (bit 2) or the whole gateway changed. A
            // null gateway yields null, which removes the listeners below.
            if ((dirtyFlags & 0x4005L) != 0) {
                if (gateway != null) {
                    // read gateway.onClickListener
                    gatewayOnClickListener = gateway.onClickListener;
                }
            }
        }

        // Each clickable view carries the row's did as its tag, next to the one onClickListener
        // assigned below. The listener therefore gets the same did whichever of the nine views was
        // clicked.
        if ((dirtyFlags & 0x4003L) != 0) {
            this.gatewayName.setTag(gatewayDid);
            this.imageBT.setTag(gatewayDid);
            this.imageGatewayView.setTag(gatewayDid);
            this.imagePower.setTag(gatewayDid);
            this.imageRecList.setTag(gatewayDid);
            this.imageRecord.setTag(gatewayDid);
            this.imageSetting.setTag(gatewayDid);
            this.imageWifi.setTag(gatewayDid);
            this.layoutItemRemove.setTag(gatewayDid);
        }
        // The same listener instance goes on all nine views, so it can only tell them apart by the
        // view it receives, for example through its id or tag.
        if ((dirtyFlags & 0x4005L) != 0) {
            this.gatewayName.setOnClickListener(gatewayOnClickListener);
            this.imageBT.setOnClickListener(gatewayOnClickListener);
            this.imageGatewayView.setOnClickListener(gatewayOnClickListener);
            this.imagePower.setOnClickListener(gatewayOnClickListener);
            this.imageRecList.setOnClickListener(gatewayOnClickListener);
            this.imageRecord.setOnClickListener(gatewayOnClickListener);
            this.imageSetting.setOnClickListener(gatewayOnClickListener);
            this.imageWifi.setOnClickListener(gatewayOnClickListener);
            this.layoutItemRemove.setOnClickListener(gatewayOnClickListener);
        }
        if ((dirtyFlags & 0x4001L) != 0) {
            // Text goes through TextViewBindingAdapter.setText rather than straight to setText.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.gatewayName, gatewayName);
        }
        if ((dirtyFlags & 0x4801L) != 0) {
            // The drawable was resolved in the read phase and is applied here under the same
            // 0x4801 mask.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.imageBT, gatewayBtImageBTDrawable);
        }
        if ((dirtyFlags & 0x5001L) != 0) {
            this.imageBT.setVisibility(gatewayBtVisibilityInt);
        }
        if ((dirtyFlags & 0x4009L) != 0) {
            // This setSrc call takes a Bitmap, while the power, rec-list and wifi calls pass int
            // resource ids.
            tw.com.ralmefen.bncblegateway.ImageViewArreAdapter.setSrc(this.imageGatewayView, gatewayView);
        }
        if ((dirtyFlags & 0x4021L) != 0) {
            this.imagePower.setOnLongClickListener(gatewayOnLongClickListener);
        }
        if ((dirtyFlags & 0x4041L) != 0) {
            // With a null gateway this passes resource id 0.
            tw.com.ralmefen.bncblegateway.ImageViewArreAdapter.setSrc(this.imagePower, gatewayPowerResId);
        }
        if ((dirtyFlags & 0x4201L) != 0) {
            tw.com.ralmefen.bncblegateway.ImageViewArreAdapter.setSrc(this.imageRecList, gatewayRecResId);
        }
        // Visibility for imageRecList is set separately from its image, under its own mask, so a
        // change to only one of the two leaves the other untouched.
        if ((dirtyFlags & 0x4401L) != 0) {
            this.imageRecList.setVisibility(gatewayRecVisibilityInt);
        }
        if ((dirtyFlags & 0x4081L) != 0) {
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.imageRecord, gatewayEventImageRecordDrawable);
        }
        // imageRecord's drawable (mask 0x4081) and its visibility (mask 0x4101) update
        // independently, following event and event_visibility.
        if ((dirtyFlags & 0x4101L) != 0) {
            this.imageRecord.setVisibility(gatewayEventVisibilityInt);
        }
        if ((dirtyFlags & 0x4011L) != 0) {
            tw.com.ralmefen.bncblegateway.ImageViewArreAdapter.setSrc(this.imageWifi, gatewayWifiResId);
        }
        // Controls the remove layout from bindings slot 9, which also receives the did tag and the
        // click listener above.
        if ((dirtyFlags & 0x6001L) != 0) {
            this.layoutItemRemove.setVisibility(gatewayIsShowRemoveInt);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): gateway
        flag 1 (0x2L): gateway.did
        flag 2 (0x4L): gateway.onClickListener
        flag 3 (0x8L): gateway.view
        flag 4 (0x10L): gateway.wifi_resId
        flag 5 (0x20L): gateway.onLongClickListener
        flag 6 (0x40L): gateway.power_resId
        flag 7 (0x80L): gateway.event
        flag 8 (0x100L): gateway.event_visibility
        flag 9 (0x200L): gateway.rec_resId
        flag 10 (0x400L): gateway.rec_visibility
        flag 11 (0x800L): gateway.bt
        flag 12 (0x1000L): gateway.bt_visibility
        flag 13 (0x2000L): gateway.is_show_remove
        flag 14 (0x4000L): null
        flag 15 (0x8000L): gateway.is_show_remove ? View.VISIBLE : View.INVISIBLE
        flag 16 (0x10000L): gateway.is_show_remove ? View.VISIBLE : View.INVISIBLE
        flag 17 (0x20000L): gateway.event ? @drawable/cl_record : @drawable/cl_record_nopress
        flag 18 (0x40000L): gateway.event ? @drawable/cl_record : @drawable/cl_record_nopress
        flag 19 (0x80000L): gateway.rec_visibility ? View.VISIBLE : View.INVISIBLE
        flag 20 (0x100000L): gateway.rec_visibility ? View.VISIBLE : View.INVISIBLE
        flag 21 (0x200000L): gateway.bt_visibility ? View.VISIBLE : View.INVISIBLE
        flag 22 (0x400000L): gateway.bt_visibility ? View.VISIBLE : View.INVISIBLE
        flag 23 (0x800000L): gateway.bt ? @drawable/cl_bt : @drawable/cl_bt_no_connect
        flag 24 (0x1000000L): gateway.bt ? @drawable/cl_bt : @drawable/cl_bt_no_connect
        flag 25 (0x2000000L): gateway.event_visibility ? View.VISIBLE : View.INVISIBLE
        flag 26 (0x4000000L): gateway.event_visibility ? View.VISIBLE : View.INVISIBLE
    flag mapping end*/
}
