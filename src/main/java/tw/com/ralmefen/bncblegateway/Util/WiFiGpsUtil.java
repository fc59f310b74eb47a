/*
 * Reports whether location is on and shows a confirm dialog that sends the user to a system
 * settings screen. Each public show method picks a message string and a Settings action and passes
 * them to showSettingMessage, which builds the dialog on the UI thread. The three Wi-Fi variants
 * share one message and the Wi-Fi settings screen, and showWiFiConnectMessage never finishes the
 * activity on cancel.
 */
package tw.com.ralmefen.bncblegateway.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogConfirm;

/**
 * Checks location and asks the user to turn on location or Wi-Fi. Confirm opens the system
 * setting with request code 222222, which the callers' onActivityResult handles; with
 * finishOnCancel, cancel closes the activity.
 */
public class WiFiGpsUtil {

    public static final int REQUEST_CODE_SETTING = 222222;

    /**
     * Location counts as on when either the GPS or the network provider is enabled; with no
     * LocationManager it reports false.
     */
    public static boolean isOpenGps(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * context supplies the message and button strings, while activity hosts the dialog and
     * receives the settings screen's result.
     */
    public static void showGpsOpenMessage(Context context, Activity activity, boolean finishOnCancel) {
        showSettingMessage(context, activity, context.getString(R.string.ebee_alert_open_gps),
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, finishOnCancel);
    }

    public static void showWiFiOpenMessage(Context context, Activity activity, boolean finishOnCancel) {
        showSettingMessage(context, activity, context.getString(R.string.gateway_add_instruction_step_2),
                Settings.ACTION_WIFI_SETTINGS, finishOnCancel);
    }

    public static void showWiFiDirectOpenMessage(Context context, Activity activity, boolean finishOnCancel) {
        showSettingMessage(context, activity, context.getString(R.string.gateway_add_instruction_step_2),
                Settings.ACTION_WIFI_SETTINGS, finishOnCancel);
    }

    public static void showWiFiConnectMessage(Context context, Activity activity) {
        showSettingMessage(context, activity, context.getString(R.string.gateway_add_instruction_step_2),
                Settings.ACTION_WIFI_SETTINGS, false);
    }

    /**
     * Returns without a dialog when the activity is already finishing, and checks again on the UI
     * thread before showing, since finishing may begin after the post.
     */
    private static void showSettingMessage(Context context, Activity activity, String message, String action, boolean finishOnCancel) {
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            BltcDialogConfirm dialog = new BltcDialogConfirm(activity);
            dialog.setTitle("");
            dialog.setMessage(message);
            dialog.setButtonName(context.getString(R.string.button_confirm), context.getString(R.string.button_cancel));
            dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View view) {
                    // Each confirm launches the settings screen with an intent that carries only
                    // the action.
                    activity.startActivityForResult(new Intent(action), REQUEST_CODE_SETTING);
                }

                @Override
                public void onNegativeButtonClick(View view) {
                    // With finishOnCancel false, cancel runs nothing here.
                    if (finishOnCancel) {
                        activity.finish();
                    }
                }
            });
            if (!activity.isFinishing()) {
                dialog.show();
            }
        });
    }
}
