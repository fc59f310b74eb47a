/*
 * Presses Back on Home twice. The first exit dialog is cancelled and must close; the second is
 * confirmed and must call System.exit with status 0. A temporary SecurityManager catches the exit,
 * so the test JVM keeps running and the status is recorded.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;

/** Back on Home asks whether to leave; cancel stays, confirm ends the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeExitTest {

    @Test
    public void backAsksThenConfirmEndsTheApp() {
        Activity home = AppStart.toHome(false);
        // Only an ACTION_DOWN key event is sent, and the dialog check that follows shows this
        // alone is enough to raise it.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppStart.idle(100);
        assertEquals(home.getString(R.string.ebee_reminder_exit_app), HomeSteps.dialogMessage());
        HomeSteps.clickInDialog(R.id.dialog_bltc_button_negative);
        assertNull(HomeSteps.dialog());

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppStart.idle(100);
        // The current manager is saved so that the finally block restores it whatever the click
        // throws.
        SecurityManager before = System.getSecurityManager();
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission lets every other check pass, so only exit is intercepted.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Records the status and then throws, so the exit never happens. The starting
                // value of -1 reveals the case where exit was never reached.
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            HomeSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        // A status of 0 proves that the confirm path called exit with 0.
        assertEquals(0, exitStatus[0]);
    }
}
