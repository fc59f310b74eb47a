/*
 * Shows the settings screen for one gateway and sends its commands over HTTP. The gateway is the
 * inherited eBEE_gateway, with its index passed in the "POSITION" extra. onStart builds a menu of
 * restore, an optional SD-card format and the firmware version, and the first onResume sends phone
 * info to info.cgi so the version row can be filled in from the reply. Restore and format requests
 * are answered later through ebee_notifyChange, and the commandTyep field set before each request
 * decides how the reply is read. The gateway state is written back to BltcHomeActivity's static
 * list and map and to EBEEDB after info replies, snapshots and on destroy.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.PhoneDataHelper;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Serves as the click listener for the back image and the two radio buttons, the item listener for
 * the menu list and the check listener for the radio group.
 */
public class BltcGatewayDeviceDetailActivity extends Bltc_eBEEActivity implements AdapterView.OnItemClickListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private ImageView imgBack;
    private RadioGroup selectGatewayView;
    private RadioButton selectAlbum, selectCapture;

    private EBEEDB eBEEDB;
    private DBItem dbItem;
    private Handler handler;

    private BltcBusyDialog busyDialog;
    private BltcBusyMessageDialog busyMessageDialog;

    private ListView listView;
    private BltcMenuAdapter bltcMenuAdapter;

    private ArrayList<BltcMenuList> menus;
    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage messageDialog;
    /**
     * commandTyep is set to 1 before a restore request and to 2 before a format request, and
     * parseJson reads it to match the reply.
     */
    private int position, commandTyep;
    private String Url;
    /**
     * getVersion lets the info request go out only on the first onResume of this instance; first
     * is only ever cleared, in onCheckedChanged.
     */
    private boolean getVersion, first;

    private final int VersionPostion_Gateway = 1;
    private final int VersionPostion_CMLamp = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_device_detail);

        first = true;
        getVersion = true;
        // When the extra is absent the index defaults to 0; eBEE_position keeps the same index for
        // the later list update and P2P disconnect.
        position = getIntent().getIntExtra("POSITION", 0);
        eBEE_position = position;

        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);

        selectGatewayView = (RadioGroup) findViewById(R.id.gateway_view_group);
        selectGatewayView.setOnCheckedChangeListener(this);

        selectAlbum = (RadioButton) findViewById(R.id.select_album);
        selectAlbum.setOnClickListener(this);
        selectCapture = (RadioButton) findViewById(R.id.select_capture);
        selectCapture.setOnClickListener(this);

        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        handler = new Handler();
        dialogConfirm = new BltcDialogConfirm(this);
        busyDialog = new BltcBusyDialog(this);

        busyMessageDialog = new BltcBusyMessageDialog(this);
        // This dialog is used only by the restore flow, so its message is set once here.
        busyMessageDialog.setMessage(getString(R.string.gateway_setting_restore_preset_busy));

        messageDialog = new BltcDialogMessage(this);
        messageDialog.setTitle(getString(R.string.ebee_warning_title));
        messageDialog.setButtonName(getString(R.string.button_i_know));
        // A single message dialog shows every result on this screen; its button only closes it.
        messageDialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                messageDialog.dismiss();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The menu is rebuilt on every start, and its row order must match the indexes in
        // onItemClick and parseInfo. Types "0" and "t" get two rows (restore, version) and hide
        // the capture option; any other type gets three (restore, format, version).
        if(eBEE_gateway != null){
            // An mSelectPicture of 0 checks album and 1 checks capture; any other value leaves
            // both unchecked.
            switch (eBEE_gateway.mSelectPicture){
                case 0:
                    selectAlbum.setChecked(true);
                    break;
                case 1:
                    selectCapture.setChecked(true);
                    break;
            }

            String gateway_setting_restore_preset = getString(R.string.gateway_setting_restore_preset);
            String gateway_setting_format_sd_card = getString(R.string.gateway_setting_format_sd_card);
            String gateway_setting_device_firmware_version = getString(R.string.gateway_setting_device_firmware_version);

            menus = new ArrayList<>();

            BltcMenuList presetLamp = new BltcMenuList();
            presetLamp.mTitle = gateway_setting_restore_preset;
            presetLamp.mContent = "";
            presetLamp.Type = 0;
            menus.add(presetLamp);

            switch (eBEE_gateway.mType){
                case "0":
                case "t":
                    selectCapture.setVisibility(View.INVISIBLE);
                    break;
                default:
                    BltcMenuList sdFormat = new BltcMenuList();
                    sdFormat.mTitle = gateway_setting_format_sd_card;
                    sdFormat.mContent = "";
                    sdFormat.Type = 0;
                    menus.add(sdFormat);
                    break;
            }

            BltcMenuList firmwareVersion = new BltcMenuList();
            firmwareVersion.mTitle = gateway_setting_device_firmware_version;
            // The row first shows the stored version, and parseInfo replaces it once the gateway
            // answers.
            firmwareVersion.mContent = eBEE_gateway.mVersion;
            firmwareVersion.Type = 1;
            menus.add(firmwareVersion);

            bltcMenuAdapter = new BltcMenuAdapter(this, menus);
            listView = (ListView) findViewById(R.id.gateway_setting_detail_list);
            listView.setAdapter(bltcMenuAdapter);
            listView.setOnItemClickListener(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before sending, so coming back from the album or version screens
        // does not send the info request again.
        if(eBEE_gateway != null && getVersion){
            getVersion = false;
            sendPhoneInfo(eBEE_gateway);
        }

    }

    @Override
    protected void ebee_notifyChange(String sender, int cmd, String msg ) {
        super.ebee_notifyChange( sender, cmd, msg );
        // Only events from the current gateway's DID are handled. Codes 3 and 4 carry command
        // replies, 5 the info reply, and 6 and 7 a failed web API call. Dialog and toast work goes
        // through runOnUiThread, so it runs on the UI thread whatever thread delivers the
        // callback.
        if( sender.equals(eBEE_gateway.mDID) ) {
            switch( cmd ) {
                case 3:
                case 4:
                    parseJson(msg);
                    break;
                case 5:
                    runOnUiThread(() -> busyDialog.dismiss());
                    parseInfo(msg);
                    break;
                case 6:
                case 7:
                    runOnUiThread(() -> busyDialog.dismiss());
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(BltcGatewayDeviceDetailActivity.this, getString(R.string.ebee_alert_web_api_command_failed)));
                    break;
            }
        }

    }

    @Override
    protected void ebee_notifyGetSnapshot(String deviceId, Bitmap bitmap) {
        super.ebee_notifyGetSnapshot(deviceId, bitmap);
        // Snapshots for other devices are ignored; the one requested by startCapture ends in
        // setBitmap.
        if( deviceId.equals(eBEE_gateway.mDID) ) {
            setBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back:
                onBackPressed();
                break;
            // The album choice is stored as 0 in both the static list item and the current
            // gateway, the album screen is opened, and the list item is then put back into the map
            // under its own DID.
            case R.id.select_album:
                ShowMessenge.DbgLog(getClass().getSimpleName(), "select_album");
                BltcHomeActivity.mGatewayItems.get(position).mSelectPicture = 0;
                eBEE_gateway.mSelectPicture = 0;
                setTakePhoto();
                BltcHomeActivity.mGatewayMap.put(BltcHomeActivity.mGatewayItems.get(position).mDID, BltcHomeActivity.mGatewayItems.get(position));
                break;
            // The capture choice is stored as 1 and a snapshot is requested. The busy dialog stays
            // open until setBitmap or a failure event dismisses it.
            case R.id.select_capture:
                ShowMessenge.DbgLog(getClass().getSimpleName(), "select_capture");
                BltcHomeActivity.mGatewayItems.get(position).mSelectPicture = 1;
                eBEE_gateway.mSelectPicture = 1;

                startCapture();
                runOnUiThread(() -> busyDialog.show());
                BltcHomeActivity.mGatewayMap.put(BltcHomeActivity.mGatewayItems.get(position).mDID, BltcHomeActivity.mGatewayItems.get(position));
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int item, long id) {
        // The row index depends on the layout from onStart. Row 1 is the version screen for types
        // "0" and "t" and the SD-format prompt otherwise, and row 2 exists only for the other
        // types.
        switch (item){
            case 0:
                showRestorePreset();
                break;
            case 1:
                // Types without an SD card have the firmware version at this row
                switch (eBEE_gateway.mType){
                    case "0":
                    case "t":
                        startDeviceVersion();
                        break;
                    default:
                        showFormatSDCard();
                        break;
                }
                break;
            case 2:
                startDeviceVersion();
                break;
        }

    }

    private void showRestorePreset(){
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.gateway_setting_restore_preset_alert));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // A firmware version string that contains "demo" only gets a toast, and no request
                // is sent.
                if(eBEE_gateway.mVersion.contains("demo")){
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(BltcGatewayDeviceDetailActivity.this, "Demo 版不支援此功能"));
                }else {
                    // No separator is added between mP2PServer and mLocalPort, so any colon the
                    // address needs has to come from those values.
                    Url = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/clean.cgi";
                    // The type is set before the request goes out so the reply is read as a
                    // restore result.
                    commandTyep = 1;
                    eBEE_gateway.webAPIDigest.requestCommand(Url, "{\"clean\":\"1\"}", getResources().getInteger(R.integer.retry_connect));
                    // Dialogs are shown only while the activity is not finishing, so nothing opens
                    // on a window that is closing.
                    if(!isFinishing()){
                        runOnUiThread(() -> {
                            dialogConfirm.dismiss();
                            busyMessageDialog.show();
                        });
                    }
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if(!isFinishing()){
            runOnUiThread(() -> dialogConfirm.show());
        }
    }

    private void showFormatSDCard(){
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.gateway_setting_format_alert));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // The format goes through connect_webapiSDFormat rather than webAPIDigest; its
                // reply still arrives as code 3 or 4, or as failure code 6 or 7.
                Url = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/format_sd.cgi";
                commandTyep = 2;
                eBEE_gateway.connect_webapiSDFormat(Url, "{\"format\":\"sdcard\"}", getResources().getInteger(R.integer.retry_connect));
                if(!isFinishing()){
                    runOnUiThread(() -> {
                        dialogConfirm.dismiss();
                        // The plain busy dialog is used here; it is closed by parseJson case 2, by
                        // a failure event or by the JSON error path.
                        busyDialog.show();
                    });
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if(!isFinishing()){
            runOnUiThread(() -> dialogConfirm.show());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // This only clears the first flag; album and capture are handled by each radio button's
        // click in onClick.
        if(first){
            first = false;
        }

    }

    private void setTakePhoto(){
        Intent intent = new Intent(this, BltcAlbumNewActivity.class);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All four dialogs are dismissed so none is left attached to the destroyed activity.
        runOnUiThread(() -> {
            busyDialog.dismiss();
            dialogConfirm.dismiss();
            messageDialog.dismiss();
            busyMessageDialog.dismiss();
        });
        // Saving here keeps changes such as mSelectPicture even when no reply came back before the
        // screen closed.
        if(eBEE_gateway != null){
            dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
            eBEEDB.update(dbItem);
        }
    }

    private void parseJson(String result){
        try {
            JSONObject dataJsonObj = new JSONObject(result);
            // A reply whose text has no "result" is ignored and leaves any busy dialog open; the
            // check is a substring test on the raw text.
            if(result.contains("result")){
                switch (commandTyep){
                    case 1:
                        // After a successful restore the gateway gets mWifi 2 and mPower 0, and is
                        // published to the static map and to the list at its own mPosition.
                        if(dataJsonObj.getString("result").equals("ok")){
                            // Close the gateway connection after the reset
                            eBEE_gateway.mWifi = 2;
                            eBEE_gateway.mPower = 0;
                            BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
                            BltcHomeActivity.mGatewayItems.set(eBEE_gateway.mPosition, eBEE_gateway);
                            // After 8000 ms the P2P link for eBEE_position is dropped, the socket
                            // is closed if present, the busy message is dismissed, and RESULT_OK
                            // is returned as the screen finishes.
                            handler.postDelayed(() -> {
                                eBEEApplication.connectP2P.set_gateway_disconnect(eBEE_position);
                                if(eBEE_gateway.socketConnect != null){
                                    eBEE_gateway.socketConnect.close();
                                }
                                busyMessageDialog.dismiss();
                                setResult(RESULT_OK);
                                BltcGatewayDeviceDetailActivity.this.finish();
                            }, 8000);
                        }else {
                            runOnUiThread(() -> busyMessageDialog.dismiss());
                            if(!isFinishing()){
                                runOnUiThread(() -> {
                                    messageDialog.setMessage(getString(R.string.gateway_setting_restore_preset_failed));
                                    messageDialog.show();
                                });
                            }
                        }
                        break;
                    // The format busy dialog is closed on either outcome before the result message
                    // is shown.
                    case 2:
                        runOnUiThread(() -> busyDialog.dismiss());
                        if(dataJsonObj.getString("result").equals("ok")){
                            if(!isFinishing()){
                                runOnUiThread(() -> {
                                    messageDialog.setMessage(getString(R.string.gateway_setting_format_message_succeed));
                                    messageDialog.show();
                                });
                            }
                        }else {
                            if(!isFinishing()){
                                runOnUiThread(() -> {
                                    messageDialog.setMessage(getString(R.string.gateway_setting_format_message_failed));
                                    messageDialog.show();
                                });
                            }
                        }
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable JSON, or a "result" text with no matching key, closes both busy dialogs.
            // The message follows commandTyep: 1 gives restore failed, and any other value gives
            // format failed.
            runOnUiThread(() -> {
                busyMessageDialog.dismiss();
                busyDialog.dismiss();
                if(!isFinishing()){
                    messageDialog.setMessage(getString(commandTyep == 1 ? R.string.gateway_setting_restore_preset_failed : R.string.gateway_setting_format_message_failed));
                    messageDialog.show();
                }
            });
        }

    }

    private void startCapture(){
        // The image is fetched from /cover/small.jpg and comes back through
        // ebee_notifyGetSnapshot.
        String pictureUrl = "http://"+ eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cover/small.jpg";
        eBEE_gateway.webAPIDigest.requestGetSnapshotCommand(pictureUrl, 8);
    }

    private void setBitmap(Bitmap bmp){
        // The Handler was created in onCreate on the UI thread, so the dismissal runs there.
        handler.post(() -> busyDialog.dismiss());
        // The snapshot is cached under the gateway's MAC plus ".jpg" in the app cache directory,
        // and the gateway is then saved.
        new ExternalStorage().startCacheWrite(bmp, getCacheDir().getPath(), eBEE_gateway.mMac +".jpg");
        dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
        eBEEDB.update(dbItem);
    }

    private void startDeviceVersion(){
        Intent intent = new Intent(this, BltcGatewayVersionActivity.class);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void sendPhoneInfo(GatewayItem gatewayItem){
        runOnUiThread(() -> busyDialog.show());
        PhoneInfo phoneInfo = new PhoneInfo();
        // Each pass overwrites phoneInfo, so only the last stored phone entry is sent; with an
        // empty list a new PhoneInfo goes out. dbItem is left holding that last entry.
        for (int i = 0; i < PhoneDataHelper.getInstance().dbPhoneInfos.size(); i++) {
            dbItem = PhoneDataHelper.getInstance().dbPhoneInfos.get(i);
            phoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);
        }
        String url = "http://"+ gatewayItem.mP2PServer + gatewayItem.mLocalPort +"/cgi-bin/info.cgi";
        // The reply comes back as code 5 and goes to parseInfo; codes 6 and 7 close the busy
        // dialog with a toast.
        gatewayItem.webAPIDigest.requestInfoSetandGet(url, phoneInfo, gatewayItem.mName, getResources().getInteger(R.integer.retry_connect));
    }

    private void parseInfo(String result){
        try {
            JSONObject dataJsonObj = new JSONObject(result);
            // The keys are read in order, so a missing one throws after the earlier fields have
            // already been changed. The exception is only printed, and nothing is saved or shown.
            eBEE_gateway.mMac = dataJsonObj.getString("MAC");
            eBEE_gateway.mDID = dataJsonObj.getString("DID");
            eBEE_gateway.mType = dataJsonObj.getString("BLEHWTYPE");
            eBEE_gateway.mVersion = dataJsonObj.getString("FWVER");
            eBEE_gateway.mHWVER = dataJsonObj.getString("HWVER");
            eBEE_gateway.mBLEGWVER = dataJsonObj.getString("BLEGWVER");
            eBEE_gateway.mBLEFWVER = dataJsonObj.getString("BLEFWVER");
            // BLEUID is optional and is read only when its name appears in the raw text.
            if(result.contains("BLEUID")){
                eBEE_gateway.mBLEUID = dataJsonObj.getString("BLEUID");
            }

            // mDID has already been replaced by the reported DID, so the map entry is keyed by the
            // value the gateway sent.
            BltcHomeActivity.mGatewayItems.set(eBEE_position, eBEE_gateway);
            BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
            dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
            ShowMessenge.DbgLog(getClass().getSimpleName(), dbItem.toString());
            eBEEDB.update(dbItem);

            // The version row is index 1 for types "0" and "t" and 2 otherwise, which matches
            // onStart. This uses the freshly reported type, while the rows themselves are rebuilt
            // only in onStart.
            switch (eBEE_gateway.mType){
                case "0":
                case "t":
                    runOnUiThread(() -> bltcMenuAdapter.setContext(1, eBEE_gateway.mVersion));
                    break;
                default:
                    runOnUiThread(() -> bltcMenuAdapter.setContext(2, eBEE_gateway.mVersion));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void ebee_notifyOTAMode(String ID, boolean ota) {
    }

    @Override
    protected void ebee_notifyPairMode(String ID, boolean pairing) {
    }

}
