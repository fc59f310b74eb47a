/*
 * Abstract binding for item_bltc_new_light_update. It exposes the checkbox, a text layout, a
 * progress bar and a version TextView, plus the NodeItem bound as "light". Its static inflate and
 * bind factories map the layout to its concrete binding; the versions without a component argument
 * pass DataBindingUtil's default component to the deprecated ones, which do the work. setLight is
 * left abstract, and the concrete class stores into mLight what getLight returns.
 */
package tw.com.ralmefen.bncblegateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public abstract class ItemBltcNewLightUpdateBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox checkBoxNewLight;

  /**
   * The concrete class fills this from an id-only slot and never writes to it while binding, so it
   * is exposed for direct use only.
   */
  @NonNull
  public final LinearLayout layoutText;

  @NonNull
  public final ProgressBar lightUpdateProgress;

  @NonNull
  public final TextView versionTxv;

  /**
   * This stays null until the concrete setLight stores a value; getLight reads it with no lock.
   */
  @Bindable
  protected NodeItem mLight;

  protected ItemBltcNewLightUpdateBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CheckBox checkBoxNewLight, LinearLayout layoutText,
      ProgressBar lightUpdateProgress, TextView versionTxv) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkBoxNewLight = checkBoxNewLight;
    this.layoutText = layoutText;
    this.lightUpdateProgress = lightUpdateProgress;
    this.versionTxv = versionTxv;
  }

  public abstract void setLight(@Nullable NodeItem light);

  @Nullable
  public NodeItem getLight() {
    return mLight;
  }

  @NonNull
  public static ItemBltcNewLightUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemBltcNewLightUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns its binding; with attachToRoot false the
    // root only provides layout parameters.
    return ViewDataBinding.<ItemBltcNewLightUpdateBinding>inflateInternal(inflater, R.layout.item_bltc_new_light_update, root, attachToRoot, component);
  }

  @NonNull
  public static ItemBltcNewLightUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemBltcNewLightUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is passed, so the row is inflated detached and without parent layout parameters.
    return ViewDataBinding.<ItemBltcNewLightUpdateBinding>inflateInternal(inflater, R.layout.item_bltc_new_light_update, null, false, component);
  }

  @NonNull
  public static ItemBltcNewLightUpdateBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemBltcNewLightUpdateBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only for a view inflated from item_bltc_new_light_update, because bind looks
    // up the binding by that layout id.
    return (ItemBltcNewLightUpdateBinding)bind(component, view, R.layout.item_bltc_new_light_update);
  }
}
