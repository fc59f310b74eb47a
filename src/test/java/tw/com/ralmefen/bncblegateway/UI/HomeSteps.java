package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.RandomAccessFile;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** Steps the Home tests share: a stored gateway on Home, its row, the showing dialog, the stand-in's log. */
final class HomeSteps {
    static final String LAN = "EBGW-000101-LBNVX";

    private HomeSteps() {
    }

    /** Home with stand-in gateways stored before the start, connected (their sockets open, online). */
    static Activity homeWith(String... dids) {
        for (String did : dids) AppStart.seedGateway(did);
        Activity home = AppStart.toHome(false);
        for (String did : dids) AppStart.waitUntil(15000, () -> AppStart.gateway(did) != null && AppStart.gateway(did).mSocket && AppStart.gateway(did).mWifi == 1);
        return home;
    }

    /** A view of the first gateway row on Home. */
    static View row(Activity home, int viewId) {
        ListView list = home.findViewById(R.id.gateway_listview);
        list.layout(0, 0, 1080, 1920);
        AppStart.idle(100);
        return list.getChildAt(0).findViewById(viewId);
    }

    /** The confirm or message dialog showing last (busy dialogs have no message). */
    static Dialog dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(R.id.dialog_bltc_message) != null) return d;
        }
        return null;
    }

    static String dialogMessage() {
        Dialog d = dialog();
        return d == null ? null : ((TextView) d.findViewById(R.id.dialog_bltc_message)).getText().toString();
    }

    static void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        AppStart.idle(300);
    }
}
