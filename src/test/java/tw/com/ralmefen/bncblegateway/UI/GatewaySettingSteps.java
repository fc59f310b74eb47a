package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** Steps the gateway-settings and add-gateway tests share: a known gateway on Home, its row, dialogs. */
final class GatewaySettingSteps {
    private GatewaySettingSteps() {
    }

    /** Home with a stand-in gateway stored and connected (its socket open). */
    static Activity homeWith(String did) {
        AppStart.seedGateway(did);
        Activity home = AppStart.toHome(false);
        AppStart.waitUntil(30000, () -> gateway() != null && gateway().mSocket && gateway().mWifi == 1);
        return home;
    }

    static GatewayItem gateway() {
        return BltcHomeActivity.mGatewayItems == null || BltcHomeActivity.mGatewayItems.isEmpty()
                ? null : BltcHomeActivity.mGatewayItems.get(0);
    }

    /** Clicks a view of the first gateway row on Home and returns the screen it opens. */
    static Activity clickRow(Activity home, int viewId) {
        ListView list = home.findViewById(R.id.gateway_listview);
        list.getChildAt(0).findViewById(viewId).performClick();
        return AppStart.next(home);
    }

    /** Home, then the gateway's settings from its row. */
    static BltcGatewaySettingActivity settings(String did) {
        return (BltcGatewaySettingActivity) clickRow(homeWith(did), R.id.image_setting);
    }

    /** Taps a row of a list on a screen (the row's own listener where the adapter sets one). */
    static void clickItem(Activity activity, int listId, int row) {
        ListView list = activity.findViewById(listId);
        list.layout(0, 0, 1080, 1920);
        android.view.View v = list.getChildAt(row);
        if (v.hasOnClickListeners()) v.performClick();
        else list.performItemClick(v, row, row);
        AppStart.idle(300);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        Dialog d = dialog();
        TextView message = d != null && d.isShowing() ? (TextView) d.findViewById(R.id.dialog_bltc_message) : null;
        return message != null ? message.getText().toString() : null;
    }

    static void typeInDialog(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    /** Waits for "HomeNet" in a screen's list of the networks a gateway sees and taps it: the password dialog. */
    static Dialog pickHomeNet(Activity screen) {
        AppStart.waitUntil(5000, () -> AppStart.screenText(screen).contains("HomeNet"));
        clickItem(screen, R.id.list_wifi, 0);
        return dialog();
    }

    /** Types the password and its confirmation (the dialog's two fields, top to bottom) and confirms. */
    static void confirmWifiPassword(Dialog dialog, String password, String confirm) {
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        fields.get(0).setText(password);
        fields.get(1).setText(confirm);
        clickInDialog(dialog, dialog.getContext().getString(R.string.button_confirm));
    }

    /** Clicks the button of a dialog that carries the given text. */
    static void clickInDialog(Dialog dialog, String text) {
        java.util.List<android.widget.Button> buttons = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), android.widget.Button.class, buttons);
        for (android.widget.Button b : buttons) {
            if (b.getText().toString().equals(text)) {
                b.performClick();
                AppStart.idle(300);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static <T> void collect(android.view.View v, Class<T> type, java.util.List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), type, out);
        }
    }

    static void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        AppStart.idle(300);
    }
}
