/*
 * Provides the screen that creates or edits one timer for a single light or a group, reached
 * through the gateway socket. The lifecycle methods load the target, its scenes and, when a timer
 * id is passed, the stored timer. These values go into two Calendars and into the date or week
 * widgets, and the picker dialogs then edit those Calendars in place. On confirm,
 * updateScheduleSet rebuilds a BltcNodeTimer from the widgets. Schedules with equal times, a past
 * time or an empty week are rejected with dialogs; any other schedule is sent as a light or group
 * alarm while a busy dialog shows. The screen closes when the gateway reports command 1 through
 * ebee_notifyChange.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcGroups;
import tw.com.ralmefen.bncblegateway.model.BltcNodeTimer;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Two switch methods handle all input: check changes from the date/week radios and the enable box,
 * and clicks from back, rename and the four date and two time labels.
 */
public class BltcTimerSettingActivity extends Bltc_eBEEActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Snapshot of eBEEApplication.isBackstage taken in onStart; onResume skips all loading while
     * it is true.
     */
    private boolean backstage;
    /**
     * Busy dialog counter; busyShow and busyDismiss keep it at zero or one, so one send shows the
     * dialog once.
     */
    private int busyCnt;

    private BltcTimerSceneFunctionBar timerSceneFunctionBar;
    private TextView textMonthStart, textDayStart, textMonthStop, textDayStop;
    private TextView textTimeStart, textTimeStop;
    private TextView textTimerName;
    /**
     * Working start and stop moments. The pickers and applyEditingTimer change them, and
     * updateScheduleSet reads them to fill the timer's Unix seconds and time strings.
     */
    private Calendar calendarStart, calendarStop;
    private LinearLayout layoutDateStart, layoutDateStop;
    private RadioButton radioDate, radioWeek;
    private CheckBox checkEnable;
    private BltcTwoButtonBar twoButtonBar;

    private BltcBusyDialog busyDialog;
    private BltcDialogInputText dialogInputText;
    private BltcDialogMessage dialogMessage, earlierDialogMessage, timerdialogMessage;

    private WeekSelectCircleIncludeLayout weekSelectStart = new WeekSelectCircleIncludeLayout(),
                                          weekSelectStop = new WeekSelectCircleIncludeLayout();
;
    private BltcNodeTimer mEditingTimer = null;
    /**
     * Scenes owned by the target, kept in the same order as the names handed to the scene bar, so
     * a bar position can index this list directly.
     */
    private ArrayList<BltcScene> scenes;
    /**
     * Target address from the intent. From 1000 up it is looked up as a group, otherwise as a light.
     */
    private int mTargetAddress, mTimerId;
    /**
     * True only after resume found the requested timer on the target; it makes confirm update the
     * timer instead of adding one.
     */
    private boolean isEditTimer = false;
    /**
     * Set by updateScheduleSet when week mode has no day chosen in the start or stop selector;
     * while true nothing is sent.
     */
    private boolean timerIllegal;
    /**
     * Next timer slot, taken from the target's current timer count; stays -1 until an add is
     * prepared.
     */
    private int freeTimerId = -1;
    /**
     * Only one of these two is loaded in resume, chosen by whether the address is at least 1000.
     */
    private NodeItem nodeItem;
    private GroupItem groupItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_timer_setting);

        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        timerIllegal = false;
        backstage = false;
        busyCnt = 0;

        ((ImageView) findViewById(R.id.image_timer_setting_back)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.image_timer_name_edit)).setOnClickListener(this);

        radioDate = findViewById(R.id.radio_date);
        radioDate.setOnCheckedChangeListener(this);
        radioWeek = findViewById(R.id.radio_week);
        radioWeek.setOnCheckedChangeListener(this);

        checkEnable = findViewById(R.id.check_enable);
        checkEnable.setOnCheckedChangeListener(this);

        textTimerName = findViewById(R.id.text_setting_timer_name);

        textMonthStart = findViewById(R.id.text_start_month);
        textMonthStart.setOnClickListener(this);
        textDayStart = findViewById(R.id.text_start_day);
        textDayStart.setOnClickListener(this);
        textMonthStop = findViewById(R.id.text_stop_month);
        textMonthStop.setOnClickListener(this);
        textDayStop = findViewById(R.id.text_stop_day);
        textDayStop.setOnClickListener(this);

        textTimeStart = findViewById(R.id.text_time_start);
        textTimeStart.setOnClickListener(this);
        textTimeStop = findViewById(R.id.text_time_stop);
        textTimeStop.setOnClickListener(this);

        calendarStart = Calendar.getInstance();

        calendarStop = Calendar.getInstance();
        // Stop starts five minutes after start, e.g. start 10:00 gives stop 10:05, so a fresh form
        // does not fail the equal-time check.
        calendarStop.add(Calendar.MINUTE, 5);
        layoutDateStart = findViewById(R.id.layout_date_start);
        layoutDateStop = findViewById(R.id.layout_date_stop);
        weekSelectStart.initView(findViewById(R.id.week_select_start));
        weekSelectStop.initView(findViewById(R.id.week_select_stop));

        twoButtonBar = findViewById(R.id.two_button_bar_timer_setting);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        timerSceneFunctionBar = findViewById(R.id.timer_setting_scene_bar);
        // Picking a scene only marks its name in the bar; updateScheduleSet later reads the bar's
        // selected position.
        timerSceneFunctionBar.setOnSceneClickListener(sceneName ->
            runOnUiThread(() ->
                timerSceneFunctionBar.setSelectedName(sceneName)
            )
        );

        // Three message dialogs are kept apart so that the warning, the earlier-time message and
        // the empty-week message each keep their own text and listener.
        busyDialog = new BltcBusyDialog(this);
        dialogInputText = new BltcDialogInputText(this);
        dialogMessage = new BltcDialogMessage(this);
        earlierDialogMessage = new BltcDialogMessage(this);
        timerdialogMessage = new BltcDialogMessage(this);
        // Fills the date and time labels from the default calendars and shows the date or week
        // widgets to match the radio state.
        runOnUiThread(() -> {
            setTextDateStart();
            setTextDateStop();
            setTextTimeStart();
            setTextTimeStop();
            updateDateOrWeekWidget();
        });
    }

    @Override
    protected void onStart(){
        super.onStart();

        // The target address is read here, so every start reads it again before onResume calls
        // resume.
        backstage = eBEEApplication.isBackstage;
        mTargetAddress = getIntent().getIntExtra("meshAddress", 0);

        // In the background the screen closes at once, and because backstage is true onResume
        // loads nothing.
        if (eBEEApplication.isBackstage) {
            finish();
        }

    }
    @Override
    protected void ebee_notifyChange(String did, int command, String result) {
        // Only command 1 from the gateway this screen is bound to ends a send; it clears the busy
        // dialog and closes the screen.
        if (did.equals(eBEE_gateway.mDID) && command == 1) {
            busyDismiss();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!backstage) {
            // Loading needs the gateway socket; without a connection the form keeps its defaults
            // and no target is loaded.
            if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
                resume();
            }
        }
    }

    private void resume() {

        // A TIMER_ID of 0, which is also the default when the extra is missing, means create a new
        // timer.
        mTimerId = getIntent().getIntExtra("TIMER_ID", 0);
        scenes = new ArrayList<>();

        // Addresses from 1000 up are groups, the rest are single lights
        if (mTargetAddress >= 1000) {
            groupItem = eBEE_gateway.socketConnect.getGroupItem(mTargetAddress);
        } else {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(mTargetAddress);
        }

        // Replaces the empty list made above with the target's own scenes; the loop below builds
        // the names in the same order.
        scenes = SceneController.getInstance().getScenesByOwnerId(mTargetAddress);

        ArrayList<String> sceneNames = new ArrayList<>();
        for (int i = 0; i < scenes.size(); i++) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "timer get scene: " + scenes.get(i).toString());
            sceneNames.add(scenes.get(i).name);
        }

        timerSceneFunctionBar.setSceneNames(sceneNames);

        // Editing falls back to adding when the id is not found on the target, so a stale id still
        // opens a usable form.
        if (mTimerId == 0) {
            prepareAddNewTimer();
        } else {

            if (mTargetAddress >= 1000) {
                mEditingTimer = groupItem.getTimerById(mTimerId);
                if (mEditingTimer == null) {
                    prepareAddNewTimer();
                } else {
                    applyEditingTimer();
                    isEditTimer = true;
                }
            } else {
                mEditingTimer = nodeItem.getTimerById(mTimerId);
                if (mEditingTimer == null) {
                    prepareAddNewTimer();
                } else {
                    applyEditingTimer();
                    isEditTimer = true;
                }
            }
        }
    }

    /**
     * Positive addresses go to prepareAddNewTimerForTarget. Otherwise the inner test uses the
     * node's timer list: with two timers the slot is 2 and the default name also ends in 2,
     * whereas the target path adds one. Both paths open the name dialog with needFinish true, so
     * cancelling it closes the screen.
     */
    private void prepareAddNewTimer() {
        if (mTargetAddress > 0) {
            prepareAddNewTimerForTarget();
        } else {
            if (mTargetAddress > 1000) {
                if (groupItem.nodeTimer.size() == 4) {
                    showTimerFullDialog();
                    return;
                }
                freeTimerId = groupItem.nodeTimer.size();
            } else {

                if (nodeItem.nodeTimer.size() == 4) {
                    showTimerFullDialog();
                    return;
                }
                freeTimerId = nodeItem.nodeTimer.size();
            }

            isEditTimer = false;
            String defaultTimerName = getString(R.string.timer_default_timer_name) + freeTimerId;
            runOnUiThread(() -> textTimerName.setText(defaultTimerName));
            inputTimerName(defaultTimerName, true);
        }
    }

    /**
     * Reports that the limit is reached, 4 for positive addresses and 8 otherwise, and leaves the
     * screen when its button is pressed.
     */
    private void showTimerFullDialog() {

        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.timer_full_title));

        if (mTargetAddress > 0) {
            dialogMessage.setMessage(String.format(getString(R.string.timer_full_message), 4));
        } else {
            dialogMessage.setMessage(String.format(getString(R.string.timer_full_message), 8));
        }
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(view -> onBackPressed());

        if (!isFinishing()) {
            runOnUiThread(dialogMessage::show);
        }
    }

    /**
     * Slots fill from 0, so the current count is the next free id, and a count of 4 means full.
     * The name shown is the id plus one: three existing timers give id 3 and a default name ending
     * in 4.
     */
    private void prepareAddNewTimerForTarget() {
        if (mTargetAddress >= 1000) {
            freeTimerId = groupItem.nodeTimer.size();
        } else {
            freeTimerId = nodeItem.nodeTimer.size();
        }

        if (freeTimerId == 4) {
            showTimerFullDialog();
            return;
        }

        String defaultTimerName = getString(R.string.timer_default_timer_name)+(freeTimerId + 1);
        runOnUiThread(() -> textTimerName.setText(defaultTimerName));
        inputTimerName(defaultTimerName, true);
    }

    /**
     * needFinish is true when the name is asked for before a new timer is set up, so cancelling
     * abandons the screen; the rename icon passes false and cancelling then only closes the
     * dialog.
     */
    private void inputTimerName(String defaultTimerName, boolean needFinish) {

        dialogInputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogInputText.setTitle(getString(R.string.timer_name_input_title));
        dialogInputText.setInputText(defaultTimerName);
        dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // This fresh timer is created only to run its name check.
                BltcNodeTimer timer = new BltcNodeTimer();
                String timerName = dialogInputText.getInputText();
                if (timer.isTimerNameLegal(timerName)) {
                    // Duplicates are searched only among the timers of this screen's target, a
                    // light below 1000 or a group otherwise.
                    if (mTargetAddress < 1000) {
                        if (nodeItem.isTimerNameDuplicateInTarget(timerName)) {
                            showWarnningDialog(getString(R.string.timer_name_duplicate_title), getString(R.string.timer_name_duplicate_message));
                            return;
                        }
                    } else {
                        if (groupItem.isTimerNameDuplicateInTarget(timerName)) {
                            showWarnningDialog(getString(R.string.timer_name_duplicate_title), getString(R.string.timer_name_duplicate_message));
                            return;
                        }
                    }
                    // The dialog is dismissed only for a legal, unique name; on failure it stays
                    // open under the warning. Success also makes the confirm/cancel bar visible.
                    runOnUiThread(() -> {
                        textTimerName.setText(timerName);
                        dialogInputText.dismiss();
                        twoButtonBar.setVisibility(View.VISIBLE);
                    });
                } else {
                    showWarnningDialog(getString(R.string.timer_name_illegal_title), getString(R.string.timer_name_illegal_message));
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> {
                    dialogInputText.dismiss();
                });

                if (needFinish) {
                    finish();
                }
            }
        });

        if (!isFinishing()) {
            runOnUiThread(() -> dialogInputText.show());
        }
    }

    /**
     * Fills the form from the stored timer. It fetches the timer again through the timer's own
     * mesh id, using a group lookup from 1000 up, then restores the scene, mode, enable state,
     * week days and month, day, hour and minute. A missing timer leaves the form unchanged.
     */
    private void applyEditingTimer() {

        BltcNodeTimer timer = null;
        if (mEditingTimer.mMeshId < 1000) {
            timer = nodeItem.getTimerById(mTimerId);
        } else {
            GroupItem groupItem = eBEE_gateway.socketConnect.getGroupItem(mEditingTimer.mMeshId);
            timer = groupItem.getTimerById(mTimerId);
        }
        if (timer == null) {
            return;
        }

        runOnUiThread(() -> textTimerName.setText(mEditingTimer.mTimerName));

        // Start operation 2 marks a scene timer; the scene is matched by id among this target's
        // scenes, and nothing is selected when no id matches.
        if (timer.mStartOp == 2) {

            for (int i = 0; i < scenes.size(); i++) {
                if (scenes.get(i).sceneId == timer.mSceId) {
                    String sceneName = scenes.get(i).name;
                    runOnUiThread(() ->
                        timerSceneFunctionBar.setSelectedName(sceneName)
                    );
                    break;
                }
            }
        }

        // Checking a radio fires onCheckedChanged, which unchecks the other radio and swaps the
        // visible widgets.
        if (timer.isWeekMode()) {
            radioWeek.setChecked(true);
        } else {
            radioDate.setChecked(true);
        }

        // This also fires onCheckedChanged, which enables or greys out the schedule controls.
        checkEnable.setChecked(timer.mEnable);

        if (timer.isWeekMode()) {
            weekSelectStart.setSelected(timer.weekSelectStart());
            weekSelectStop.setSelected(timer.weekSelectEnd());
        }

        // getStartTime() gives month, day, hour and minute strings in that order. The month is
        // one-based, so "3" becomes Calendar index 2 (March); seconds are always 0. A part that is
        // not a number throws NumberFormatException.
        int startMonth = Integer.parseInt(timer.getStartTime()[0]) - 1;
        int startDay = Integer.parseInt(timer.getStartTime()[1]);
        int startHour = Integer.parseInt(timer.getStartTime()[2]);
        int startMinute = Integer.parseInt(timer.getStartTime()[3]);
        int startSecond = Integer.parseInt("0");

        int endMonth = Integer.parseInt(timer.getEndTime()[0]) - 1;
        int endDay = Integer.parseInt(timer.getEndTime()[1]);
        int endHour = Integer.parseInt(timer.getEndTime()[2]);
        int endMinute = Integer.parseInt(timer.getEndTime()[3]);
        int endSecond = Integer.parseInt("0");

        // The year is not set, so the restored date falls in the year the calendars were created
        // in.
        runOnUiThread(() -> {
            calendarStart.set(Calendar.MONTH, startMonth);
            calendarStart.set(Calendar.DATE, startDay);
            calendarStart.set(Calendar.HOUR_OF_DAY, startHour);
            calendarStart.set(Calendar.MINUTE, startMinute);
            calendarStart.set(Calendar.SECOND, startSecond);
            calendarStop.set(Calendar.MONTH, endMonth);
            calendarStop.set(Calendar.DATE, endDay);
            calendarStop.set(Calendar.HOUR_OF_DAY, endHour);
            calendarStop.set(Calendar.MINUTE, endMinute);
            calendarStop.set(Calendar.SECOND, endSecond);
            setTextDateStart();
            setTextDateStop();
            setTextTimeStart();
            setTextTimeStop();
        });
    }

    /**
     * Reuses the shared dialogMessage, so each call overwrites the previous title and message and
     * installs a listener that does nothing.
     */
    private void showWarnningDialog(String title, String message) {

        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
        });
        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The two radios are kept exclusive here. Checking one unchecks the other, which calls
        // this method again for that radio with isChecked false, so it only refreshes the widgets.
        switch (buttonView.getId()) {
            case R.id.radio_date:
                if (isChecked) {
                    radioWeek.setChecked(false);
                }
                updateDateOrWeekWidget();
                break;
            case R.id.radio_week:
                if (isChecked) {
                    radioDate.setChecked(false);
                }
                updateDateOrWeekWidget();
                break;
            case R.id.check_enable:
                setTimerEnable(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Enables or greys out every schedule control and refreshes the radios. The two time labels
     * also switch between the bright colour and black.
     */
    private void setTimerEnable(boolean enable) {
        runOnUiThread(() -> {
            radioDate.setEnabled(enable);
            radioWeek.setEnabled(enable);
            textMonthStart.setEnabled(enable);
            textDayStart.setEnabled(enable);
            textMonthStop.setEnabled(enable);
            textDayStop.setEnabled(enable);
            weekSelectStart.setEnabled(enable);
            weekSelectStop.setEnabled(enable);
            textTimeStart.setEnabled(enable);
            textTimeStop.setEnabled(enable);
            updateDateOrWeekWidget();

            if (enable) {
                textTimeStart.setTextColor(getResources().getColor(R.color.bltc_text_bright));
                textTimeStop.setTextColor(getResources().getColor(R.color.bltc_text_bright));

            } else {
                textTimeStart.setTextColor(getResources().getColor(R.color.black));
                textTimeStop.setTextColor(getResources().getColor(R.color.black));
            }
        });
    }

    private boolean isDateMode() {
        return radioDate.isChecked();
    }

    private boolean isTimerEnable() {
        return checkEnable.isChecked();
    }

    /**
     * Date mode shows the month/day rows and hides the weekday circles; week mode does the
     * reverse. Only the checked radio gets the bright colour, and only while the enable box is
     * checked.
     */
    private void updateDateOrWeekWidget() {
        if (isDateMode()) {
            layoutDateStart.setVisibility(View.VISIBLE);
            layoutDateStop.setVisibility(View.VISIBLE);
            weekSelectStart.setVisibility(View.GONE);
            weekSelectStop.setVisibility(View.GONE);

            if (isTimerEnable()) {
                radioDate.setTextColor(getResources().getColor(R.color.bltc_text_bright));
            } else {
                radioDate.setTextColor(getResources().getColor(R.color.black));
            }

            radioWeek.setTextColor(getResources().getColor(R.color.black));
        } else {
            layoutDateStart.setVisibility(View.GONE);
            layoutDateStop.setVisibility(View.GONE);
            weekSelectStart.setVisibility(View.VISIBLE);
            weekSelectStop.setVisibility(View.VISIBLE);
            radioDate.setTextColor(getResources().getColor(R.color.black));

            if (isTimerEnable()) {
                radioWeek.setTextColor(getResources().getColor(R.color.bltc_text_bright));
            } else {
                radioWeek.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The month and day labels of one end share a single date dialog.
        switch (v.getId()) {
            case R.id.image_timer_name_edit:
                inputTimerName(textTimerName.getText().toString(), false);
                break;
            case R.id.image_timer_setting_back:
                onBackPressed();
                break;
            case R.id.text_start_day:
            case R.id.text_start_month:
                setStartDate();
                break;
            case R.id.text_stop_day:
            case R.id.text_stop_month:
                setStopDate();
                break;
            case R.id.text_time_start:
                setStartTime();
                break;
            case R.id.text_time_stop:
                setStopTime();
                break;
            default:
                break;
        }
    }

    /**
     * Joins "yyyy ", the month abbreviation picked by Calendar.MONTH and " dd". For example, month
     * index 0 picks the array's first entry.
     */
    private String getDateString(Calendar calendar) {
        Locale locale = getResources().getConfiguration().locale;
        String[] months = getResources().getStringArray(R.array.array_month_simple);
        SimpleDateFormat formatYear = new SimpleDateFormat("yyyy ");
        SimpleDateFormat formatDay = new SimpleDateFormat(" dd");
        return formatYear.format(calendar.getTime()) + months[calendar.get(Calendar.MONTH)] + formatDay.format(calendar.getTime());
    }

    private void setTextDateStart() {
        textMonthStart.setText(getMonthString(this, calendarStart));
        textDayStart.setText(getDayString(this, calendarStart));
    }

    private void setTextDateStop() {
        textMonthStop.setText(getMonthString(this, calendarStop));
        textDayStop.setText(getDayString(this, calendarStop));
    }

    private void setTextTimeStart() {
        // 24-hour hour and minute with leading zeros, e.g. 14:05; seconds are not shown.
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
        textTimeStart.setText(formatTime.format(calendarStart.getTime()));
    }

    private void setTextTimeStop() {
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
        textTimeStop.setText(formatTime.format(calendarStop.getTime()));
    }

    private void setStartDate() {

        // Writes the picked date into calendarStart, keeps hour and minute, zeroes seconds and
        // refreshes only the date labels.
        BltcDialogDatePicker.OnDateSetListener dateSetListener = (view, year, month, day) -> {
            calendarStart.set(Calendar.YEAR, year);
            calendarStart.set(Calendar.MONTH, month);
            calendarStart.set(Calendar.DATE, day);
            calendarStart.set(Calendar.SECOND, 0);
            setTextDateStart();
        };

        BltcDialogDatePicker dialogDatePicker = new BltcDialogDatePicker(this, dateSetListener,
                calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DATE));
        dialogDatePicker.setTitle(getString(R.string.timer_set_start_date_title));
        // The year column is hidden, so only month and day are offered.
        dialogDatePicker.setYearVisibilty(View.GONE);

        if (!isFinishing()) {
            runOnUiThread(dialogDatePicker::show);
        }
    }

    /**
     * Indexes the month array by Calendar.MONTH, which runs 0 to 11, so the array needs twelve
     * entries.
     */
    public String getMonthString(Context context, Calendar calendar) {
        return "" + context.getResources().getStringArray(R.array.array_month_simple)[(calendar.get(Calendar.MONTH))];
    }

    /**
     * A space, the two-digit day and the resource suffix; the 5th gives " 05" followed by the
     * suffix.
     */
    public String getDayString(Context context, Calendar calendar) {
        SimpleDateFormat formatDay = new SimpleDateFormat(" dd");
        return formatDay.format(calendar.getTime()) + context.getResources().getString(R.string.timer_day_suffix);
    }

    private void setStopDate() {

        BltcDialogDatePicker.OnDateSetListener dateSetListener = (view, year, month, day) -> {
            calendarStop.set(Calendar.YEAR, year);
            calendarStop.set(Calendar.MONTH, month);
            calendarStop.set(Calendar.DATE, day);
            calendarStop.set(Calendar.SECOND, 0);
            setTextDateStop();
        };

        BltcDialogDatePicker dialogDatePicker = new BltcDialogDatePicker(this, dateSetListener,
                calendarStop.get(Calendar.YEAR), calendarStop.get(Calendar.MONTH), calendarStop.get(Calendar.DATE));
        dialogDatePicker.setTitle(getString(R.string.timer_set_stop_date_title));
        dialogDatePicker.setYearVisibilty(View.GONE);
        if (!isFinishing()) {
            runOnUiThread(dialogDatePicker::show);
        }
    }

    private void setStartTime() {

        // Keeps the date, sets hour and minute, zeroes seconds and refreshes the start time label.
        BltcDialogTimePicker.OnTimeSetListener timeSetListener = (view, hour, minute) -> {
            calendarStart.set(Calendar.HOUR_OF_DAY, hour);
            calendarStart.set(Calendar.MINUTE, minute);
            calendarStart.set(Calendar.SECOND, 0);
            setTextTimeStart();
        };

        BltcDialogTimePicker dialogTimePicker = new BltcDialogTimePicker(this,
                timeSetListener, calendarStart.get(Calendar.HOUR_OF_DAY), calendarStart.get(Calendar.MINUTE));

        dialogTimePicker.setTitle(getString(R.string.timer_set_start_time_title));
        if (!isFinishing()) {
            runOnUiThread(dialogTimePicker::show);
        }
    }

    private void setStopTime() {

        // Same as the start picker, applied to calendarStop and its label.
        BltcDialogTimePicker.OnTimeSetListener timeSetListener = (view, hour, minute) -> {
            calendarStop.set(Calendar.HOUR_OF_DAY, hour);
            calendarStop.set(Calendar.MINUTE, minute);
            calendarStop.set(Calendar.SECOND, 0);
            setTextTimeStop();
        };

        BltcDialogTimePicker dialogTimePicker = new BltcDialogTimePicker(this,
                timeSetListener, calendarStop.get(Calendar.HOUR_OF_DAY), calendarStop.get(Calendar.MINUTE));
        dialogTimePicker.setTitle(getString(R.string.timer_set_stop_time_title));
        if (!isFinishing()) {
            runOnUiThread(dialogTimePicker::show);
        }
    }

    /**
     * True for every address below 1000, including zero and negative ones; addresses of 1000 and
     * above are groups.
     */
    private boolean isTargetLight() {
        return mTargetAddress <= 0 || mTargetAddress < 1000;
    }

    private void showTimeIllegalMessage() {

        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));
        dialogMessage.setMessage(getString(R.string.timer_setting_illegal_message));
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        if (!isFinishing()) {
            runOnUiThread(dialogMessage::show);
        }
    }

    /**
     * Rejects only when both instants are equal, as Calendar.compareTo compares them in
     * milliseconds.
     */
    private boolean isTimeSettingLegal() {
        if (calendarStop.compareTo(calendarStart) == 0) {
            showTimeIllegalMessage();
            return false;
        }
        return true;
    }

    /**
     * The name and schedule are written into the stored timer before any check. An empty week
     * selection is reported before the past-time check, and only a timer that passes both is sent.
     * Light and group differ only in mIsGroup and the send call.
     */
    private void updateEditingTimer() {

        mEditingTimer.mTimerName = textTimerName.getText().toString();
        if (isTargetLight()) {
            mEditingTimer = updateScheduleSet(mEditingTimer);
            mEditingTimer.mIsGroup = false;
            if (timerIllegal) {
                showTimeIllegalWeekMessage();
            } else if (isEarlierThanNow(mEditingTimer)) {
                showEarlierMessage();
            } else {
                eBEE_gateway.socketConnect.sendAlarmSetStart(mEditingTimer);
                busyShow();
            }
        } else {
            mEditingTimer = updateScheduleSet(mEditingTimer);
            mEditingTimer.mIsGroup = true;
            if (timerIllegal) {
                showTimeIllegalWeekMessage();
            } else if (isEarlierThanNow(mEditingTimer)) {
                showEarlierMessage();
            } else {
                eBEE_gateway.socketConnect.sendGAlarmSetStart(mEditingTimer);
                busyShow();
            }
        }
    }

    /**
     * Week timers repeat, so they never count as past. Otherwise both ends are compared with the
     * current minute: at 10:30:45 the reference is 10:30:00, so a start at 10:30 today already
     * counts as earlier and is refused.
     */
    private boolean isEarlierThanNow(BltcNodeTimer timer) {
        if (timer.isWeekMode()) {
            return false;
        }

        Calendar current = Calendar.getInstance();
        current.set(Calendar.SECOND, 0);
        long currentUnixtime = 0;

        // Milliseconds divided by 1000 give Unix seconds, the same unit that updateScheduleSet
        // stores.
        currentUnixtime = current.getTimeInMillis() / 1000;

        ShowMessenge.DbgLog(getClass().getSimpleName(), "start unixtime: " + timer.mStartUnixtime + " end unixtime: " + timer.mEndUnixtime +
                " current unixtime: " + currentUnixtime);
        return timer.mStartUnixtime <= currentUnixtime || timer.mEndUnixtime <= currentUnixtime;
    }

    /**
     * Has its own dialog instance, so it does not overwrite the shared warning dialog.
     */
    private void showTimeIllegalWeekMessage() {

        timerdialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));
        timerdialogMessage.setMessage(getString(R.string.timer_setting_illegal_week_message));
        timerdialogMessage.setButtonName(getString(R.string.button_confirm));
        if (!isFinishing()) {
            runOnUiThread(() -> timerdialogMessage.show());
        }
    }

    private void showEarlierMessage() {
        earlierDialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));
        earlierDialogMessage.setMessage(getString(R.string.timer_warngin_earlier));
        earlierDialogMessage.setButtonName(getString(R.string.button_confirm));
        if (!isFinishing()) {
            runOnUiThread(() -> earlierDialogMessage.show());
        }
    }

    /**
     * Copies the form into the timer: week masks, operations, enable flag, start and end Unix
     * seconds, unpadded time strings and the scene id if one is chosen. It also resets
     * timerIllegal and may set it again, so callers must read that flag after this returns.
     */
    private BltcNodeTimer updateScheduleSet(BltcNodeTimer timer) {

        boolean[] startWeekSelections = new boolean[7];
        boolean[] endWeekSelections = new boolean[7];
        // Bit i of each mask marks weekday i as selected
        byte startWeekByte = 0;
        byte endWeekByte = 0;
        // Each selected index i sets bit i; start circles 0 and 2 give startWeekByte 0b101 = 5.
        // Bit 7 is never set, so the byte stays positive.
        for (int i = 0; i < 7; i++) {
            startWeekSelections[i] = weekSelectStart.isSelected(i);
            endWeekSelections[i] = weekSelectStop.isSelected(i);
            if (startWeekSelections[i]) {
                switch (i) {
                    case 0:
                        startWeekByte |= 1;
                        break;
                    case 1:
                        startWeekByte |= 1 << 1;
                        break;
                    case 2:
                        startWeekByte |= 1 << 2;
                        break;
                    case 3:
                        startWeekByte |= 1 << 3;
                        break;
                    case 4:
                        startWeekByte |= 1 << 4;
                        break;
                    case 5:
                        startWeekByte |= 1 << 5;
                        break;
                    case 6:
                        startWeekByte |= 1 << 6;
                        break;
                }
            }

            if (endWeekSelections[i]) {
                switch (i) {
                    case 0:
                        endWeekByte |= 1;
                        break;
                    case 1:
                        endWeekByte |= 1 << 1;
                        break;
                    case 2:
                        endWeekByte |= 1 << 2;
                        break;
                    case 3:
                        endWeekByte |= 1 << 3;
                        break;
                    case 4:
                        endWeekByte |= 1 << 4;
                        break;
                    case 5:
                        endWeekByte |= 1 << 5;
                        break;
                    case 6:
                        endWeekByte |= 1 << 6;
                        break;
                }
            }
        }

        // Defaults are start operation 1 and end operation 0; the scene check at the end may
        // change start to 2.
        timer.mStartOp = 1;
        timer.mEndOp = 0;
        timerIllegal = false;

        // Date mode sends empty masks even if weekday circles are still selected.
        if (isDateMode()) {
            timer.mStartW = 0;
            timer.mEndW = 0;
        } else {
            // Week mode without any selected day is marked with -2
            timer.mStartW = startWeekByte;
            if (timer.mStartW == 0) {
                timer.mStartOp = -2;
            }
            timer.mEndW = endWeekByte;
            if (timer.mEndW == 0) {
                timer.mEndOp = -2;
            }
        }

        // The week text fields are cleared; only the masks carry the chosen days.
        timer.mStartWeek = "";
        timer.mEndWeek = "";

        timer.mEnable = isTimerEnable();

        // Seconds are zeroed before converting, so 10:15:42 is stored as the Unix second of
        // 10:15:00.
        calendarStart.set(Calendar.SECOND, 0);
        timer.mStartUnixtime = calendarStart.getTimeInMillis() / 1000;

        // Fields are not zero-padded, so 2 March 9:05 ends in "/3/2 9:5:00".
        timer.mStartTime = "" + calendarStart.get(Calendar.YEAR) + "/" + (calendarStart.get(Calendar.MONTH) + 1)
                + "/" + calendarStart.get(Calendar.DAY_OF_MONTH) + " " + calendarStart.get(Calendar.HOUR_OF_DAY)
                + ":" + calendarStart.get(Calendar.MINUTE) + ":" + "00";

        // An empty start mask is flagged and the operation restored to 1. The time string and Unix
        // seconds are rebuilt from a fixed year literal plus the chosen month, day, hour and
        // minute. SimpleDateFormat parses the unpadded numbers; on a parse failure the earlier
        // Unix seconds stay.
        if (timer.mStartOp == -2) {
            timerIllegal = true;
            timer.mStartOp = 1;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String date = "2018" + "/" + (calendarStart.get(Calendar.MONTH) + 1) + "/" + calendarStart.get(Calendar.DAY_OF_MONTH) +
                    " " + calendarStart.get(Calendar.HOUR_OF_DAY) + ":" + calendarStart.get(Calendar.MINUTE) + ":" + "00";
            timer.mStartTime = date;
            try {
                Date time = sdf.parse(date);
                timer.mStartUnixtime = time.getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        calendarStop.set(Calendar.SECOND, 0);
        timer.mEndUnixtime = calendarStop.getTimeInMillis() / 1000;

        timer.mEndTime = calendarStop.get(Calendar.YEAR) + "/" + (calendarStop.get(Calendar.MONTH) + 1)
                + "/" + calendarStop.get(Calendar.DAY_OF_MONTH) + " " + calendarStop.get(Calendar.HOUR_OF_DAY)
                + ":" + calendarStop.get(Calendar.MINUTE) + ":" + "00";

        // Same handling for an empty stop mask, restoring end operation 0.
        if (timer.mEndOp == -2) {
            timerIllegal = true;
            timer.mEndOp = 0;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String date = "2018" + "/" + (calendarStop.get(Calendar.MONTH) + 1) + "/" + calendarStop.get(Calendar.DAY_OF_MONTH) +
                    " " + calendarStop.get(Calendar.HOUR_OF_DAY) + ":" + calendarStop.get(Calendar.MINUTE) + ":" + "00";
            timer.mEndTime = date;
            try {
                Date time = sdf.parse(date);
                timer.mEndUnixtime = time.getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The bar position indexes scenes because both come from the same ordered list; -1 means
        // no scene, and start operation stays as set above.
        int selectedPosition = timerSceneFunctionBar.getSelectedPostion();
        if (selectedPosition != -1) {
            timer.mStartOp = 2;
            timer.mSceId = scenes.get(selectedPosition).sceneId;
        }

        return timer;
    }

    /**
     * Builds a new timer with timer and alarm ids of 0 and checks that the target exists and holds
     * fewer than 4 timers. It then stamps the target type and mesh or group id and applies the
     * same empty-week and past-time checks as editing before sending.
     */
    private void addNewTimer() {
        BltcNodeTimer timer = new BltcNodeTimer();
        timer = updateScheduleSet(timer);

        timer.mTimerId = 0;
        timer.mTimerName = textTimerName.getText().toString();
        timer.mStartAlarmId = 0;
        timer.mEndAlarmId = 0;

        int targetCount = 4;

        if (isTargetLight()) {

            NodeItem node = getTargetLight();
            if (node == null) {
                showWarnningDialog(getString(R.string.timer_no_target_title), getString(R.string.timer_no_target_message));
                return;
            }

            // The count comes from the nodeItem loaded in resume, while the warning text uses the
            // name of the node just looked up.
            if (nodeItem.nodeTimer.size() >= 4) {

                String message = node.nodeName + String.format(getString(R.string.timer_full_message), targetCount);
                showWarnningDialog(getString(R.string.timer_full_title), message);
                return;
            }

            timer.mIsGroup = false;
            timer.mMeshId = node.meshId;

            if (timerIllegal) {
                showTimeIllegalWeekMessage();
            } else if (isEarlierThanNow(timer)) {
                showEarlierMessage();
            } else {

                addNewLightSchedule(node, timer);
            }
        } else {

            GroupItem groupItem = getTargetGroup();
            if (groupItem == null) {
                showWarnningDialog(getString(R.string.timer_no_target_title), getString(R.string.timer_no_target_message));
                return;
            }

            if (this.groupItem.nodeTimer.size() >= 4) {

                String message = groupItem.groupName + String.format(getString(R.string.timer_full_message), targetCount);
                showWarnningDialog(getString(R.string.timer_full_title), message);
                return;
            }

            timer.mIsGroup = true;
            timer.mMeshId = groupItem.groupId;

            if (timerIllegal) {
                showTimeIllegalWeekMessage();
            } else if (isEarlierThanNow(timer)) {
                showEarlierMessage();
            } else {
                addNewGroupSchedule(groupItem, timer);
            }
        }
    }

    /**
     * Positive addresses below 1000 are looked up on the gateway, 1000 and above give null, and
     * zero or negative give an empty NodeItem.
     */
    private NodeItem getTargetLight() {
        if (mTargetAddress > 0) {
            if (mTargetAddress < 1000) {
                return eBEE_gateway.socketConnect.getNodeItem(mTargetAddress);
            } else {
                return null;
            }
        } else {
            return new NodeItem();
        }
    }

    /**
     * Sends the light alarm and shows the busy dialog; the result arrives through
     * ebee_notifyChange.
     */
    private void addNewLightSchedule(NodeItem node, BltcNodeTimer timer) {
        eBEE_gateway.socketConnect.sendAlarmSetStart(timer);
        busyShow();
    }

    /**
     * Mirrors getTargetLight: below 1000 gives null, from 1000 up a gateway group lookup, and zero
     * or negative an empty GroupItem.
     */
    private GroupItem getTargetGroup() {
        if (mTargetAddress > 0) {
            if (mTargetAddress < 1000) {
                return null;
            } else {
                return eBEE_gateway.socketConnect.getGroupItem(mTargetAddress);
            }
        } else {
            return new GroupItem();
        }
    }

    /**
     * Sends the group alarm and shows the busy dialog; the result arrives through
     * ebee_notifyChange.
     */
    private void addNewGroupSchedule(GroupItem groupItem, BltcNodeTimer timer) {
        eBEE_gateway.socketConnect.sendGAlarmSetStart(timer);
        busyShow();
    }

    /**
     * Left is confirm and right is cancel. Confirm first makes sure a target exists, then lets the
     * offline warnings decide between go and noGo, or runs go directly when everything is online.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {

        // The time check runs first, then isEditTimer picks between updating the loaded timer and
        // adding a new one.
        final Runnable go = () -> {
            if (isTimeSettingLegal()) {
                if (isEditTimer) {
                    updateEditingTimer();
                } else {
                    addNewTimer();
                }
            }
        };

        // Leaves through onBackPressed; it serves both the cancel button and the second callback
        // of the offline warnings.
        final Runnable noGo = () -> onBackPressed();

        @Override
        public void clickLeft() {
            if (isTargetLight()) {

                NodeItem nodeItem = getTargetLight();
                if (nodeItem == null) {
                    showWarnningDialog(getString(R.string.timer_no_target_title), getString(R.string.timer_no_target_message));
                    return;
                }

                if (!nodeItem.isOnline) {
                    BltcUtil.showOffLineWarning(BltcTimerSettingActivity.this, nodeItem.nodeName, go, noGo);
                } else {
                    go.run();
                }
            } else {

                GroupItem groupItem = getTargetGroup();
                if (groupItem == null) {
                    showWarnningDialog(getString(R.string.timer_no_target_title), getString(R.string.timer_no_target_message));
                    return;
                }

                // isMemberOffline returns a node, whose name goes into the warning, or null when
                // no member is offline.
                if (groupItem.isMemberOffline() != null) {
                    BltcUtil.showGroupMemberOffLineWarning(BltcTimerSettingActivity.this, groupItem.groupName, groupItem.isMemberOffline().nodeName, go, noGo);
                } else {
                    go.run();
                }
            }
        }

        @Override
        public void clickRight() {
            noGo.run();
        }
    };

    /**
     * Single-select icon list of possible targets: online lights, or groups that BltcGroups does
     * not report as all off, matching the screen's target type. Icons are recomputed from the
     * selection and the enable box on every notifyDataSetChanged.
     */
    private class BltcTimerTargetAdapter extends BltcIconListAdapter {

        /**
         * Sentinel name meaning nothing is selected.
         */
        public static final String NO_TARGET_SELECTED = "no target isChecked";

        private ArrayList<Integer> mIcons;
        private ArrayList<String> mNames;
        private boolean mEnable;
        private String mSelectName = NO_TARGET_SELECTED;

        private OnItemClickListener onItemClickListener = this::clickItem;

        public BltcTimerTargetAdapter(Context context) {
            super(context);
            collectTarget();
            setSelectedMode(SelectMode.SINGLE_SELECT);
            setShowSelectedIcon(false);
            setData(mIcons, mNames);
            setOnItemClickListeners(onItemClickListener);
        }

        public void reCollectTarget() {
            collectTarget();
            setData(mIcons, mNames);
        }

        /**
         * Builds new lists and swaps them in, so the setData call that follows receives the new
         * lists.
         */
        private void collectTarget() {
            ArrayList<Integer> icons = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            if (isTargetLight()) {
                ArrayList<NodeItem> NODES = eBEE_gateway.socketConnect.NODES;
                for (int i = 0; i < NODES.size(); i++) {
                    if (NODES.get(i).isOnline) {
                        icons.add(R.drawable.icon_bulb_off);
                        names.add(NODES.get(i).nodeName);
                    }
                }
            } else {
                ArrayList<GroupItem> GROUPS = eBEE_gateway.socketConnect.GROUPS;
                for (int i = 0; i < GROUPS.size(); i++) {
                    GroupItem group = GROUPS.get(i);
                    if (!BltcGroups.isGroupAllOff(group)) {
                        icons.add(R.drawable.icon_group_off);
                        names.add(group.groupName);
                    }
                }
            }
            mIcons = icons;
            mNames = names;
        }

        private void setEnable(boolean enable) {
            mEnable = enable;
        }

        /**
         * Refreshes the icons before the base class redraws, so every redraw shows the current
         * selection and enable state.
         */
        @Override
        public void notifyDataSetChanged() {
            updateTarget();
            super.notifyDataSetChanged();
        }

        private boolean isSelectedTarget(int i) {
            return isSelected(i);
        }

        /**
         * Selected entries get an "on" icon only while the timer is enabled. For lights, looked up
         * by name, types 3 to 5 get the RGB bulb, type 6 the dimmer and any other type the mono
         * bulb; a name not found keeps its icon. All other entries are reset to the off icon.
         */
        private void updateTarget() {

            for (int i = 0; i < mIcons.size(); i++) {

                if (isSelectedTarget(i) && BltcTimerSettingActivity.this.isTimerEnable()) {

                    if (BltcTimerSettingActivity.this.isTargetLight()) {
                        NodeItem nodeItem = eBEE_gateway.socketConnect.getNodeByName(mNames.get(i));
                        if (nodeItem != null) {
                            if (nodeItem.typeId == 3 || nodeItem.typeId == 4 || nodeItem.typeId == 5) {
                                mIcons.set(i, R.drawable.icon_bulb_rgb);
                            } else if (nodeItem.typeId == 6) {
                                mIcons.set(i, R.drawable.icon_dimmer_on);
                            } else {
                                mIcons.set(i, R.drawable.icon_bulb_mono);
                            }
                        }

                    } else {
                        mIcons.set(i, R.drawable.icon_group_on);
                    }
                } else {
                    if (BltcTimerSettingActivity.this.isTargetLight()) {
                        mIcons.set(i, R.drawable.icon_bulb_off);
                    } else {
                        mIcons.set(i, R.drawable.icon_group_off);
                    }
                }
            }
        }

        /**
         * Records the name and selects its first match; with no match the selection is left as it
         * was.
         */
        public void setSelectedName(String name) {
            mSelectName = name;
            for (int i = 0; i < mNames.size(); i++) {
                if (mNames.get(i).equals(mSelectName)) {
                    setSelected(i, true);
                    break;
                }
            }
        }

        /**
         * Returns the first selected name, or null when nothing is selected.
         */
        public String getSelectedName() {
            for (int i = 0; i < mNames.size(); i++) {
                if (isSelected(i)) {
                    return mNames.get(i);
                }
            }
            return null;
        }

        /**
         * A disconnected icon cancels the selection and resets the name to the sentinel; otherwise
         * the clicked name is recorded. The icons are then refreshed through notifyDataSetChanged.
         */
        private void clickItem(int position) {

            if (mIcons.get(position).equals(R.drawable.icon_bulb_disconnect)) {
                setSelected(position, false);
                mSelectName = NO_TARGET_SELECTED;
            } else {

                mSelectName = mNames.get(position);

            }
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the dialog only on the step from 0 to 1, so a second send while busy does not stack
     * another dialog.
     */
    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt++;
            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    /**
     * Never drops below zero, and the dismiss is posted even while the activity is finishing.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

}
