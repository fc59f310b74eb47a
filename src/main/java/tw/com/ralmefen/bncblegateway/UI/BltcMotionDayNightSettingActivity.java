/*
 * Lets the user edit a motion node's day/night behaviour: whether it follows a time window or a
 * light sensor, the window's on and off times, and the lux thresholds for the sensor. onResume
 * pulls the NodeItem for the intent's mesh id from the gateway's socket connection, and setView
 * copies its fields into the check boxes, time labels and two bubble seek bars. After that,
 * clicks, seek-bar moves and time-picker results write straight back into that same NodeItem's
 * fields. The field light_sensor_time_on_sec doubles as the mode marker: 0 means time mode and any
 * other value means light-sensor mode, and checkDayNight reads it to pick which enable flag to
 * set.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcMotionDayNightSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    private NodeItem nodeItem;
    private int meshId;
    private CheckBox timeCheck, lightCheck, dayNightCheck;
    private TextView onTime, offTime;
    private BltcBubblechatSeekbar lightSensorOn, lightSensorOff;
    /**
     * Stays false until setView has loaded the node's values, so the seek-bar listeners ignore
     * setView's own setProgress calls and, before the first onResume, never touch the still-null
     * nodeItem.
     */
    private boolean fromUser;
    private BltcDialogMessage dialogMessage;
    private LinearLayout lsOn, lsOff;
    /**
     * Current thresholds in lux as stored in the node; the matching seek-bar progress is this
     * value minus 3.
     */
    private int lsOnProgress, lsOffProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_motion_day_night_setting);
        initView();
    }

    private void initView() {
        eBEE_position = getIntent().getIntExtra("POSITION",0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID,0);
        lsOnProgress = 0;
        lsOffProgress = 0;
        fromUser = false;
        // One message dialog shared by the light-sensor notice and the time error; each use resets
        // its texts and listener.
        dialogMessage = new BltcDialogMessage(this);
        ImageView imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        timeCheck = findViewById(R.id.time_check);
        timeCheck.setOnClickListener(this);
        lightCheck = findViewById(R.id.light_sensor_check);
        lightCheck.setOnClickListener(this);
        dayNightCheck = findViewById(R.id.checkbox_day_night);
        dayNightCheck.setOnClickListener(this);

        onTime = findViewById(R.id.on_time);
        onTime.setOnClickListener(this);
        TextView onTimeTxv = findViewById(R.id.on_time_txv);
        onTimeTxv.setOnClickListener(this);
        offTime = findViewById(R.id.off_time);
        offTime.setOnClickListener(this);
        TextView offTimeTxv = findViewById(R.id.off_time_txv);
        offTimeTxv.setOnClickListener(this);

        // Seekbar progress is the lux value minus 3; the off value stays at least 3 above the on value
        lsOn = findViewById(R.id.light_sensor_on);
        lightSensorOn = new BltcBubblechatSeekbar(lsOn);
        // Progress 0 to 17 spans 3 to 20 lux on both bars.
        lightSensorOn.setMax(17);
        lightSensorOn.setMin(0);
        lightSensorOn.setOnChangeListener(progress -> {
            if (fromUser){
                // Holds the on threshold to 17 lux (progress 14), leaving room for an off value 3
                // lux higher within the 20 lux top.
                if (progress > 14){
                    lightSensorOn.setProgress(14);
                    progress = 14;
                }
                lsOnProgress = progress + 3;
                nodeItem.light_sensor_on = lsOnProgress;
                // Example: on progress 10 gives 13 lux; with off at 14 lux, 13 + 3 > 14, so the
                // off bar is moved to progress 13, which reads as 16 lux, 3 above on.
                if (lsOnProgress + 3 > lsOffProgress){
                    runOnUiThread(() -> lightSensorOff.setProgress(lsOnProgress));
                }
                lightSensorOn.setText(lsOnProgress + "lux");
            }
        });
        lsOff = findViewById(R.id.light_sensor_off);
        lightSensorOff = new BltcBubblechatSeekbar(lsOff);
        lightSensorOff.setMax(17);
        lightSensorOff.setMin(0);
        lightSensorOff.setOnChangeListener(progress -> {
            if (fromUser){
                // Holds the off threshold to at least 6 lux (progress 3), so the on bar, pushed to
                // 3 lux below it, never needs a negative progress.
                if (progress < 3) {
                    lightSensorOff.setProgress(3);
                    progress = 3;
                }
                lsOffProgress = progress + 3;
                nodeItem.light_sensor_off = lsOffProgress;
                // Example: off progress 5 gives 8 lux; with on at 10 lux, 8 - 3 < 10, so the on
                // bar drops to progress 2, which reads as 5 lux, 3 below off.
                if (lsOffProgress - 3 < lsOnProgress){
                    runOnUiThread(() -> lightSensorOn.setProgress(lsOffProgress - 6));
                }
                lightSensorOff.setText(lsOffProgress + "lux");
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.checkbox_day_night:
                checkDayNight();
                break;
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.light_sensor_check:
                // The two mode boxes act like radio buttons: checking one clears the other, and
                // unchecking the active one is undone by re-checking it, so one mode stays
                // selected.
                if (lightCheck.isChecked()){
                    showLightSensorDialog();
                    timeCheck.setChecked(false);
                    // The chosen mode's enable flag follows the day/night box, the other mode's
                    // flag is cleared, and time_on_sec = 1 records light-sensor mode for setView
                    // and checkDayNight.
                    nodeItem.light_sensor_enable = dayNightCheck.isChecked() ? 1 : 0;
                    nodeItem.light_sensor_time_enable = 0;
                    nodeItem.light_sensor_time_on_sec = 1;
                }else {
                    lightCheck.setChecked(true);
                }
                break;
            case R.id.off_time:
            case R.id.off_time_txv:
                showTimePicker(false);
                break;
            case R.id.on_time:
            case R.id.on_time_txv:
                showTimePicker(true);
                break;
            case R.id.time_check:
                if (timeCheck.isChecked()){
                    lightCheck.setChecked(false);
                    // Mirror of the light-sensor case: time_on_sec = 0 marks time mode.
                    nodeItem.light_sensor_time_enable = dayNightCheck.isChecked() ? 1 : 0;
                    nodeItem.light_sensor_enable = 0;
                    nodeItem.light_sensor_time_on_sec = 0;
                }else {
                    timeCheck.setChecked(true);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a gateway or socket connection nodeItem is not reloaded and setView is skipped,
        // so fromUser is not set here.
        if (eBEE_gateway == null){
            return;
        }
        if (eBEE_gateway.socketConnect == null){
            return;
        }
        nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        ShowMessenge.DbgLog(getClass().getSimpleName(), nodeItem.motionToString());
        setView();
    }

    private void setView(){
        // A zero time_on_sec is shown as time mode; any other value is shown as light-sensor mode.
        if (nodeItem.light_sensor_time_on_sec == 0){
            runOnUiThread(() -> {
                timeCheck.setChecked(true);
                lightCheck.setChecked(false);
            });
        }else {
            runOnUiThread(() -> {
                timeCheck.setChecked(false);
                lightCheck.setChecked(true);
            });
        }
        lsOnProgress = nodeItem.light_sensor_on;
        lsOffProgress = nodeItem.light_sensor_off;
        ShowMessenge.DbgLog(getClass().getSimpleName(), "on: " +
                lsOnProgress +
                ", off: " +
                lsOffProgress);
        runOnUiThread(() -> {
            // The master box is on when either mode's enable flag is 1.
            dayNightCheck.setChecked(nodeItem.light_sensor_time_enable == 1 ||
                    nodeItem.light_sensor_enable == 1);
            onTime.setText(setTime(nodeItem.light_sensor_time_on_hour,
                    nodeItem.light_sensor_time_on_minute));
            offTime.setText(setTime(nodeItem.light_sensor_time_off_hour,
                    nodeItem.light_sensor_time_off_minute));
            // A stored on value above 17 lux is shown at the bar's cap of progress 14; e.g. 18 lux
            // shows progress 14 while the label still reads 18lux.
            if (lsOnProgress > 17){
                lightSensorOn.setProgress(14);
            }else {
                lightSensorOn.setProgress(lsOnProgress - 3);
            }
            lightSensorOn.setText(lsOnProgress + "lux");
            // An off value below 3 would give a negative progress, so the bar is set to 3 instead;
            // the label keeps the stored number.
            if (lsOffProgress < 3){
                lightSensorOff.setProgress(3);
            }else {
                lightSensorOff.setProgress(lsOffProgress - 3);
            }
            lightSensorOff.setText(lsOffProgress + "lux");
        });
        // Set last so that only later seek-bar moves count as user edits.
        fromUser = true;
    }

    /**
     * Zero-pads hour and minute to two digits each: (7, 5) gives "07:05" and (12, 30) gives
     * "12:30".
     */
    private String setTime(int hour, int minute){
        String sHour;
        String sMin;
        if (hour < 10){
            sHour = "0" + String.valueOf(hour);
        }else {
            sHour = String.valueOf(hour);
        }
        if (minute < 10){
            sMin = "0" + String.valueOf(minute);
        }else {
            sMin = String.valueOf(minute);
        }
        return sHour + ":" + sMin;
    }

    /**
     * Opens a picker preset to the stored on or off time; isOn chooses which pair is read, checked
     * and written.
     */
    private void showTimePicker(boolean isOn){
        int hour;
        int min;

        if (isOn){
            hour = nodeItem.light_sensor_time_on_hour;
            min = nodeItem.light_sensor_time_on_minute;
        }else {
            hour = nodeItem.light_sensor_time_off_hour;
            min = nodeItem.light_sensor_time_off_minute;
        }
        BltcDialogTimePicker tp =
                new BltcDialogTimePicker(this, (timePicker, h, m) -> {
                    if (isOn){
                        // An on time equal to the off time is rejected with an error and not
                        // stored; e.g. with off at 06:00, picking 06:00 keeps the old on time.
                        if (h == nodeItem.light_sensor_time_off_hour &&
                                m == nodeItem.light_sensor_time_off_minute){
                            showTimeError();
                        }else {
                            nodeItem.light_sensor_time_on_hour = h;
                            nodeItem.light_sensor_time_on_minute = m;
                        }
                        // The label is redrawn from the node either way, so after a rejection it
                        // still shows the previous value.
                        runOnUiThread(() -> onTime.setText(setTime(nodeItem.light_sensor_time_on_hour,
                                nodeItem.light_sensor_time_on_minute)));
                    }else {
                        // Same rule mirrored: the off time may not equal the on time.
                        if (h == nodeItem.light_sensor_time_on_hour &&
                                m == nodeItem.light_sensor_time_on_minute){
                            showTimeError();
                        }else {
                            nodeItem.light_sensor_time_off_hour = h;
                            nodeItem.light_sensor_time_off_minute = m;

                        }
                        runOnUiThread(() -> offTime.setText(setTime(nodeItem.light_sensor_time_off_hour,
                                nodeItem.light_sensor_time_off_minute)));
                    }
                }, hour, min);
        if (isOn){
            tp.setTitle(getString(R.string.light_motion_light_sensor_time_on_title));
        }else {
            tp.setTitle(getString(R.string.light_motion_light_sensor_time_off_title));
        }
        // The picker is only shown while the activity is not finishing.
        if (!isFinishing()){
            runOnUiThread(tp::show);
        }
    }

    /**
     * Sets every part of the shared dialog before showing it, so nothing is left over from the
     * light-sensor notice; its button only dismisses it.
     */
    private void showTimeError(){
        dialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));
        dialogMessage.setMessage(getString(R.string.timer_setting_illegal_message));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view ->{
            runOnUiThread(() -> dialogMessage.dismiss());
        });
        if (!isFinishing()){
            runOnUiThread(() -> dialogMessage.show());
        }
    }
    /**
     * Shown each time light-sensor mode is checked; uses the same shared dialog as showTimeError.
     */
    private void showLightSensorDialog(){
        dialogMessage.setTitle(getString(R.string.light_motion_light_sensor_title));
        dialogMessage.setMessage(getString(R.string.light_motion_light_sensor_message));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogMessage.dismiss());
        });
        if (!isFinishing()){
            runOnUiThread(() -> dialogMessage.show());
        }
    }

    /**
     * Runs after the box's checked state has toggled. Checking enables only the active mode's
     * flag, chosen by time_on_sec (0 for time, otherwise light sensor); unchecking clears both
     * flags.
     */
    private void checkDayNight(){
        if (dayNightCheck.isChecked()) {
            if (nodeItem.light_sensor_time_on_sec == 0) {
                nodeItem.light_sensor_time_enable = 1;
                nodeItem.light_sensor_enable = 0;
            } else {
                nodeItem.light_sensor_time_enable = 0;
                nodeItem.light_sensor_enable = 1;
            }
        } else {
            nodeItem.light_sensor_time_enable = 0;
            nodeItem.light_sensor_enable = 0;
        }
    }
}
