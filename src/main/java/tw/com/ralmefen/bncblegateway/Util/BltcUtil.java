/*
 * Shared static helpers: resource strings looked up without a caller context, hex text turned into
 * bytes, and confirm dialogs warning that a light or a group member is offline. Both warning
 * methods build their message and hand it to showWarning. showWarning posts a BltcDialogConfirm to
 * the UI thread and maps its two buttons to the caller's runnables.
 */
package tw.com.ralmefen.bncblegateway.Util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogConfirm;
import tw.com.ralmefen.bncblegateway.eBEEApplication;

/**
 * Small shared helpers: string resources without a context, hex parsing and the offline target
 * warnings.
 */
public class BltcUtil {

    /**
     * Static, so the context from the most recently built BltcUtil serves every caller; holding
     * the application context keeps no activity alive.
     */
    private static Context mContext;

    public BltcUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Uses the application's resources when eBEEApplication has a context; otherwise it falls back
     * on mContext, which is only set once a BltcUtil has been constructed.
     */
    public static String getStringResource(int resId) {
        if (eBEEApplication.getAppContext() != null) {
            return eBEEApplication.getAppResources().getString(resId);
        }
        return mContext.getString(resId);
    }

    /**
     * Two hex digits a byte: "0A1b" gives {0x0A, 0x1B}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Stepping two characters at a time with i + 1 < len drops an odd trailing digit: "0A1"
        // gives {0x0A}.
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Warns that the target light is offline. Confirm runs go, cancel runs noGo (may be null).
     */
    public static void showOffLineWarning(Activity activity, String nodeName, Runnable go, Runnable noGo) {
        String message = String.format(activity.getString(R.string.light_message_target_offline), nodeName);
        showWarning(activity, message, go, noGo);
    }

    /**
     * The same warning for a group, naming the group and its offline member.
     */
    public static void showGroupMemberOffLineWarning(Activity activity, String groupName, String nodeName, Runnable go, Runnable noGo) {
        String message = groupName + "\n" + String.format(activity.getString(R.string.light_message_target_offline), nodeName);
        showWarning(activity, message, go, noGo);
    }

    /**
     * Returns at once for a finishing activity. The check is repeated inside the posted runnable
     * because the activity may start finishing before it runs, and the dialog is shown only if it
     * has not.
     */
    private static void showWarning(Activity activity, String message, Runnable go, Runnable noGo) {
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            BltcDialogConfirm objWarning = new BltcDialogConfirm(activity);
            objWarning.setTitle(activity.getString(R.string.ebee_alert_target_offline_title));
            objWarning.setMessage(message);
            objWarning.setButtonName(activity.getString(R.string.button_confirm), activity.getString(R.string.button_cancel));
            objWarning.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View view) {
                    if (go != null) {
                        go.run();
                    }
                }

                @Override
                public void onNegativeButtonClick(View view) {
                    if (noGo != null) {
                        noGo.run();
                    }
                }
            });
            if (!activity.isFinishing()) {
                objWarning.show();
            }
        });
    }
}
