package tw.com.ralmefen.bncblegateway;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

/** Steps the light jobs share: the LAN gateway's light grid, its tiles, and what the stand-in logged. */
public class LightSteps {
    public static final String DID = "EBGW-000101-LBNVX";

    /** Home with the LAN gateway connected, then its row's view icon: the light grid (MainActivity). */
    public static MainActivity toLights() {
        return toLights(DID);
    }

    /** The same for another gateway of the stand-in (its only row on Home). */
    public static MainActivity toLights(String did) {
        AppStart.seedGateway(did);
        return lightsOf(AppStart.toHome(false), did);
    }

    /** Home's view icon of its first gateway, once that gateway is connected: its light grid. */
    public static MainActivity lightsOf(Activity home, String did) {
        try {
            AppStart.waitUntil(30000, () -> AppStart.gateway(did) != null && AppStart.gateway(did).mSocket
                    && AppStart.gateway(did).socketConnect != null && AppStart.gateway(did).socketConnect.NODES != null);
        } catch (AssertionError e) {
            GatewayItem g = AppStart.gateway(did);
            throw new AssertionError("gateway not connected: " + (g == null ? "none" : "p2p " + g.mP2PConnect
                    + " socket " + g.mSocket + " wifi " + g.mWifi + " " + g.socketConnect) + "\n" + AppStart.logSince(0), e);
        }
        ListView list = home.findViewById(R.id.gateway_listview);
        list.layout(0, 0, 1080, 1920);
        AppStart.idle(300);
        list.getChildAt(0).findViewById(R.id.image_gateway_view).performClick();
        MainActivity main = (MainActivity) AppStart.next(home);
        AppStart.waitUntil(10000, () -> AppStart.gateway(did).socketConnect.NODES.size() > 1
                && ((GridView) main.findViewById(R.id.node_gridview)).getAdapter() != null);
        ((GridView) main.findViewById(R.id.node_gridview)).layout(0, 0, 1080, 1920);
        AppStart.idle(300);
        return main;
    }

    public static GatewayItem gateway() {
        return AppStart.gateway(DID);
    }

    public static NodeItem node(int meshId) {
        for (NodeItem n : gateway().socketConnect.NODES) if (n.meshId == meshId) return n;
        throw new AssertionError("no node " + meshId);
    }

    /** The grid tile of a light (tile 0 is "all"; the gateway's own light 255 has none). */
    public static View tile(MainActivity main, int meshId) {
        GridView grid = main.findViewById(R.id.node_gridview);
        grid.layout(0, 0, 1080, 4000);
        int i = gateway().socketConnect.NODES.indexOf(node(meshId)) + 1;
        return grid.getChildAt(i - grid.getFirstVisiblePosition());
    }

    /** Long-presses a light's tile, as the user does to open its setting page; returns that page. */
    public static Activity longPress(MainActivity main, int meshId) {
        tile(main, meshId).performLongClick();
        return AppStart.next(main);
    }

    /** Drags a slider to a value as a finger does: touch, move, release. */
    public static void drag(android.widget.SeekBar bar, int progress) {
        android.widget.SeekBar.OnSeekBarChangeListener l = org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        AppStart.idle(300);
        bar.setProgress(progress);
        l.onProgressChanged(bar, progress, true);
        AppStart.idle(300);
        l.onStopTrackingTouch(bar);
        AppStart.idle(300);
    }

    /** The first command holding the text that the stand-in answered since the mark, without its answer. */
    public static String firstSent(long mark, String text) {
        for (String line : AppStart.commandsSince(mark).split("\n")) {
            if (line.contains(text)) return line.substring(0, line.indexOf(" -> "));
        }
        return "";
    }

    /** The dialog on screen that holds the given view. */
    public static android.app.Dialog dialogWith(int viewId) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) return shown.get(i);
        }
        throw new AssertionError("no dialog on screen with that view");
    }

    /** Taps the row of a menu list whose title is the given text. */
    public static void clickRow(Activity activity, int listId, String title) {
        android.widget.ListView list = activity.findViewById(listId);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof tw.com.ralmefen.bncblegateway.model.BltcMenuList
                    && title.equals(((tw.com.ralmefen.bncblegateway.model.BltcMenuList) item).mTitle)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
                AppStart.idle(300);
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + AppStart.screenText(activity));
    }

    /** A light's page (long press), then its edit icon: the light's edit menu. */
    public static Activity openEdit(MainActivity main, int meshId) {
        Activity page = longPress(main, meshId);
        AppStart.idle(1000);
        page.findViewById(R.id.image_edit).performClick();
        Activity edit = AppStart.next(page);
        AppStart.idle(1000);
        return edit;
    }

    /** Types a text into the input dialog on screen and confirms it. */
    public static void inputText(String text) {
        android.app.Dialog d = dialogWith(R.id.dialog_bltc_edit_text);
        ((android.widget.EditText) d.findViewById(R.id.dialog_bltc_edit_text)).setText(text);
        d.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppStart.idle(500);
    }

    /** Presses the positive button of the confirm or message dialog on screen. */
    public static void confirmDialog() {
        dialogWith(R.id.dialog_bltc_message).findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppStart.idle(500);
    }
}
