/*
 * Lets the user choose a working mode for one mesh node and sends it through the gateway socket.
 * onCreate binds the views and hides the confirm bar, and onResume loads nodeItem for the meshId
 * passed in the intent. Tapping a mode layout writes 1, 2 or 5 into nodeItem.wMode and shows the
 * bar. Confirming sends the mode, going through a warning dialog first when meshId is 255.
 * isSetWMode stays set from the send until the first gateway notification carrying the gateway's
 * mDID, which opens the completion screen.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcTriacSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    protected TextView title;
    protected RelativeLayout singleMode, doubleMode, fourMode, triacSettingLayout, stripSettingLayout;
    protected RelativeLayout[] stripMode;
    protected BltcTwoButtonBar twoButtonBar;
    /**
     * Parallel with stripModeType: index i pairs a strip layout id with a byte code, so both
     * arrays must keep the same length and order.
     */
    protected int[] stripModeId = {R.id.layout_1ch, R.id.layout_2ch, R.id.layout_3ch, R.id.layout_4ch, R.id.layout_5ch};
    protected byte[] stripModeType = {(byte)1, (byte)2, (byte)12, (byte)5, (byte)13};

    protected Handler handler;
    protected NodeItem nodeItem;
    protected int meshId;
    protected BltcBusyMessageDialog busyDialog;
    protected BltcDialogConfirm changeDialog;

    /**
     * True from sendNodeSetWMode until the first matching notification. It blocks repeated sends
     * and lets only a pending send lead to the completion screen.
     */
    protected boolean isSetWMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_triac_setting);

        handler = new Handler();
        busyDialog = new BltcBusyMessageDialog(this);

        // Defaults to 0 when the extra is missing. The value 255 sends confirmation through the
        // warning dialog.
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        isSetWMode = false;

        title = findViewById(R.id.main_title);

        ImageView back = findViewById(R.id.image_back);
        back.setOnClickListener(this);

        singleMode = findViewById(R.id.layout_single_mode);
        singleMode.setOnClickListener(this);

        doubleMode = findViewById(R.id.layout_double_mode);
        doubleMode.setOnClickListener(this);

        fourMode = findViewById(R.id.layout_four_mode);
        fourMode.setOnClickListener(this);

        twoButtonBar = findViewById(R.id.two_button_bar_select_mode);
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                if (meshId == 255) {
                    showChange();
                } else if (!isSetWMode) {
                    isSetWMode = true;

                    eBEE_gateway.socketConnect.sendNodeSetWMode(nodeItem);
                }
            }

            @Override
            public void clickRight() {
                // Clears the highlight on all three layouts and hides the bar. nodeItem.wMode
                // keeps the last tapped value.
                runOnUiThread(() -> {
                    singleMode.setBackgroundResource(0);
                    doubleMode.setBackgroundResource(0);
                    fourMode.setBackgroundResource(0);
                });
                setTwoButtonBarVisibility(View.INVISIBLE);
            }
        });
        // Hidden until a mode layout is tapped.
        setTwoButtonBarVisibility(View.INVISIBLE);

        triacSettingLayout = findViewById(R.id.triac_setting_layout);
        stripSettingLayout = findViewById(R.id.strip_setting_layout);

        stripMode = new RelativeLayout[stripModeId.length];
        for (int i = 0; i < stripModeId.length; i++) {
            stripMode[i] = findViewById(stripModeId[i]);
            stripMode[i].setOnClickListener(this);
        }

        // onCreate already runs on the UI thread, so this runs at once: the triac options are
        // shown and the strip options are GONE.
        runOnUiThread(() -> {
            triacSettingLayout.setVisibility(View.VISIBLE);
            stripSettingLayout.setVisibility(View.GONE);
        });

        initDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // nodeItem is set only when the gateway and its socket exist. The mode taps in onClick
        // write to nodeItem, so they rely on this lookup having run.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

            // Node type 26 hides the four-channel option and uses its own title.
            if (nodeItem.typeId == 26) {
                runOnUiThread(() -> {
                    fourMode.setVisibility(View.INVISIBLE);
                    title.setText(getString(R.string.light_triac_1_10_setting_title));
                });
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String name, boolean response) {
        super.ebee_notifyChange(name, response);

        // Both notification paths act the same way. The flag is cleared before the completion
        // screen opens, so a second notification does not open it again.
        if (name.equals(eBEE_gateway.mDID) && isSetWMode) {
            isSetWMode = false;
            startTriacCompleted();
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String name, int meshId) {
        super.ebee_notifyTriggerListen(name, meshId);

        if (name.equals(eBEE_gateway.mDID) && isSetWMode) {
            isSetWMode = false;
            startTriacCompleted();
        }
    }

    private void startTriacCompleted() {
        Intent intent = new Intent(this, BltcPeripheralSettingCompletedActivity.class);
        // The completion screen receives the node's type id under "TYPE".
        intent.putExtra("TYPE", nodeItem.typeId);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.layout_single_mode:
                // The chosen layout loses its background and the other two get the dark overlay.
                // The value written to nodeItem.wMode is sent only when the user confirms.
                runOnUiThread(() -> {
                    singleMode.setBackgroundResource(0);
                    doubleMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                    fourMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                });
                setTwoButtonBarVisibility(View.VISIBLE);
                nodeItem.wMode = 1;
                break;
            case R.id.layout_double_mode:
                runOnUiThread(() -> {
                    singleMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                    doubleMode.setBackgroundResource(0);
                    fourMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                });
                setTwoButtonBarVisibility(View.VISIBLE);
                nodeItem.wMode = 2;
                break;
            case R.id.layout_four_mode:
                runOnUiThread(() -> {
                    singleMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                    doubleMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                    fourMode.setBackgroundResource(0);
                });
                setTwoButtonBarVisibility(View.VISIBLE);
                nodeItem.wMode = 5;
                break;
            default:
                break;
        }
    }

    protected void setTwoButtonBarVisibility(int visibility) {
        // Posts the change to the UI thread, so callers may run on any thread.
        runOnUiThread(() -> {
            twoButtonBar.setVisibility(visibility);
        });
    }

    private void initDialog() {
        changeDialog = new BltcDialogConfirm(this);
        changeDialog.setTitle(getString(R.string.ebee_warning_title));
        changeDialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        changeDialog.setMessage(getString(R.string.light_adapter_message_mode_change));
        changeDialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // Uses the same guard as clickLeft, so repeated confirms send once while a send is
                // pending.
                if (!isSetWMode) {
                    isSetWMode = true;

                    eBEE_gateway.socketConnect.sendNodeSetWMode(nodeItem);
                }
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> changeDialog.dismiss());
            }
        });
    }

    /**
     * Sends a reboot command to the gateway's reboot CGI and shows a busy message. It then zeroes
     * the gateway's Wi-Fi, power and P2P state, drops its node list and saves the gateway to the
     * database. After 2000 ms it dismisses the message and, if a mode send was still pending,
     * returns to the home activity.
     */
    protected void resetGateway() {
        String mURL = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/reboot.cgi";

        String data = "{\"command\":\"reboot\"}";
        // The retry count comes from an integer resource.
        eBEE_gateway.webAPIDigest.requestCommand(mURL, data, getResources().getInteger(R.integer.retry_connect));

        if (!isFinishing()) {
            runOnUiThread(() -> {
                busyDialog.setMessage(getString(R.string.gateway_setting_wifi_device_reboot));
                busyDialog.show();
            });
        }

        eBEE_gateway.mWifi = 0;
        eBEE_gateway.mPower = 0;
        eBEE_gateway.mP2PConnect = 0;
        // The list is cleared and then set to null, so any later reader of NODES must handle null.
        eBEE_gateway.socketConnect.NODES.clear();
        eBEE_gateway.socketConnect.NODES = null;
        // Saves the reset gateway state so the stored record matches it.
        DBItem dbItem = new DBItem().putGatewayItemToJSON(eBEE_gateway);
        new EBEEDB(this).update(dbItem);

        // The handler was created in onCreate on the main thread, so this delayed task already
        // runs there.
        handler.postDelayed(() -> {
            runOnUiThread(() -> busyDialog.dismiss());

            if (isSetWMode) {
                isSetWMode = false;
                goActivity(BltcHomeActivity.class);
            }
        }, 2000);
    }

    protected void showChange() {
        runOnUiThread(() -> changeDialog.show());
    }
}
