/*
 * Compares a device's firmware version with a minimum version chosen by device type and check
 * kind, and can ask the user to update. The constructor runs the comparison at once, so getNewVer
 * is valid right after construction. Only the seven-argument constructor stores the activity,
 * context, callbacks, handler and dialog that showMessage uses. The dialog's buttons post the
 * caller's runnable first, then navigation or finishing, then dismissal, so they run in that order
 * on the handler's thread.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

public class BltcFWUpdateCheck {

    private Context context;
    private Activity activity;
    private int position;
    private Handler handler;
    private BltcDialogConfirm bltcDialogConfirm;
    private Runnable confirm, cancel;
    /**
     * newVer holds the comparison result; goback decides whether cancelling finishes the activity,
     * and both constructors start it as true.
     */
    private boolean newVer, goback;
    // 檢查類型
    public static final int peripheral_api_version = 0;
    public static final int bt_new_add_version = 1;
    public static final int bt_new_remote_version = 2;

    public BltcFWUpdateCheck(GatewayItem gatewayItem, int submode) {
        goback = true;
        newVersion(gatewayItem, submode);
    }

    public BltcFWUpdateCheck(Activity activity, Context context, int position, GatewayItem gatewayItem, int submode, Runnable confirm, Runnable cancel) {
        this.context = context;
        this.activity = activity;
        this.confirm = confirm;
        this.cancel = cancel;
        this.position = position;
        goback = true;
        // A no-argument Handler binds to the calling thread's Looper, so this constructor must run
        // on a thread that has one, normally the UI thread.
        handler = new Handler();
        bltcDialogConfirm = new BltcDialogConfirm(this.context);
        newVersion(gatewayItem, submode);
    }

    private void newVersion(GatewayItem gatewayItem, int submode) {
        String mtype = gatewayItem.mType;
        String mversion = gatewayItem.mVersion;
        // An empty minimum means no check applies; this covers type "t", peripheral checks for
        // type "0", and any unlisted submode.
        String version = "";
        switch (submode) {
            case peripheral_api_version:
                switch (mtype) {
                    case "0":
                    case "t":
                        // 不須要
                        break;
                    default:
                        // 周邊AP最低API版本
                        version = eBEEApplication.getAppContext().getString(R.string.gateway_peripheral_api_version_cmlamp);
                        break;
                }
                break;
            case bt_new_add_version:
                // 藍牙內建AP最低新增版本
                switch (mtype) {
                    case "0":
                        version = eBEEApplication.getAppContext().getString(R.string.bt_new_add_version_gateway);
                        break;
                    case "t":
                        break;
                    default:
                        version = eBEEApplication.getAppContext().getString(R.string.bt_new_add_version_cmlamp);
                        break;
                }
                break;
            case bt_new_remote_version:
                // 藍牙內建AP最低控制版本
                switch (mtype) {
                    case "0":
                        version = eBEEApplication.getAppContext().getString(R.string.bt_new_remote_version_gateway);
                        break;
                    case "t":
                        break;
                    default:
                        version = eBEEApplication.getAppContext().getString(R.string.bt_new_remote_version_cmlamp);
                        break;
                }
                break;
        }

        // When no minimum applies, the firmware is treated as new enough.
        if (version.equals("")) {
            newVer = true;
        } else {
            // Dots are swapped for slashes before splitting, because split takes a regular
            // expression and a bare dot would match every character. Both strings need at least
            // three numeric parts, or parseInt or the array index throws.
            String[] s = mversion.replace(".", "/").split("/");
            String[] f = version.replace(".", "/").split("/");
            // Compares major, then minor, then patch, and an equal patch counts as new. Example:
            // device 1.2.3 against minimum 1.2.5 has equal majors and minors and 3 < 5, so newVer
            // is false; device 1.3.0 passes at the minor part.
            if (Integer.parseInt(s[0]) > Integer.parseInt(f[0])) {
                newVer = true;
            } else if (Integer.parseInt(s[0]) == Integer.parseInt(f[0])) {
                if (Integer.parseInt(s[1]) > Integer.parseInt(f[1])) {
                    newVer = true;
                } else if (Integer.parseInt(s[1]) == Integer.parseInt(f[1])) {
                    if (Integer.parseInt(s[2]) >= Integer.parseInt(f[2]))
                        newVer = true;
                    else
                        newVer = false;
                } else {
                    newVer = false;
                }
            } else {
                newVer = false;
            }
        }
    }

    public boolean getNewVer() {
        return newVer;
    }

    /**
     * Pass false before the user cancels to keep the current activity open.
     */
    public void setGoback(boolean goback) {
        this.goback = goback;
    }

    public void showMessage() {
        bltcDialogConfirm.setTitle(context.getString(R.string.ebee_warning_title));
        bltcDialogConfirm.setMessage(context.getString(R.string.ebee_alert_update_fw));
        bltcDialogConfirm.setButtonName(context.getString(R.string.button_confirm), context.getString(R.string.button_cancel));
        bltcDialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // The confirm callback is posted before the version screen is launched, so it runs
                // first; the row position is passed to that screen as the "POSITION" extra.
                if (confirm != null) handler.post(confirm);
                handler.post(() -> {
                    Intent intent = new Intent(activity, BltcGatewayVersionActivity.class);
                    intent.putExtra("POSITION", position);
                    activity.startActivity(intent);
                });
                handler.post(() -> bltcDialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                if (cancel != null) handler.post(cancel);
                // Finishing happens only while goback is true, after any cancel callback has run.
                if (goback) handler.post(() -> activity.finish());
                handler.post(() -> bltcDialogConfirm.dismiss());
            }
        });
        // Showing is posted rather than called directly, so the dialog opens in a later pass of
        // the handler's thread.
        handler.post(() -> bltcDialogConfirm.show());
    }
}
