/*
 * Builds view bindings for three item layouts. A layout resource id is first turned into a local
 * code from 1 to 3 through INTERNAL_LAYOUT_ID_LOOKUP. The view's tag must then match that layout's
 * expected tag string before its binding class is built. getLayoutId goes the other way, from tag
 * to resource id, and convertBrIdToString turns BR ids back into property names. Every table is
 * filled in a static block, so each one is complete before any method reads it.
 */
package tw.com.ralmefen.bncblegateway;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.ralmefen.bncblegateway.databinding.ItemBltcNewLightAllBindingImpl;
import tw.com.ralmefen.bncblegateway.databinding.ItemBltcNewLightUpdateBindingImpl;
import tw.com.ralmefen.bncblegateway.databinding.ItemGatewayBindingListBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ITEMBLTCNEWLIGHTALL = 1;

  private static final int LAYOUT_ITEMBLTCNEWLIGHTUPDATE = 2;

  private static final int LAYOUT_ITEMGATEWAYBINDINGLIST = 3;

  /**
   * Sized for exactly the three layouts below, keyed by resource id with the local code as value.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_bltc_new_light_all, LAYOUT_ITEMBLTCNEWLIGHTALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_bltc_new_light_update, LAYOUT_ITEMBLTCNEWLIGHTUPDATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_gateway_binding_list, LAYOUT_ITEMGATEWAYBINDINGLIST);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray gives 0 for a missing key, and local codes start at 1, so any layout id not
    // in the table skips to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose view has no tag throws before any tag is compared.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ITEMBLTCNEWLIGHTALL: {
          // A view from item_bltc_new_light_all must carry the tag
          // "layout/item_bltc_new_light_all_0". Any other tag throws rather than returning null.
          if ("layout/item_bltc_new_light_all_0".equals(tag)) {
            return new ItemBltcNewLightAllBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_bltc_new_light_all is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMBLTCNEWLIGHTUPDATE: {
          if ("layout/item_bltc_new_light_update_0".equals(tag)) {
            return new ItemBltcNewLightUpdateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_bltc_new_light_update is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMGATEWAYBINDINGLIST: {
          if ("layout/item_gateway_binding_list_0".equals(tag)) {
            return new ItemGatewayBindingListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_gateway_binding_list is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] is only read when it
    // exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // This switch has no cases, so after the tag check a known layout also reaches return null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // For example, "layout/item_gateway_binding_list_0" gives R.layout.item_gateway_binding_list,
    // while an unknown tag gives 0, the same as a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id without an entry, so ids outside 0 to 26 give null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Lists one more mapper, from the androidx base adapters library, as this mapper's only
    // dependency.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Holds 27 entries, one for each BR constant, keyed by the same value as the constant.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(27);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "bt");
      sKeys.put(2, "bt_visibility");
      sKeys.put(3, "deviceName");
      sKeys.put(4, "did");
      sKeys.put(5, "event");
      sKeys.put(6, "event_visibility");
      sKeys.put(7, "gateway");
      sKeys.put(8, "is_show_remove");
      sKeys.put(9, "light");
      sKeys.put(10, "mac");
      sKeys.put(11, "name");
      sKeys.put(12, "nodeName");
      sKeys.put(13, "onClickListener");
      sKeys.put(14, "onLongClickListener");
      sKeys.put(15, "power_resId");
      sKeys.put(16, "progress");
      sKeys.put(17, "rec_resId");
      sKeys.put(18, "rec_visibility");
      sKeys.put(19, "rssi");
      sKeys.put(20, "scanExist");
      sKeys.put(21, "selected");
      sKeys.put(22, "showProgress");
      sKeys.put(23, "updateEnable");
      sKeys.put(24, "version");
      sKeys.put(25, "view");
      sKeys.put(26, "wifi_resId");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * The keys are the same tag strings that getDataBinder compares against the view's tag.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/item_bltc_new_light_all_0", R.layout.item_bltc_new_light_all);
      sKeys.put("layout/item_bltc_new_light_update_0", R.layout.item_bltc_new_light_update);
      sKeys.put("layout/item_gateway_binding_list_0", R.layout.item_gateway_binding_list);
    }
  }
}
