/*
 * Creates a weekly timer for light 1 through the timer list and timer setting screens, then checks
 * what reaches the gateway and what comes back. The timer is named in the dialog that opens with
 * the setting screen. Sunday is ticked for both start and stop, and the times are set by turning
 * the time picker's wheels. Saving must log two commands for node 1, with op 1 and op 0. Once the
 * setting screen finishes, the list row and the reopened edit screen must show the times the
 * gateway reports back.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import com.shawnlin.numberpicker.NumberPicker;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.UI.BltcTimerListActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcTimerSettingActivity;

@RunWith(RobolectricTestRunner.class)
public class LightTimerTest {
    @Rule public StandIn standIn = new StandIn();

    /**
     * Depth-first search that returns the view itself if it has the type, else the first match
     * among its children in child order, or null. For example, a LinearLayout holding a TextView
     * and then a CheckBox yields that CheckBox for CompoundButton.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The user turns the time picker's wheels and confirms. */
    private static void pickTime(Activity setting, int textId, int hour, int minute) {
        // Tapping the time text opens the picker dialog.
        setting.findViewById(textId).performClick();
        AppStart.idle(300);
        Dialog d = null;
        // Keeps the last showing BltcDialogTimePicker in the shown-dialog list. If none is
        // showing, d stays null and getWindow below throws.
        for (Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown instanceof tw.com.ralmefen.bncblegateway.UI.BltcDialogTimePicker && shown.isShowing()) d = shown;
        }
        ViewGroup root = (ViewGroup) d.getWindow().getDecorView();
        NumberPicker hours = first(root, NumberPicker.class);
        // Relies on the dialog's layout: the hour wheel's parent holds the minute wheel as child
        // 2. The parent's own parent holds the button row as child 2, and that row's child 1 is
        // the confirm button.
        ViewGroup pickers = (ViewGroup) hours.getParent();
        hours.setValue(hour);
        ((NumberPicker) pickers.getChildAt(2)).setValue(minute);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) pickers.getParent()).getChildAt(2);
        buttons.getChildAt(1).performClick();
        AppStart.idle(300);
    }

    /** A light's timer, with times picked on the time picker, is stored on the gateway and shown as set. */
    @Test
    public void timerWithPickedTimesReachesTheGateway() {
        MainActivity main = toLights();
        Activity page = longPress(main, 1);
        AppStart.idle(1000);
        page.findViewById(R.id.image_timer).performClick();
        Activity list = AppStart.next(page);
        assertEquals(BltcTimerListActivity.class, list.getClass());
        AppStart.idle(1000);
        list.findViewById(R.id.image_timer_add).performClick();
        Activity setting = AppStart.next(list);
        assertEquals(BltcTimerSettingActivity.class, setting.getClass());
        AppStart.idle(1000);
        // The setting screen opens with a name dialog already on screen, so the name is entered
        // before anything else.
        Dialog name = dialogWith(R.id.dialog_bltc_edit_text);
        ((EditText) name.findViewById(R.id.dialog_bltc_edit_text)).setText("Morning");
        name.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppStart.idle(300);

        // In week mode, the first check box of each day selector is ticked; the list row asserted
        // below shows it as Sun.
        setting.findViewById(R.id.radio_week).performClick();
        first(setting.findViewById(R.id.week_select_start), CompoundButton.class).performClick();
        first(setting.findViewById(R.id.week_select_stop), CompoundButton.class).performClick();
        pickTime(setting, R.id.text_time_start, 7, 30);
        pickTime(setting, R.id.text_time_stop, 8, 45);
        assertEquals("07:30", ((TextView) setting.findViewById(R.id.text_time_start)).getText().toString());
        // Marked after the name and times are set, so the waits below see only the commands sent
        // by the save button.
        long mark = logMark();
        setting.findViewById(R.id.two_button_bar_timer_setting).findViewById(R.id.button_raduis_left).performClick();
        // Two commands for node 1 are expected, the same except for op. Each is awaited
        // separately, so their order in the log is not checked.
        waitLog(mark, "'n':'Morning','is_en':0,'op':1,'nid':1,'week':1,", 5000);
        waitLog(mark, "'n':'Morning','is_en':0,'op':0,'nid':1,'week':1,", 5000);

        // the list and the edit screen show the times the gateway reports back
        AppStart.waitUntil(5000, setting::isFinishing);
        AppStart.backTo(list);
        // Polls the list's screen text until the row shows the name, the start and stop day and
        // time, in this layout.
        AppStart.waitUntil(3000, () -> AppStart.screenText(list).contains("Morning | Sun 07:30 - Sun 08:45 |"));
        ((android.widget.ListView) list.findViewById(R.id.list_timer)).performItemClick(null, 0, 0);
        Activity edit = AppStart.next(list);
        AppStart.idle(1000);
        // The stop time is read back on the edit screen, so the picked 8:45 must have survived the
        // round trip to the gateway.
        assertEquals("08:45", ((TextView) edit.findViewById(R.id.text_time_stop)).getText().toString());
    }
}
