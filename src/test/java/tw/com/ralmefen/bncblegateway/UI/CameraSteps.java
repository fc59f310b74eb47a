package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** Steps the camera tests share: the camera lamp on Home, its live view, the stand-in's log. */
public class CameraSteps {

    static final String DID = "EBGW-000202-QWERT";

    /**
     * libvlc's native libraries can't load in the JVM (LibVLC would end the process). With
     * org.videolan.libvlc instrumented (@Config instrumentedPackages) its native calls do nothing,
     * so the app runs up to them.
     */
    @Implements(LibVLC.class)
    public static class ShadowLibVLC {
        @Implementation
        protected static void loadLibraries() {
        }
    }

    /** Home with the seeded gateway connected (its ports open and its lamp known). */
    static Activity home(String did) {
        AppStart.seedGateway(did);
        Activity home = AppStart.toHome(false);
        AppStart.waitUntil(20000, () -> AppStart.gateway(did) != null && AppStart.gateway(did).mSocket
                && AppStart.gateway(did).socketConnect != null && AppStart.gateway(did).socketConnect.NODES != null
                && AppStart.gateway(did).socketConnect.NODES.size() > 0);
        ListView list = home.findViewById(R.id.gateway_listview);
        list.layout(0, 0, 1080, 1920);
        AppStart.idle(300);
        return home;
    }

    /** The Home row's view icon: the camera's live view. */
    static BltcGatewayViewActivity liveView(String did) {
        Activity home = home(did);
        ListView list = home.findViewById(R.id.gateway_listview);
        list.getChildAt(0).findViewById(R.id.image_gateway_view).performClick();
        BltcGatewayViewActivity view = (BltcGatewayViewActivity) AppStart.next(home);
        AppStart.idle(1500);
        return view;
    }

    /** The Home row's recordings icon, then the header's date picker set to the given day. */
    static BltcGatewayRecListActivity recordingsOn(String did, int year, int month, int day) {
        Activity home = home(did);
        ListView list = home.findViewById(R.id.gateway_listview);
        list.getChildAt(0).findViewById(R.id.image_rec_list).performClick();
        BltcGatewayRecListActivity recs = (BltcGatewayRecListActivity) AppStart.next(home);
        AppStart.idle(2000);
        recListView(recs, 0).getChildAt(0).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.shawnlin.numberpicker.NumberPicker) picker.findViewById(R.id.picker_year)).setValue(year);
        ((com.shawnlin.numberpicker.NumberPicker) picker.findViewById(R.id.picker_month)).setValue(month - 1);
        ((com.shawnlin.numberpicker.NumberPicker) picker.findViewById(R.id.picker_day)).setValue(day);
        picker.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppStart.idle(3000);
        return recs;
    }

    /** Page 0 (full-time recordings) or 1 (event recordings) of the recordings screen. */
    static BltcGatewayRecListView recListView(Activity recs, int page) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        collect(recs.getWindow().getDecorView(), found);
        return (BltcGatewayRecListView) found.get(page);
    }

    private static void collect(View v, java.util.ArrayList<View> found) {
        if (v instanceof BltcGatewayRecListView) found.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    /** The rows of a recordings page, laid out as on a screen. */
    static ListView rows(BltcGatewayRecListView page) {
        ListView rows = (ListView) page.getChildAt(1);
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }
}
