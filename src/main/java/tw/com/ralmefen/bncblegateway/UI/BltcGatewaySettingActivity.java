/*
 * Shows the settings screen for one gateway, chosen by the "POSITION" extra. The user can rename
 * it, change the password stored in the app, change the password on the gateway itself, or open
 * its detail, event, night, Wi-Fi and instruction screens. The menu rows depend on the gateway
 * type string. setPasswordError decides whether the rows and the change-password button look
 * enabled; it is called from onStart and from the connection callbacks the base activity delivers.
 * Web requests go out through the gateway's webAPIDigest, and the flags wifiStatus and sendWebapi
 * tell ebee_notifyChange which parser gets the next reply. Edits are written back to the shared
 * lists in BltcHomeActivity and to the EBEEDB database.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Acts as the row listener, click listener, long-click listener and editor listener for its own
 * views; the inherited eBEE_gateway and eBEE_position identify the gateway being shown.
 */
public class BltcGatewaySettingActivity extends Bltc_eBEEActivity implements BltcIconListAdapter.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener, View.OnLongClickListener {

    /**
     * Row indexes in the five-row layout used for type "2" and unknown types. In the three-row
     * layout for types "0" and "t", only DEVICE_DETAIL matches, since row 1 there is Wi-Fi and row
     * 2 is instructions.
     */
    private static final int DEVICE_DETAIL = 0;
    private static final int EVENT_SETTING = 1;
    private static final int NIGHT_SETTING = 2;
    private static final int WIFI_CONNECT = 3;
    private static final int INSTRUCTIONS = 4;

    /**
     * Static handle to the live instance, read through getGatewaySettingActivity. onCreate sets
     * it, and onDestroy clears it only if it still points at the instance being destroyed, so an
     * older screen's destroy does not clear a newer one.
     */
    private static Activity _Activity;
    private Button changePwd;
    private TextView deviceName, password;
    /**
     * Holds the new password between the setpwd.cgi request and its "ok" reply, where parseJson
     * copies it into the gateway.
     */
    private String newPassword;
    /**
     * Static flag set when the user enters a new stored password in the input dialog. The next
     * ebee_open_port or ebee_p2p_pwd_error for this gateway reads and clears it to settle the
     * password state. Because it is static, it is shared by every instance of this screen.
     */
    private static boolean pwdChange;

    /**
     * wifiStatus marks an outstanding status.cgi request, and sendWebapi an outstanding config.cgi
     * or setpwd.cgi request. ebee_notifyChange checks wifiStatus first, so a pending status
     * request takes the next reply even if sendWebapi is also set.
     */
    private boolean sendWebapi, wifiStatus;
    private String alertDevice, alertPasswordError;

    private Handler handler;
    private BltcBusyDialog busyDialog;

    private GatewaySettingAdapter gatewaySettingAdapter;

    private BltcDialogMessage dialogMessage;
    private BltcDialogInputText dialogInputText;
    private BltcDialogChangePassword dialogChangePassword;

    private EBEEDB eBEEDB;
    private DBItem dbItem;
    /**
     * Change flags for the name (index 0) and the stored password (index 1). If either is true,
     * the gateway is saved to the shared lists and the database.
     */
    private boolean[] isChange;
    /**
     * Index of this gateway in BltcHomeActivity.mGatewayItems, used for every lookup of its Wi-Fi
     * and socket state.
     */
    private int position;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_setting);
        // Defaults to 0 when the extra is missing; the inherited eBEE_position and the local
        // position always hold the same value.
        eBEE_position = position = getIntent().getIntExtra("POSITION", 0);
        _Activity = this;
        wifiStatus = false;
        sendWebapi = false;
        deviceName = findViewById(R.id.device_name);
        deviceName.setOnClickListener(this);
        password = findViewById(R.id.gateway_setting_device_password);
        password.setOnClickListener(this);
        password.setOnLongClickListener(this);
        dialogInputText = new BltcDialogInputText(this);
        changePwd = findViewById(R.id.btn_change_password);
        changePwd.setOnClickListener(this);
        // listener for back
        ImageView imageView = findViewById(R.id.image_back);
        imageView.setOnClickListener(this);
        // listener for share
        imageView = findViewById(R.id.image_share);
        imageView.setOnClickListener(this);
        handler = new Handler();
        alertDevice = getString(R.string.ebee_alert_check_device);
        alertPasswordError = getString(R.string.gateway_setting_alert_gateway_password_error);
        // Reset on each create, but since the field is static this also clears a pending flag left
        // by an earlier instance.
        pwdChange = false;
        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        // Two entries, one for the name flag and one for the password flag.
        isChange = new boolean[2];
        busyDialog = new BltcBusyDialog(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With a null eBEE_gateway, no rows, texts or dialogs are set up here.
        if (eBEE_gateway != null) {
            final String gatewayDeviceDetail = getString(R.string.gateway_setting_device_detail);
            final String eventSetting = getString(R.string.gateway_event_setting);
            final String nightSetting = getString(R.string.gateway_setting_night_setting);
            final String wifiConnect = getString(R.string.gateway_setting_wifi_connect_title);
            final String instructions = getString(R.string.gateway_setting_instructions);

            // Titles and icons are filled in parallel so that index i of each describes the same
            // row; detail is always first and instructions always last.
            final ArrayList<String> gatewaySettingTitle = new ArrayList<>();
            final ArrayList<Integer> gatewaySettingIcon = new ArrayList<>();
            gatewaySettingTitle.add(gatewayDeviceDetail);
            gatewaySettingIcon.add(R.drawable.icon_camera_detail);
            // Types "0" and "t" get three rows (detail, Wi-Fi, instructions); "2" and any other
            // value get five (detail, event, night, Wi-Fi, instructions).
            switch (eBEE_gateway.mType) {
                case "0":
                case "t":
                    gatewaySettingTitle.add(wifiConnect);
                    gatewaySettingIcon.add(R.drawable.icon_wifi_connecting_n);
                    break;
                case "2":
                default:
                    gatewaySettingTitle.add(eventSetting);
                    gatewaySettingIcon.add(R.drawable.cl_record);
                    gatewaySettingTitle.add(nightSetting);
                    gatewaySettingIcon.add(R.drawable.icon_night_small);
                    gatewaySettingTitle.add(wifiConnect);
                    gatewaySettingIcon.add(R.drawable.icon_wifi_connecting_n);
                    break;
            }
            gatewaySettingTitle.add(instructions);
            gatewaySettingIcon.add(R.drawable.icon_manual_n);
            // A new adapter is built, replacing the earlier one, each time the screen starts.
            gatewaySettingAdapter = new GatewaySettingAdapter(this, gatewaySettingTitle, gatewaySettingIcon);
            gatewaySettingAdapter.setOnItemClickListeners(this);
            final ListView gatewaySettingList = findViewById(R.id.gateway_setting_list);
            gatewaySettingList.setAdapter(gatewaySettingAdapter);
            // onStart runs on the main thread, so this block runs at once. A gateway already
            // flagged with a wrong password stays disabled. Otherwise it is enabled only when its
            // home-list entry reports mWifi 1 and an open socket.
            runOnUiThread(() -> {
                deviceName.setText(eBEE_gateway.mName);
                password.setText(eBEE_gateway.mPassword);
                if (eBEE_gateway.mPasswordError) {
                    eBEE_gateway.setPasswordErrorState();
                    setPasswordError(true);
                } else {
                    eBEE_gateway.setPasswordCorrect();
                    if (BltcHomeActivity.mGatewayItems != null) {
                        if (BltcHomeActivity.mGatewayItems.get(position).mWifi == 1 && BltcHomeActivity.mGatewayItems.get(position).mSocket) {
                            setPasswordError(false);
                            switch (eBEE_gateway.mType) {
                                case "0":
                                    // For type "0", the Wi-Fi row (index 1) is marked selected
                                    // when mWifiStatus is not 1, for example 0 after a status
                                    // reply whose state is not "connect".
                                    if (eBEE_gateway.mWifiStatus == 1)gatewaySettingAdapter.setSelected(1, false);
                                    else gatewaySettingAdapter.setSelected(1, true);
                                    break;
                            }
                        } else {
                            setPasswordError(true);
                        }
                    }
                }
            });
            // Warning Message Dialog
            dialogMessage = new BltcDialogMessage(this);
            dialogMessage.setTitle(getString(R.string.ebee_warning_title));
            final String ok = getString(R.string.button_i_know);
            dialogMessage.setButtonName(ok);
            // The single button only closes the dialog.
            dialogMessage.setOnButtonClickListener(view -> dialogMessage.dismiss());
            dialogChangePassword = new BltcDialogChangePassword(this);
            // A status.cgi query is sent only for type "0" gateways whose mP2PConnect equals 2;
            // its reply reaches parseStatusGet through ebee_notifyChange.
            if (eBEE_gateway.mP2PConnect == 2 && eBEE_gateway.mType.equals("0"))startWiFiStatus(eBEE_gateway);
        }
    }

    @Override
    protected void ebee_notifyChange(String did, int action, String message) {
        super.ebee_notifyChange(did, action, message);
        // Only messages for this gateway are handled. For any such action, including ones not
        // handled below, the busy dialog is closed 100 ms later.
        if (did.equals(eBEE_gateway.mDID)) {
            // busy dialog dismiss
            handler.postDelayed(() -> runOnUiThread(() -> busyDialog.dismiss()), 100);
            switch (action) {
                // web API response
                case 3:
                    // The order decides which request a reply belongs to: a pending status query
                    // wins, then a pending config or password request. With neither flag set, the
                    // reply is ignored. Each flag is cleared as its reply is consumed.
                    if (wifiStatus) {
                        parseStatusGet(eBEE_gateway, message);
                        wifiStatus = false;
                    } else if (sendWebapi) {
                        sendWebapi = false;
                        parseJson(message);
                    }
                    break;
                // web API command failed
                case 6:
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(BltcGatewaySettingActivity.this, getString(R.string.ebee_alert_web_api_command_failed)));
                    break;
            }
        }
    }

    @Override
    protected void ebee_notifySocketConnect(String did) {
        super.ebee_notifySocketConnect(did);
        // Socket Connect callback
        if (eBEE_gateway.mDID.equals(did) && BltcHomeActivity.mGatewayItems != null) {
            if (BltcHomeActivity.mGatewayItems.get(position).mWifi == 1 && BltcHomeActivity.mGatewayItems.get(position).mSocket) {
                setPasswordError(false);
                switch (eBEE_gateway.mType) {
                    case "0":
                        if (eBEE_gateway.mWifiStatus == 1)gatewaySettingAdapter.setSelected(1, false);
                        else gatewaySettingAdapter.setSelected(1, true);
                        gatewaySettingAdapter.notifyDataSetChanged();
                        break;
                }
            } else {
                setPasswordError(true);
            }
        }
    }


    @Override
    protected void ebee_notifyPairMode(String did, boolean enable) {

    }

    @Override
    protected void ebee_notifyOTAMode(String did, boolean ota) {

    }

    @Override
    protected void onDestroy() {
        // busy dialog dismiss
        busyDialog.dismiss();
        if (_Activity == this) _Activity = null;
        super.onDestroy();
    }

    @Override
    protected void ebee_open_port(P2P_Port p2p_port) {
        // A port opening for this gateway settles the password state. A flagged error keeps the
        // screen disabled; otherwise the home-list Wi-Fi and socket check decides.
        if (p2p_port.did.equals(eBEE_gateway.mDID)) {
            // busy dialog dismiss
            runOnUiThread(() -> busyDialog.dismiss());
            if (eBEE_gateway.mPasswordError) {
                eBEE_gateway.setPasswordErrorState();
                setPasswordError(true);
            } else {
                eBEE_gateway.setPasswordCorrect();
                if (BltcHomeActivity.mGatewayItems.get(position).mWifi == 1 && BltcHomeActivity.mGatewayItems.get(position).mSocket) {
                    setPasswordError(false);
                } else {
                    setPasswordError(true);
                }
            }
            // After a new stored password was entered, an opened port counts as proof that the new
            // password works, so the screen is enabled even if the check above disabled it. The
            // flag is cleared so later port events use the normal check.
            if (pwdChange) {
                pwdChange = false;
                eBEE_gateway.setPasswordCorrect();
                setPasswordError(false);
            }
        }
    }

    @Override
    protected void ebee_p2p_pwd_error(String did) {
        // A password rejection changes the screen only when it follows a stored-password change;
        // otherwise only the busy dialog is closed.
        if (did.equals(eBEE_gateway.mDID)) {
            // busy dialog dismiss
            runOnUiThread(() -> busyDialog.dismiss());
            if (pwdChange) {
                pwdChange = false;
                eBEE_gateway.setPasswordErrorState();
                setPasswordError(true);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // The parameter position is the row index, while this.position is the gateway index; the
        // two are used side by side below.
        switch (eBEE_gateway.mType) {
            case "0":
            case "t":
                // items for these types: device detail, wifi connect, instructions
                switch (position) {
                    // Instructions open without any password or connection check.
                    case 2:
                        startInstructions();
                        break;
                    default:
                        // The other rows need a password that is not flagged wrong and a home-list
                        // entry with mWifi 1 and an open socket; otherwise a toast names the check
                        // that failed.
                        if (eBEE_gateway.mPasswordError) {
                            runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, alertPasswordError));
                        } else {
                            // check gateway password
                            if (BltcHomeActivity.mGatewayItems.get(this.position).mWifi == 1 && BltcHomeActivity.mGatewayItems.get(this.position).mSocket) {
                                switch (position) {
                                    case DEVICE_DETAIL:
                                        startGatewayDeviceDetail();
                                        break;
                                    case 1:
                                        startWifiConnect();
                                        break;
                                }
                            } else {
                                runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, alertDevice));
                            }
                        }
                        break;
                }
                break;
            case "2":
            default:
                // In the five-row layout, INSTRUCTIONS is row 4; a row index not covered by the
                // inner switch does nothing.
                if (position == INSTRUCTIONS) startInstructions();
                else if (eBEE_gateway.mPasswordError) {
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, alertPasswordError));
                } else {
                    // check gateway password
                    if (BltcHomeActivity.mGatewayItems.get(this.position).mWifi == 1 && BltcHomeActivity.mGatewayItems.get(this.position).mSocket) {
                        switch (position) {
                            case DEVICE_DETAIL:
                                startGatewayDeviceDetail();
                                break;
                            case EVENT_SETTING:
                                startEventSetting();
                                break;
                            case NIGHT_SETTING:
                                startNightSetting();
                                break;
                            case WIFI_CONNECT:
                                startWifiConnect();
                                break;

                        }
                    } else {
                        runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, alertDevice));
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // go to change password UI
            case R.id.btn_change_password:
                // Uses the same password-error check, but reads mWifi from eBEE_gateway itself
                // while the socket state comes from the home list.
                if (eBEE_gateway.mPasswordError) {
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, alertPasswordError));
                } else {
                    if (eBEE_gateway.mWifi == 1 && BltcHomeActivity.mGatewayItems.get(position).mSocket) {
                        startChangePassword();
                    } else {
                        runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, alertDevice));
                    }
                }
                break;
            // device name
            case R.id.device_name:
                // The dialog title is the label without its colon. inputPositiveClick recomputes
                // the same string to tell the name dialog from the password dialog, so both places
                // must derive it the same way.
                final String title = getString(R.string.gateway_setting_device_name).replace(":", "");
                showInputDialog(title, deviceName.getText().toString());
                break;
            // device password
            case R.id.gateway_setting_device_password:
                final String title2 = getString(R.string.gateway_setting_device_password).replace(":", "");
                showInputDialog(title2, password.getText().toString());
                break;
            // back button
            case R.id.image_back:
                activityFinish();
                break;
            // Share button
            case R.id.image_share:
                startShareQRCode();
                break;
        }
    }

    /**
     * Passes eBEE_position, which onCreate set equal to position.
     */
    private void startShareQRCode() {
        Intent intent = new Intent(this, BltcQRCodeShareActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    /**
     * Handles the editor action from the name or password field. It hides the keyboard, then
     * compares the text with the gateway's stored value. An empty entry restores the old text with
     * a toast and clears that field's change flag.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        switch (textView.getId()) {
            case R.id.device_name:
                runOnUiThread(() -> {
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                });
                final String name = deviceName.getText().toString();
                if (!name.equals(eBEE_gateway.mName)) {
                    if (!name.equals("")) {
                        eBEE_gateway.mName = name;
                        isChange[0] = true;
                    } else {
                        isChange[0] = false;
                        runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, getString(R.string.gateway_setting_alert_gateway_name_empty)));
                        runOnUiThread(() -> deviceName.setText(eBEE_gateway.mName));
                    }
                }
                break;
            case R.id.gateway_setting_device_password:
                runOnUiThread(() -> {
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                });
                final String password_text = password.getText().toString();
                if (!password_text.equals(eBEE_gateway.mPassword)) {
                    if (!password_text.equals("")) {
                        eBEE_gateway.mPassword = password_text;
                        isChange[1] = true;
                        // The new password is checked by reconnecting the web API and fetching
                        // config.cgi with an empty JSON body. sendWebapi routes the reply to
                        // parseJson, which treats a reply containing "night_light_level" as proof
                        // of a correct password.
                        eBEE_gateway.connect_webapi();
                        // Server and local port are joined with no separator, the same pattern
                        // every request URL here uses.
                        final String cmdURL = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/config.cgi";
                        final String paramJSON = "{}";
                        eBEE_gateway.webAPIDigest.requestCommand(cmdURL, paramJSON, getResources().getInteger(R.integer.retry_connect));
                        sendWebapi = true;
                        runOnUiThread(() -> busyDialog.show());
                    } else {
                        isChange[1] = false;
                        runOnUiThread(() -> {
                            password.setText(eBEE_gateway.mPassword);
                            ShowMessenge.showToastMessengeSHORT(this, getString(R.string.gateway_setting_alert_gateway_password_empty));
                        });
                    }
                }
                break;
        }
        // delayed save of changed gateway settings
        handler.postDelayed(() -> {
            boolean change = false;
            for (int i = 0; i < isChange.length; i++) {
                // Works out to an OR of all flags: with {false, true}, i=0 sets change to false
                // and i=1 sets it to true. Flags are not cleared after a save, so a true flag
                // makes each later pass save again until an empty entry for that field clears it.
                change = i == 0 ? isChange[i] : change || isChange[i];
            }
            if (change) {
                // The list entry is replaced only when the list is not empty, and the map entry
                // only when the map exists. The gateway is then serialized into dbItem and written
                // to EBEEDB; the result is only logged.
                if (BltcHomeActivity.mGatewayItems.size() > 0) BltcHomeActivity.mGatewayItems.set(position, eBEE_gateway);
                if (BltcHomeActivity.mGatewayMap != null) BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);

                dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
                final boolean update = eBEEDB.update(dbItem);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "update: " + update);
            }
        }, 100);

        // Returning true consumes the editor action for every view, including views not matched
        // above.
        return true;
    }

    private void showPassword() {
        password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    private void hidePassword() {
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    private void startChangePassword() {
        // change password dialog clear
        runOnUiThread(() -> dialogChangePassword.setClear());
        // set on button click listener
        dialogChangePassword.setOnButtonClickListener(new BltcDialogChangePassword.OnButtonClickListener() {


            @Override
            public void onPositiveButtonClick(View view) {
                // The original password typed in the dialog must equal the stored password before
                // the dialog's own checks run.
                if (dialogChangePassword.getOriginalPassword().equals(eBEE_gateway.mPassword)) {
                    // Codes 1 to 4 each show the warning named by its string resource. Code 5
                    // means the input passed, and the request is sent. Any other value does
                    // nothing.
                    switch (dialogChangePassword.changePasswordPositive()) {
                        case 1:
                            runOnUiThread(() -> {
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_null));
                                dialogMessage.show();
                            });
                            break;
                        case 2:
                            runOnUiThread(() -> {
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_count));
                                dialogMessage.show();
                            });
                            break;
                        case 3:
                            runOnUiThread(() -> {
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_original_new));
                                dialogMessage.show();
                            });
                            break;
                        case 4:
                            runOnUiThread(() -> {
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_new_confirm));
                                dialogMessage.show();
                            });
                            break;
                        case 5:
                            final String web_cmd = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/setpwd.cgi";
                            newPassword = dialogChangePassword.getNewPassword();
                            // JSONObject.quote adds the quotes and escapes the text, so a double
                            // quote or backslash in the password cannot break the body; for
                            // example abc becomes {"pwd":"abc"}.
                            final String web_param = "{\"pwd\":" + JSONObject.quote(newPassword) + "}";
                            eBEE_gateway.webAPIDigest.requestCommand(web_cmd, web_param, getResources().getInteger(R.integer.retry_connect));
                            // The reply reaches parseJson through ebee_notifyChange, where a
                            // "result" field marks it as a password-change reply.
                            sendWebapi = true;
                            runOnUiThread(() -> {
                                dialogChangePassword.dismiss();
                                busyDialog.show();
                            });
                            break;
                    }
                } else {
                    runOnUiThread(() -> {
                        dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_no_match));
                        dialogMessage.show();
                    });
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogChangePassword.dismiss());
            }
        });
        runOnUiThread(() -> dialogChangePassword.show());
    }

    private void startWiFiStatus(GatewayItem gatewayItem) {
        // Asks status.cgi for the staInfo block. Setting wifiStatus makes ebee_notifyChange route
        // the next reply for this gateway to parseStatusGet.
        final String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/status.cgi";
        final String param = "{\"command\":\"getStatus\",\"data\":[\"staInfo\"]}";
        gatewayItem.webAPIDigest.requestCommand(url, param, getResources().getInteger(R.integer.retry_connect));
        wifiStatus = true;
    }

    private void startGatewayDeviceDetail() {
        Intent intent = new Intent(this, BltcGatewayDeviceDetailActivity.class);
        intent.putExtra("POSITION", position);
        // Request code 1. onActivityResult finishes this screen when the detail screen returns
        // RESULT_OK.
        startActivityForResult(intent, 1);
    }

    private void startEventSetting() {
        Intent intentEventSetting = new Intent(this, BltcEventSetting.class);
        intentEventSetting.putExtra("POSITION", position);
        startActivity(intentEventSetting);
    }

    private void startNightSetting() {
        Intent intentNightSetting = new Intent(this, BltcNightSettingActivity.class);
        intentNightSetting.putExtra("POSITION", position);
        startActivity(intentNightSetting);
    }

    private void startInstructions() {
        Intent intentInstructions = new Intent(this, BltcGatewayInstructionsActivity.class);
        intentInstructions.putExtra("POSITION", position);
        startActivity(intentInstructions);
    }

    private void startWifiConnect() {
        Intent intentWifiConnect = new Intent(this, BltcWifiListActivity.class);
        intentWifiConnect.putExtra("POSITION", position);
        startActivity(intentWifiConnect);
    }

    /**
     * Menu adapter shown with no selection mode. setPasswordError and the Wi-Fi checks change only
     * its per-row selected flags.
     */
    private class GatewaySettingAdapter extends BltcIconListAdapter {
        public GatewaySettingAdapter(Context context, ArrayList<String> name, ArrayList<Integer> icon) {
            super(context);
            // setData takes the icons first, the reverse of the constructor's parameter order.
            setData(icon, name);
            setSelectedMode(SelectMode.NO_SELECT);
            setItemType(ItemType.GATEWAY_SETTING);
        }
    }

    /**
     * Handles the reply to a config.cgi or setpwd.cgi request. First the gateway's P2P link is
     * dropped and its socket closed. 500 ms after parsing, P2P is reconnected whatever the
     * outcome, including a parse failure.
     */
    private void parseJson(String jsonString) {
        try {
            JSONObject obj = new JSONObject(jsonString);
            // connectPp2P close
            eBEEApplication.connectP2P.set_gateway_disconnect(eBEE_position);
            if (eBEE_gateway.socketConnect != null) eBEE_gateway.socketConnect.close();
            // A reply containing "result" is treated as a setpwd.cgi reply, and anything else as a
            // config.cgi reply. This is a substring test on the raw text, so "result" anywhere
            // takes this branch, and if the key itself is missing the getString call throws into
            // the catch below.
            if (jsonString.contains("result")) {
                if (obj.getString("result") != null) {
                    // Only "ok" counts as success. The new password then replaces the stored one,
                    // the web API reconnects on the handler, and the gateway is saved to the
                    // database.
                    if (obj.getString("result").equals("ok")) {
                        runOnUiThread(() -> {
                            busyDialog.dismiss();
                            dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_succeed));
                            if (!isFinishing()) {
                                runOnUiThread(() -> dialogMessage.show());
                            }
                        });

                        // newPassword was set in startChangePassword just before the request went
                        // out.
                        eBEE_gateway.mPassword = newPassword;
                        handler.post(() -> eBEE_gateway.connect_webapi());

                        dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
                        final boolean update = eBEEDB.update(dbItem);
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "update: " + update);
                        runOnUiThread(() -> password.setText(eBEE_gateway.mPassword));
                    } else {
                        runOnUiThread(() -> {
                            busyDialog.dismiss();
                            // The failure message is shown with an empty title, and the title
                            // stays empty for later messages from the same dialog.
                            dialogMessage.setTitle("");
                            dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_failed));
                            if (!isFinishing()) {
                                runOnUiThread(() -> dialogMessage.show());
                            }
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        busyDialog.dismiss();
                        dialogMessage.setTitle("");
                        dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_failed));
                        if (!isFinishing()) {
                            runOnUiThread(() -> dialogMessage.show());
                        }
                    });
                }
            } else {
                // For a config.cgi reply, "night_light_level" anywhere in the text marks the
                // password correct; any other valid JSON marks it wrong.
                if (jsonString.contains("night_light_level")) {
                    eBEE_gateway.setPasswordCorrect();
                    setPasswordError(false);
                } else {
                    eBEE_gateway.setPasswordErrorState();
                    setPasswordError(true);
                }
            }
        } catch (JSONException e) {
            // Text that is not valid JSON, or that lacks the key read above, also marks the
            // password wrong.
            eBEE_gateway.setPasswordErrorState();
            setPasswordError(true);
            e.printStackTrace();
        }
        // connect gateway
        handler.postDelayed(() -> eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID), 500);

    }

    /**
     * Expects {"status":"succeed","data":{"staInfo":{"state":...}}}. A state of "connect" gives
     * mWifiStatus 1, and any other state gives 0. A status other than "succeed" changes nothing,
     * and a missing key throws and is only printed.
     */
    private void parseStatusGet(GatewayItem gatewayItem, String msg) {
        try {
            JSONObject obj = new JSONObject(msg);
            if (obj.getString("status").equals("succeed")) {
                JSONObject data = obj.getJSONObject("data");
                JSONObject staInfo = data.getJSONObject("staInfo");
                if (staInfo.getString("state").equals("connect")) {
                    gatewayItem.mWifiStatus = 1;
                } else {
                    gatewayItem.mWifiStatus = 0;
                }
                ShowMessenge.DbgLog(getClass().getSimpleName(), "mWifiStatus: " + gatewayItem.mWifiStatus);
                // Only type "0" marks its Wi-Fi row from this status, at index 1 of its three-row
                // layout.
                switch (eBEE_gateway.mType) {
                    case "0":
                        if (eBEE_gateway.mWifiStatus == 1)gatewaySettingAdapter.setSelected(1, false);
                        else gatewaySettingAdapter.setSelected(1, true);
                        gatewaySettingAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                // The gateway's own mPosition decides which home-list entry is replaced.
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With true, the change-password button turns gray and every row is marked selected; with
     * false, the button gets the normal round background and all rows are cleared. In both cases
     * the instructions row (index 2 of three, or 4 of five) is then cleared, so it never follows
     * the password state.
     */
    private void setPasswordError(boolean password_error) {
        if (password_error) {
            runOnUiThread(() -> changePwd.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_round_gray, null)));
        } else {
            runOnUiThread(() -> changePwd.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_round, null)));
        }
        // The selection flags change on the calling thread, while the backgrounds and the list
        // refresh go through runOnUiThread.
        gatewaySettingAdapter.setAllSelected(password_error);
        switch (eBEE_gateway.mType) {
            case "0":
            case "t":
                gatewaySettingAdapter.setSelected(2, false);
                break;
            case "2":
            default:
                gatewaySettingAdapter.setSelected(4, false);
                break;
        }
        runOnUiThread(() -> gatewaySettingAdapter.notifyDataSetChanged());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK closes this screen as well, whatever the request code.
        if (resultCode == RESULT_OK) finish();
    }

    /**
     * Reuses the one input dialog for both fields. The listener keeps the title passed in, and
     * inputPositiveClick uses it to decide which field is being edited.
     */
    private void showInputDialog(String title, String data) {
        dialogInputText.setTitle(title);
        dialogInputText.setInputText(data);
        dialogInputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                inputPositiveClick(title);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogInputText.dismiss());
            }
        });
        if (!isFinishing()) {
            runOnUiThread(() -> dialogInputText.show());
        }
    }

    private void inputPositiveClick(String title) {
        // The title comparison is the only thing that tells the name dialog from the password
        // dialog.
        if (title.equals(getString(R.string.gateway_setting_device_name).replace(":", ""))) {
            final String name = dialogInputText.getInputText();
            if (!name.equals(eBEE_gateway.mName)) {
                if (!name.equals("")) {
                    // A new name must not match any gateway name in the home list. For example,
                    // renaming to a name another gateway already uses shows the "exists" warning
                    // and leaves the name unchanged.
                    boolean isNameExist = false;
                    for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                        if (BltcHomeActivity.mGatewayItems.get(i).mName.equals(name)) {
                            isNameExist = true;
                            break;
                        }
                    }
                    if (isNameExist) {
                        runOnUiThread(() -> {
                            dialogInputText.dismiss();
                            dialogMessage.setMessage(getString(R.string.gateway_setting_alert_device_name_is_exist));
                            if (!isFinishing()) {
                                dialogMessage.show();
                            }
                        });
                    } else {
                        eBEE_gateway.mName = name;
                        isChange[0] = true;
                        // UI on screen update name
                        runOnUiThread(() -> {
                            dialogInputText.dismiss();
                            deviceName.setText(name);
                        });
                    }
                } else {
                    isChange[0] = false;
                    runOnUiThread(() -> {
                        dialogInputText.dismiss();
                        dialogMessage.setMessage(getString(R.string.gateway_setting_alert_gateway_name_empty));
                        if (!isFinishing()) {
                            dialogMessage.show();
                        }
                    });
                }
            }
        } else if (title.equals(getString(R.string.gateway_setting_device_password).replace(":", ""))) {
            final String pwd = dialogInputText.getInputText();
            if (!pwd.equals(eBEE_gateway.mPassword)) {
                if (!pwd.equals("")) {
                    // A new stored password takes effect through a reconnect: the P2P link and
                    // socket are dropped, P2P reconnects 500 ms later, and pwdChange lets
                    // ebee_open_port or ebee_p2p_pwd_error set the password state from the result.
                    // Only the stored value changes here; the gateway's own password changes
                    // through startChangePassword.
                    eBEE_gateway.mPassword = pwd;
                    isChange[1] = true;
                    pwdChange = true;
                    // disconnect apps
                    eBEEApplication.connectP2P.set_gateway_disconnect(eBEE_position);
                    if (eBEE_gateway.socketConnect != null) eBEE_gateway.socketConnect.close();
                    // handler connect p2p
                    handler.postDelayed(() -> eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID), 500);
                    runOnUiThread(() -> {
                        dialogInputText.dismiss();
                        password.setText(pwd);
                        if (!isFinishing()) {
                            busyDialog.show();
                        }
                    });
                } else {
                    isChange[1] = false;
                    runOnUiThread(() -> {
                        dialogInputText.dismiss();
                        dialogMessage.setMessage(getString(R.string.gateway_setting_alert_gateway_password_empty));
                        if (!isFinishing()) {
                            dialogMessage.show();
                        }
                    });
                }
            }
        }
        // The same OR of the change flags as in onEditorAction, but here the save runs at once,
        // before the reconnect has confirmed a new password.
        boolean change = false;
        for (int i = 0; i < isChange.length; i++) {
            change = i == 0 ? isChange[i] : change || isChange[i];
        }
        if (change) {
            // Here the map is updated before the list, the reverse of onEditorAction; each is
            // written only when the map exists or the list is not empty.
            if (BltcHomeActivity.mGatewayMap != null) BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
            if (BltcHomeActivity.mGatewayItems.size() > 0) BltcHomeActivity.mGatewayItems.set(position, eBEE_gateway);

            dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
            final boolean update = eBEEDB.update(dbItem);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "update: " + update);
        }
    }

    /**
     * Returns null after the last instance is destroyed, unless a newer one has been created
     * since.
     */
    public static Activity getGatewaySettingActivity() {
        return _Activity;
    }

    private void activityFinish() {
        finish();
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed, so it has no effect of its own here.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The screen finishes, and the key is still passed on to the superclass.
                activityFinish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
