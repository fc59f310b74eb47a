/*
 * Launches the app to the home screen and checks that it stored exactly one phone-info row, with a
 * 32-character id and the token "none". It then starts the welcome screen again to check that a
 * second start stores no new row.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.Util.PhoneDataHelper;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;

/** The launcher screen asks for the permissions, stores the phone's id and goes on to Home. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Test
    public void welcomeStoresThePhoneIdAndReadsItBackOnTheNextStart() {
        Activity home = AppStart.toHome(false);
        assertTrue(home instanceof BltcHomeActivity);
        ArrayList<DBItem> rows = new EBEEDB(home).getPhoneInfo();
        assertEquals(1, rows.size());
        PhoneInfo stored = rows.get(0).getPhoneInfoJsonParse(rows.get(0));
        assertEquals(32, stored.mUUID.length());
        assertEquals("none", stored.mToken);

        // A second start must reuse the stored row: the count stays 1 and the id read into
        // PhoneDataHelper matches the first one.
        Robolectric.buildActivity(BltcWelcomeActivity.class).setup();
        assertEquals(1, new EBEEDB(home).getPhoneInfo().size());
        assertEquals(stored.mUUID, PhoneDataHelper.getInstance().mPhoneInfo.mUUID);
    }
}
