/*
 * With the Bluetooth scan permission denied, tapping the add-light button brings up the app's
 * confirm dialog. Its positive button must then open the system app-details settings page for this
 * package.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** Repairing a refused permission through the app's system settings page. */
@RunWith(RobolectricTestRunner.class)
public class GuidePermissionTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void addLightWithoutNearbyDevicesPermissionOpensTheAppSettingsPage() {
        Activity main = LightSteps.toLights();
        // The permission is refused on the application's shadow, so the app's check sees it as
        // denied when the add button is tapped.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        main.findViewById(R.id.image_add_new_light).performClick();
        // Lets the main looper run for 300 ms so the dialog is showing before getLatestDialog
        // looks it up.
        AppStart.idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The intent must carry the app-details action and a package: URI that names this app's
        // own package.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }
}
