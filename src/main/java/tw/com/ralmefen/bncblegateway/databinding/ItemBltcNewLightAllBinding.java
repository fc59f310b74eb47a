/*
 * Abstract binding for the item_bltc_new_light_all layout. It holds the CheckBox view and the
 * NodeItem bound as "light", and its static inflate and bind factories resolve the layout to its
 * concrete binding through ViewDataBinding. The factories without a component argument pass
 * DataBindingUtil's default component to their deprecated counterparts, which do the inflating or
 * binding. setLight is left abstract; the concrete class stores the value into mLight so that
 * getLight can return it.
 */
package tw.com.ralmefen.bncblegateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public abstract class ItemBltcNewLightAllBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox checkBoxNewLight;

  /**
   * Only the concrete setLight writes this field, so it stays null until a light is set; getLight
   * reads it with no lock.
   */
  @Bindable
  protected NodeItem mLight;

  protected ItemBltcNewLightAllBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox checkBoxNewLight) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkBoxNewLight = checkBoxNewLight;
  }

  public abstract void setLight(@Nullable NodeItem light);

  @Nullable
  public NodeItem getLight() {
    return mLight;
  }

  @NonNull
  public static ItemBltcNewLightAllBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemBltcNewLightAllBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns the binding made for it; with attachToRoot
    // false the root only provides layout parameters.
    return ViewDataBinding.<ItemBltcNewLightAllBinding>inflateInternal(inflater, R.layout.item_bltc_new_light_all, root, attachToRoot, component);
  }

  @NonNull
  public static ItemBltcNewLightAllBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemBltcNewLightAllBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is passed, so the view is inflated detached and without parent layout parameters.
    return ViewDataBinding.<ItemBltcNewLightAllBinding>inflateInternal(inflater, R.layout.item_bltc_new_light_all, null, false, component);
  }

  @NonNull
  public static ItemBltcNewLightAllBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemBltcNewLightAllBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if the view was inflated from item_bltc_new_light_all, because bind
    // looks up the binding for that layout id.
    return (ItemBltcNewLightAllBinding)bind(component, view, R.layout.item_bltc_new_light_all);
  }
}
