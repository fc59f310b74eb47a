package tw.com.ralmefen.bncblegateway.UI;

import android.view.View;

import tw.com.ralmefen.bncblegateway.R;

/**
 * Work-mode screen of the adapters (types 29, 30, 32, 34 and 35): brightness only (wMode 1) or
 * brightness and colour temperature (wMode 2); adapters have no four-channel mode. The gateway's
 * built-in adapter (mesh id 255) restarts the gateway after the change.
 */
public class BltcAdapterSettingActivity extends BltcTriacSettingActivity {

    private boolean isReset;

    @Override
    protected void onResume() {
        super.onResume();

        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            runOnUiThread(() -> {
                title.setText(getString(R.string.light_triac_change_work_mode));
                fourMode.setVisibility(View.INVISIBLE);
            });
        }
    }

    @Override
    protected void ebee_notifyChange(String name, boolean response) {
        if (meshId == 255 && name.equals(eBEE_gateway.mDID) && isSetWMode) {
            startResetGateway();
        } else {
            super.ebee_notifyChange(name, response);
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String name, int triggerMeshId) {
        if (meshId == 255 && name.equals(eBEE_gateway.mDID) && isSetWMode) {
            startResetGateway();
        } else {
            super.ebee_notifyTriggerListen(name, triggerMeshId);
        }
    }

    /**
     * Once the gateway has taken the new mode of its own adapter it is rebooted; resetGateway
     * returns to the home screen afterwards. Runs once, whichever reply comes first.
     */
    private void startResetGateway() {
        if (!isReset) {
            isReset = true;
            runOnUiThread(() -> changeDialog.dismiss());
            resetGateway();
        }
    }
}
