/*
 * Shows each gateway as a list row with an icon, turns taps on the row's sub-views into actions,
 * and removes gateways. Row data is read from and written back to the shared static collections in
 * BltcHomeActivity: the ordered list mGatewayItems gives the DID at a position, and mGatewayMap
 * gives the live item for that DID. Most navigation is handed to the home activity instance. The
 * confirm dialog and busy dialog are shown and dismissed through a Handler created in the
 * constructor. Removal updates the database, the delete collections and connectP2P.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;

import java.util.List;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.databinding.ItemGatewayBindingListBinding;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIUnreg;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.libebeenetgw.ebeeNetGW;

public class BltcGatewayBindingIconListAdapter extends BaseAdapter {

    /**
     * Only getCount and setData use this list; getView takes each row's item from
     * BltcHomeActivity's collections, so both must hold at least getCount entries or position
     * lookups throw.
     */
    private List<GatewayItem> list;
    private Context mContext;

    private BltcDialogConfirm dialogConfirm;
    private EBEEDB eBEEDB;
    private DBItem dbItem;

    private BltcBusyDialog busyDialog;
    private Handler mHandler;
    /**
     * Starts true and flips on each offline notifyDataSetChanged, choosing whether that pass
     * writes mWifi 2 or 0.
     */
    private boolean retry;

    /**
     * Toast texts are loaded once here; alerConnectFull is a format string that receives the
     * gateway name.
     */
    private String alertDevice;
    private String alertPasswordError;

    private String alerConnectFull;

    /**
     * Long-press callback; it receives the row position captured when the row was bound, not the
     * DID.
     */
    public interface OnItemLongClickListener{
        public void onItemLongClickListener(View view, int position);
    }

    private OnItemLongClickListener onItemLongClickListener;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so posted dialog work
     * runs on that thread. The busy dialog is made non-cancelable, so only the runnables posted by
     * gatewayRemove close it.
     */
    public BltcGatewayBindingIconListAdapter(Context context, List<GatewayItem> lst){
        list = lst;
        mContext = context;
        retry = true;

        alertDevice = mContext.getResources().getString(R.string.ebee_alert_check_device);
        alertPasswordError = mContext.getResources().getString(R.string.gateway_setting_alert_gateway_password_error);

        alerConnectFull = mContext.getResources().getString(R.string.ebee_alert_full);

        dialogConfirm = new BltcDialogConfirm(mContext);
        eBEEDB = new EBEEDB(mContext);
        dbItem = new DBItem();

        mHandler = new Handler();

        busyDialog = new BltcBusyDialog(mContext);
        busyDialog.setCancelable(false);
    }

    public void setData(List<GatewayItem> lst){
        list = lst;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public GatewayItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes for later rows when a gateway is removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (BltcHomeActivity.mGatewayItems == null) return null;
        // The position only yields a DID; the item comes from mGatewayMap, so an entry must exist
        // for every listed DID.
        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);

        ItemGatewayBindingListBinding bind = null;

        // Recycled rows reuse the binding already attached to the view instead of inflating again.
        if(view == null){
            bind = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_gateway_binding_list, parent, false);
            view = bind.getRoot();
        }else{
            bind = DataBindingUtil.getBinding(view);
        }

        // The row is tagged with the DID rather than the position, so the tag still identifies the
        // gateway after removals renumber positions.
        view.setTag(gatewayItem.mDID);

        // A new listener is built on every bind and keeps this position; onClickEvent resolves the
        // item from it again at click time.
        BltcGatewayBindingIconListAdapter.OnIconClickListener listener = new BltcGatewayBindingIconListAdapter.OnIconClickListener(position);

        ExternalStorage externalStorage = new ExternalStorage();
        Bitmap cacheBitmap;
        try{
            // A cached image named by MAC plus ".jpg" in the app cache dir wins. Otherwise mType
            // picks a drawable: type "t" with mHWVER "1" gets ic_gw304, other "t" gets ic_gw303,
            // "0" gets the gateway icon, and "2" or any other type gets the lamp icon.
            if(externalStorage.checkCacheFileExist(mContext.getCacheDir().getPath(), gatewayItem.mMac+".jpg")){
                cacheBitmap = externalStorage.getCacheFile(mContext.getCacheDir().getPath(), gatewayItem.mMac+".jpg");
                gatewayItem.setView(cacheBitmap);
            }else{
                switch(gatewayItem.mType){
                    case "t":
                        if(gatewayItem.mHWVER.equals("1")){
                            gatewayItem.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_gw304));
                        }else{
                            gatewayItem.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_gw303));
                        }
                        break;
                    case "0":
                        gatewayItem.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_gateway_view));
                        break;
                    case "2":
                    default:
                        gatewayItem.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_cmlamp_view));
                        break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        gatewayItem.setGatewaySelf();

        gatewayItem.setOnClickListener(listener);
        gatewayItem.setOnLongClickListener(listener);
        bind.setGateway(gatewayItem);

        // Binding a row clears the item's recycle point and recycle runnable.
        gatewayItem.mRecyclePoint = -1;
        gatewayItem.mGatewayRecycleRunnable = null;

        // The item is written back to both collections; mPosition must be a valid index in
        // mGatewayItems, or set throws.
        BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
        BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);

        return bind.getRoot();
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener){
        this.onItemLongClickListener = listener;
    }

    /**
     * One object serves as both click and long-click listener for a row's views.
     */
    private class OnIconClickListener implements View.OnClickListener, View.OnLongClickListener{

        private int mPosition;

        public OnIconClickListener(int position){
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // onClick always passes now=false, so the change-password branches in onClickEvent are
            // not reached through this listener.
            onClickEvent(view, mPosition, false);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns true only when a listener took the long press; false leaves the event
            // unconsumed.
            if(onItemLongClickListener != null){
                onItemLongClickListener.onItemLongClickListener(view, mPosition);
                return true;
            }
            return false;
        }
    }

    /**
     * The settings icon and the remove layout work regardless of connection state. Every other
     * view first passes password, capacity and connectivity checks before it is routed by view id.
     */
    private void onClickEvent(View view, int position, boolean now){
        if (BltcHomeActivity.mGatewayItems == null) return;
        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);
        if(view.getId() == R.id.image_setting){
            // With now set, an online, socket-connected item whose password still equals the
            // gateway_password resource is sent to the change-password dialog. Every other case
            // opens gateway settings.
            if(now && !gatewayItem.mPasswordError && gatewayItem.mSocket && gatewayItem.mWifi == 1 && gatewayItem.mPassword.equals(mContext.getString(R.string.gateway_password))){
                showChangePasswordDialog(gatewayItem);
            }else{
                startGatewaySetting(position);
            }
        }else if(view.getId() == R.id.layout_item_remove) {
            showRemoveMessange(position);
        }else{
            // Checks run in order: password error, then connection full, then connectivity. For
            // example, mWifi 1, mP2PConnect 2 and mSocket true pass, while mWifi 0 or 2, any other
            // mP2PConnect value, or no socket shows alertDevice.
            if (gatewayItem.mPasswordError) {
                ShowMessenge.showToastMessengeLONG(mContext, alertPasswordError);
            } else if(gatewayItem.mIsFull){
                ShowMessenge.showToastMessengeLONG(mContext, String.format(alerConnectFull, gatewayItem.mName));
            } else {
                if(gatewayItem.mWifi == 2 || gatewayItem.mWifi == 0 || gatewayItem.mP2PConnect != 2 || !gatewayItem.mSocket){
                    ShowMessenge.showToastMessengeLONG(mContext, alertDevice);
                    return;
                }

                // Without a socket connection object, the tap is dropped silently.
                if (gatewayItem.socketConnect == null) return;

                if (now && gatewayItem.mPassword.equals(mContext.getString(R.string.gateway_password))) {
                    showChangePasswordDialog(gatewayItem);
                } else {
                    switch (view.getId()) {
                        case R.id.image_gateway_view:
                            // On the main image, types "0" and "t" open the BT light screen; "2"
                            // and any other type open the gateway view.
                            switch (gatewayItem.mType) {
                                case "0":
                                case "t":
                                    startBTLight(position);
                                    break;
                                case "2":
                                default:
                                    startGatewayView(position);
                                    break;
                            }
                            break;
                        case R.id.image_BT:
                            startBTLight(position);
                            break;
                        case R.id.image_power:
                            // Pair mode and OTA mode take precedence over power toggling and open
                            // their own config screens instead.
                            if(gatewayItem.mIsPairMode){
                                BltcHomeActivity.get_BltcHomeActivityInstance().showInPairModeConfig(position);
                            }else if(gatewayItem.mIsOTAMode) {
                                BltcHomeActivity.get_BltcHomeActivityInstance().showInOTAModeConfig(position);
                            }else{
                                // mPower 1 sends false and mPower 0 sends true. Before the
                                // command, mPower is set to 3 or 2 and the icon shows a changing
                                // state; later taps do nothing while mPower is neither 0 nor 1.
                                // For type "0" that intermediate state is set only when NODES has
                                // more than one entry, but the command is sent either way.
                                if(gatewayItem.mPower == 1){
                                    switch (gatewayItem.mType){
                                        case "0":
                                            if(gatewayItem.socketConnect.NODES.size() > 1){
                                                gatewayItem.mPower = 3;
                                                ((ImageView)view).setImageResource(R.drawable.cl_power_press_change);
                                            }
                                            gatewayItem.socketConnect.setNodePOW(256, false);
                                            break;
                                        default:
                                            gatewayItem.mPower = 3;
                                            ((ImageView)view).setImageResource(R.drawable.cl_power_press_change);
                                            gatewayItem.socketConnect.setNodePOW(255, false);
                                            break;
                                    }
                                }else if(gatewayItem.mPower == 0){
                                    switch (gatewayItem.mType){
                                        case "0":
                                            if(gatewayItem.socketConnect.NODES.size() > 1){
                                                gatewayItem.mPower = 2;
                                                ((ImageView)view).setImageResource(R.drawable.cl_power_change);
                                            }
                                            gatewayItem.socketConnect.setNodePOW(256, true);
                                            break;
                                        default:
                                            gatewayItem.mPower = 2;
                                            ((ImageView)view).setImageResource(R.drawable.cl_power_change);
                                            gatewayItem.socketConnect.setNodePOW(255, true);
                                            break;
                                    }
                                }
                            }
                            break;
                        case R.id.image_record:
                            startVideoSetting(position);
                            break;
                        case R.id.image_rec_list:
                            startGatewayRecList(position);
                            break;
                    }
                }
            }
        }
    }

    private void startGatewayView(int position){
        BltcHomeActivity.get_BltcHomeActivityInstance().startGatewayView(position);
    }

    private void startVideoSetting(int position){
        BltcHomeActivity.get_BltcHomeActivityInstance().startVideoSetting(position);
    }

    private void startGatewayRecList(int position){
        BltcHomeActivity.get_BltcHomeActivityInstance().startGatewayRecList(position);
    }

    private void startGatewaySetting(int position){
        BltcHomeActivity.get_BltcHomeActivityInstance().startGatewaySetting(position);
    }

    private void startBTLight(int position){
        BltcHomeActivity.get_BltcHomeActivityInstance().startBTLight(position);
    }

    /**
     * Shows the busy dialog and closes the item's sockets. It then deletes locally at once when
     * mWifi is not 1, or unregisters through WebAPIUnreg with a 4-second local-delete fallback. In
     * both cases the item leaves the shared collections right away.
     */
    private void gatewayRemove(int position){

        if (BltcHomeActivity.mGatewayItems == null) return;

        mHandler.post(() -> busyDialog.show());

        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);

        if(gatewayItem != null) {
            gatewayItem.closeAllSocketConnect();

            // Marks the item deleted, saves it with update rather than delete, adds it to the
            // delete list and map, gives connectP2P the full delete list, and posts the
            // busy-dialog dismissal.
            Runnable deleteRunnable = () -> {
                gatewayItem.mIsDelete = true;
                dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), dbItem.toString());

                BltcHomeActivity.mGatewayDeleteItems.add(gatewayItem);
                BltcHomeActivity.mGatewayDeleteMap.put(gatewayItem.mDID, gatewayItem);

                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "deleteRunnable mGatewayDeleteItems");
                for (GatewayItem item : BltcHomeActivity.mGatewayDeleteItems){
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), item.mDID);
                }

                eBEEApplication.connectP2P.set_delete_gateway(gatewayItem);
                eBEEApplication.connectP2P.set_delete_p2p_gateways(BltcHomeActivity.mGatewayDeleteItems, 0, BltcHomeActivity.mGatewayDeleteItems.size());

                eBEEDB.update(dbItem);

                mHandler.post(() -> busyDialog.dismiss());
            };

            // Items with mWifi other than 1 run the same steps as deleteRunnable inline; the busy
            // dialog then closes after 3 seconds.
            if(gatewayItem.mWifi != 1) {
                gatewayItem.mIsDelete = true;
                dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), dbItem.toString());

                BltcHomeActivity.mGatewayDeleteItems.add(gatewayItem);
                BltcHomeActivity.mGatewayDeleteMap.put(gatewayItem.mDID, gatewayItem);

                for (GatewayItem item : BltcHomeActivity.mGatewayDeleteItems){
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), item.mDID);
                }

                eBEEApplication.connectP2P.set_delete_gateway(gatewayItem);
                eBEEApplication.connectP2P.set_delete_p2p_gateways(BltcHomeActivity.mGatewayDeleteItems, 0, BltcHomeActivity.mGatewayDeleteItems.size());

                eBEEDB.update(dbItem);
                mHandler.postDelayed(() -> busyDialog.dismiss(), 3000);
            }else{
                // The fallback runs if the unregister callback has not arrived within 4 seconds.
                // removeCallbacks in the callback cancels it only if it has not run yet.
                mHandler.postDelayed(deleteRunnable, 4000);
                new WebAPIUnreg(gatewayItem, (itemCallBack) -> {
                    mHandler.removeCallbacks(deleteRunnable);
                    mHandler.postDelayed(() -> busyDialog.dismiss(), 3000);

                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "callback did: " + itemCallBack.mDID + ", cid: " + itemCallBack.mP2PID);

                    // The callback path deletes the database record and disconnects by P2P id,
                    // rather than marking the record deleted.
                    dbItem = dbItem.putGatewayItemToJSON(itemCallBack);
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), dbItem.toString());

                    boolean delete = eBEEDB.delete(dbItem);
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "delete: " + delete);

                    ebeeNetGW.ebeeNetDisconnect(itemCallBack.mP2PID);

                    eBEEApplication.connectP2P.set_delete_gateway(itemCallBack);
                });
            }

            // Shifts mPosition down by one for every later item, using the indices from before the
            // remove. For example, removing position 1 of 4 gives the items at 2 and 3 mPosition 1
            // and 2, which matches their indices after the remove.
            for(int i = position+1; i < BltcHomeActivity.mGatewayItems.size(); i++){
                GatewayItem item = BltcHomeActivity.mGatewayItems.get(i);
                item.mPosition = i-1;
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
            }

            // mPosition -1 marks the item as detached; the remove dialog's positive handler checks
            // for it before writing the item back to the map.
            gatewayItem.mPosition = -1;
            BltcHomeActivity.mGatewayItems.remove(gatewayItem);
            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            BltcHomeActivity.mGatewayMap.remove(gatewayItem.mDID);
            BltcHomeActivity.gatewayItemObservableArrayList.remove(gatewayItem);
            // connectP2P receives the shortened gateway list.
            eBEEApplication.connectP2P.set_p2p_gateways(BltcHomeActivity.mGatewayItems, 0, BltcHomeActivity.mGatewayItems.size());
        }
    }

    /**
     * While eBEEApplication reports no network, each call first sets every gateway's mPower to 0
     * and mWifi alternately to 2 then 0. Because retry starts true, three offline calls write 2,
     * 0, 2. The rows are then redrawn.
     */
    @Override
    public void notifyDataSetChanged() {

        if(!eBEEApplication.isNetworkConnect){
            if(retry) {
                // This assumes mGatewayItems is not null and every DID has a map entry.
                for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                    GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(i).mDID);
                    gatewayItem.mWifi = 2;
                    gatewayItem.mPower = 0;

                    BltcHomeActivity.mGatewayItems.set(i, gatewayItem);
                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                }
            }else {
                for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                    GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(i).mDID);
                    gatewayItem.mWifi = 0;
                    gatewayItem.mPower = 0;

                    BltcHomeActivity.mGatewayItems.set(i, gatewayItem);
                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                }
            }

            // XOR with true flips retry, so the next offline call picks the other mWifi value.
            retry ^= true;
        }

        super.notifyDataSetChanged();
    }

    /**
     * Refreshes one gateway's image by DID, with the same cache-first rule as getView. Here type
     * "t" always gets the gateway icon, with no mHWVER check. The DID must be in the map, and its
     * mPosition must index mGatewayItems.
     */
    public void setGatewayView(String did){
        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
        ExternalStorage externalStorage = new ExternalStorage();
        Bitmap cacheBitmap;
        try{
            if(externalStorage.checkCacheFileExist(mContext.getCacheDir().getPath(), gatewayItem.mMac+".jpg")){
                cacheBitmap = externalStorage.getCacheFile(mContext.getCacheDir().getPath(), gatewayItem.mMac+".jpg");
                gatewayItem.setView(cacheBitmap);
            }else{
                switch(gatewayItem.mType){
                    case "0":
                    case "t":
                        gatewayItem.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_gateway_view));
                        break;
                    case "2":
                    default:
                        gatewayItem.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_cmlamp_view));
                        break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
        BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
    }

    /**
     * mWifi 1 gets the warning title and the delete text; any other value gets the offline title
     * and the disconnect-delete text. Both texts are formatted with the gateway name.
     */
    private void showRemoveMessange(int position){
        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);
        String messenge;
        if(gatewayItem.mWifi == 1) {
            dialogConfirm.setTitle(mContext.getResources().getString(R.string.ebee_warning_title));
            messenge = String.format(mContext.getResources().getString(R.string.ebee_alert_delete), gatewayItem.mName);
        }else{
            dialogConfirm.setTitle(mContext.getResources().getString(R.string.ebee_alert_target_offline_title));
            messenge = String.format(mContext.getResources().getString(R.string.ebee_alert_disconnect_delete), gatewayItem.mName);
        }
        dialogConfirm.setMessage(messenge);
        String confirm = mContext.getResources().getString(R.string.button_confirm);
        String cancel = mContext.getResources().getString(R.string.button_cancel);
        dialogConfirm.setButtonName(confirm, cancel);
        // The single shared dialogConfirm gets a new listener on each call, replacing the one set
        // by any earlier dialog.
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // The flag reset and dismissal are posted, while gatewayRemove runs directly in
                // the click callback. The -1 check stops an item that gatewayRemove has already
                // detached from being put back into mGatewayMap.
                mHandler.post(() -> {
                    gatewayItem.mIsShowRemove = false;
                    gatewayItem.setIs_show_remove();
                    if (gatewayItem.mPosition != -1) BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                    dialogConfirm.dismiss();
                });

                gatewayRemove(position);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                // Cancel only hides the remove control and closes the dialog; the gateway is left
                // untouched.
                gatewayItem.mIsShowRemove = false;
                gatewayItem.setIs_show_remove();
                dialogConfirm.dismiss();
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogConfirm.show();
            }
        });
    }

    /**
     * Confirm opens the home activity's change-password screen for this item, then dismisses.
     * Cancel only dismisses. Show and both dismissals go through mHandler.
     */
    private void showChangePasswordDialog(GatewayItem gatewayItem){
        dialogConfirm.setTitle(gatewayItem.mName);
        dialogConfirm.setMessage(mContext.getString(R.string.ebee_alert_first_log_in));
        dialogConfirm.setButtonName(mContext.getString(R.string.button_confirm), mContext.getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {

                BltcHomeActivity.get_BltcHomeActivityInstance().showChangePassword(gatewayItem);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialogConfirm.dismiss();
                    }
                });
            }

            @Override
            public void onNegativeButtonClick(View view) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialogConfirm.dismiss();
                    }
                });
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogConfirm.show();
            }
        });
    }
}
