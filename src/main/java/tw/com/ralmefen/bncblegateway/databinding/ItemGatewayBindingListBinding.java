/*
 * Abstract binding for item_gateway_binding_list. It holds the gateway name TextView, eight
 * ImageViews, two RelativeLayouts and the GatewayItem bound as "gateway". Static inflate and bind
 * factories resolve the layout to its concrete binding; the ones without a component argument pass
 * DataBindingUtil's default component to the deprecated ones, which do the inflating or binding.
 * setGateway is left abstract, and getGateway returns whatever a concrete setter stored in
 * mGateway.
 */
package tw.com.ralmefen.bncblegateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

public abstract class ItemGatewayBindingListBinding extends ViewDataBinding {
  @NonNull
  public final TextView gatewayName;

  @NonNull
  public final ImageView imageBT;

  @NonNull
  public final ImageView imageGatewayView;

  @NonNull
  public final ImageView imageItemRemove;

  @NonNull
  public final ImageView imagePower;

  @NonNull
  public final ImageView imageRecList;

  @NonNull
  public final ImageView imageRecord;

  @NonNull
  public final ImageView imageSetting;

  @NonNull
  public final ImageView imageWifi;

  @NonNull
  public final RelativeLayout layoutItem;

  @NonNull
  public final RelativeLayout layoutItemRemove;

  /**
   * This stays null until a concrete setGateway stores a value; getGateway reads it with no lock.
   */
  @Bindable
  protected GatewayItem mGateway;

  /**
   * Each view argument goes into the public final field of the same name, so a subclass must pass
   * the views in exactly this parameter order or fields end up holding the wrong views.
   */
  protected ItemGatewayBindingListBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView gatewayName, ImageView imageBT, ImageView imageGatewayView,
      ImageView imageItemRemove, ImageView imagePower, ImageView imageRecList,
      ImageView imageRecord, ImageView imageSetting, ImageView imageWifi, RelativeLayout layoutItem,
      RelativeLayout layoutItemRemove) {
    // The superclass takes the component, the root and the number of observed local fields before
    // any view field is assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.gatewayName = gatewayName;
    this.imageBT = imageBT;
    this.imageGatewayView = imageGatewayView;
    this.imageItemRemove = imageItemRemove;
    this.imagePower = imagePower;
    this.imageRecList = imageRecList;
    this.imageRecord = imageRecord;
    this.imageSetting = imageSetting;
    this.imageWifi = imageWifi;
    this.layoutItem = layoutItem;
    this.layoutItemRemove = layoutItemRemove;
  }

  public abstract void setGateway(@Nullable GatewayItem gateway);

  @Nullable
  public GatewayItem getGateway() {
    return mGateway;
  }

  @NonNull
  public static ItemGatewayBindingListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemGatewayBindingListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns its binding; with attachToRoot false the
    // root only provides layout parameters for the new row.
    return ViewDataBinding.<ItemGatewayBindingListBinding>inflateInternal(inflater, R.layout.item_gateway_binding_list, root, attachToRoot, component);
  }

  @NonNull
  public static ItemGatewayBindingListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemGatewayBindingListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is passed, so the row is inflated detached and without parent layout parameters,
    // which matters when the caller attaches it later.
    return ViewDataBinding.<ItemGatewayBindingListBinding>inflateInternal(inflater, R.layout.item_gateway_binding_list, null, false, component);
  }

  @NonNull
  public static ItemGatewayBindingListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemGatewayBindingListBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if the view was inflated from item_gateway_binding_list, because bind
    // looks up the binding registered for that layout id.
    return (ItemGatewayBindingListBinding)bind(component, view, R.layout.item_gateway_binding_list);
  }
}
