/*
 * Reuses the inherited colour-setting screen to edit one group's light state, and hands the chosen
 * values back to the caller as result extras. onStart hides the scene bar, timer, bottom bar and
 * edit icon. When the TYPE extra is 27 it also swaps the colour picker, colour-temperature and RGB
 * radio controls for the five-channel controls. Each overridden update hook first runs the
 * inherited behaviour, then records the value, sets a static change flag on
 * BltcGroupSettingActivity and marks isChange. Nothing reaches the caller until onBackPressed
 * builds the result Intent.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupColorSettingActivity extends FiveColorSettingActivity{

    //control_attr_flag
    public static final String RESULT_GROUP_SETTING_COLOR="groups setting color";
    /**
     * Extra keys the caller reads from the result Intent. The five-channel values use literal keys
     * in onBackPressed instead of constants.
     */
    public static final String RESULT_GROUP_SETTING_PMODE="groups setting pmode";
    public static final String RESULT_GROUP_SETTING_CYCLE_TIME="groups setting cycle time";
    public static final String RESULT_GROUP_SETTING_COLOR_TEMPERATURE="groups setting color temperature";
    public static final String RESULT_GROUP_SETTING_BRIGHTNESS="groups setting brightness";
    public static final String RESULT_GROUP_SETTING_ISCHANGE="groups setting isChange";
    public static final String RESULT_GROUP_SETTING_IS_DESELECT_SCENE="groups setting color deselect scene";

    /**
     * Copy of the TYPE extra taken in onStart, 0 when the extra is absent. The value 27 selects
     * both the five-channel layout and the five-channel result extras.
     */
    private int type;
    //control_attr_flag
    private int br;
    private int color;
    private int ct;
    private int cycleTime;
    /**
     * Sent back under "light mode". It is 0x00 after a colour pick and 0x01 after a colour
     * temperature change, so whichever edit happened last wins.
     */
    private byte mode;
    /**
     * True while the RGB cycle runs, as last set by startRgbCycle or stopRgbCycle.
     */
    private boolean pMode;

    /**
     * Set by any user edit and always returned under RESULT_GROUP_SETTING_ISCHANGE, even when no
     * colour values are attached.
     */
    private boolean isChange;
    /**
     * Only after deSelectScene has run does onBackPressed attach colour or channel values.
     * Otherwise the result carries just the flags and the mesh id.
     */
    private boolean isDeselectScene=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here rather than in onStart, so edits still count after the screen is paused and
        // shown again.
        isChange=false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read in onStart, so the layout choice is reapplied each time the screen becomes visible.
        type=getIntent().getIntExtra("TYPE",0);
        if(type==27){
            super.setColorTemperatureVisibility(View.GONE);
            super.setBrightnessAndColorTemperatureVisibility(View.GONE);
            super.setColorPickerVisibility(View.GONE);
            super.setLayoutRadioRgbVisibility(View.GONE);
            // The five-channel controls are shown, the RGB/TW buttons hidden, and the sliders
            // filled by changeRGBTWValue.
            showFiveControl();
            ShowMessenge.DbgLog(getClass().getSimpleName(),"five control setting: "+meshId);
            super.hideBtnRGBTW();
            changeRGBTWValue();
        }
        // These four are hidden for every type, not only 27.
        super.setEditIconVisibility(View.INVISIBLE);
        super.setSceneBarVisibility(View.INVISIBLE);
        super.setImageTimerVisibility(View.INVISIBLE);
        super.setBottomBarVisibility(View.INVISIBLE);
    }

    @Override
    protected void updateColor(int r, int g, int b) {
        super.updateColor(r, g, b);
        // Color.rgb packs the components into one int with alpha 255, e.g. (255,0,0) gives
        // 0xFFFF0000.
        color= Color.rgb(r,g,b);
        mode= (byte) 0x00;
        // This static flag lives on BltcGroupSettingActivity, so it stays set after this screen
        // closes unless other code clears it.
        BltcGroupSettingActivity.colorChange=true;
        isChange=true;
    }

    @Override
    protected void updateCT(int progress) {
        super.updateCT(progress);
        mode= (byte) 0x01;
        ct=progress;
        BltcGroupSettingActivity.ctChange=true;
        isChange=true;
    }

    @Override
    protected void updateBrightness(int progress) {
        super.updateBrightness(progress);
        br=progress;
        BltcGroupSettingActivity.brChange=true;
        isChange=true;
    }

    @Override
    protected void startRgbCycle() {
        super.startRgbCycle();
        // Starting and stopping the cycle both count as a colour change; only pMode tells them
        // apart.
        pMode=true;
        BltcGroupSettingActivity.colorChange=true;
        ShowMessenge.DbgLog(getClass().getSimpleName(),"colorChange: "+BltcGroupSettingActivity.colorChange);
        isChange=true;
    }

    @Override
    protected void stopRgbCycle() {
        super.stopRgbCycle();
        pMode=false;
        BltcGroupSettingActivity.colorChange=true;
        isChange=true;
    }

    @Override
    protected void sendFiveCH() {
        super.sendFiveCH();
        // Five-channel edits raise their own static flag instead of the colour, temperature or
        // brightness ones.
        BltcGroupSettingActivity.rgbtwChange=true;
        isChange=true;
    }

    @Override
    protected void showRgbCycleSpeedDialog() {
        super.showRgbCycleSpeedDialog();
        ShowMessenge.DbgLog(getClass().getSimpleName(),"ColorSetting nodeItem.cycleTime: "+nodeItem.cycleTime);
    }

    @Override
    protected void setRgbCycleTime(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed selectCycleSpeed) {
        super.setRgbCycleTime(selectCycleSpeed);
        // Maps the chosen speed to a cycle time: SLOW gives 60, MIDDLE 15, FAST 8 and any other
        // value 2.
        switch (selectCycleSpeed){
            case SLOW_SPEED:
                cycleTime=60;
                break;
            case MIDDLE_SPEED:
                cycleTime=15;
                break;
            case FAST_SPEED:
                cycleTime=8;
                break;
            default:
                cycleTime=2;
                break;
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(),"ColorSetting cycleTime: "+cycleTime);
    }

    @Override
    public void deSelectScene() {
        // Only records the request; the values are attached when the user leaves via
        // onBackPressed.
        isDeselectScene=true;
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        intent.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE,isDeselectScene);
        // Echoes the caller's MESH_ID extra back, 0 if it was absent.
        intent.putExtra(MainActivity.MESH_ID,getIntent().getIntExtra(MainActivity.MESH_ID,0));
        ShowMessenge.DbgLog(getClass().getSimpleName(),"group setting back: isDeselectScene: "+isDeselectScene);
        if(isDeselectScene) {
            if (type == 27) {
                // Five-channel values are read straight from the slider positions at the moment of
                // leaving.
                intent.putExtra("groups setting rgbtw red", red_bar.getProgress());
                intent.putExtra("groups setting rgbtw green", green_bar.getProgress());
                intent.putExtra("groups setting rgbtw blue", blue_bar.getProgress());
                intent.putExtra("groups setting rgbtw ww", ww_bar.getProgress());
                intent.putExtra("groups setting rgbtw cw", cw_bar.getProgress());
                intent.putExtra(RESULT_GROUP_SETTING_BRIGHTNESS, bri_bar.getProgress());
                ShowMessenge.DbgLog(getClass().getSimpleName(), "group setting back: red: " + red_bar.getProgress() + ", green: " + green_bar.getProgress() + ", blue: " + blue_bar.getProgress() + ", ww: " + ww_bar.getProgress() + ", cw: " + cw_bar.getProgress() + ", bri: " + bri_bar.getProgress());
            } else {
                // These values come from the inherited getters.
                intent.putExtra(RESULT_GROUP_SETTING_COLOR, getColor());
                intent.putExtra("light mode", mode);
                intent.putExtra(RESULT_GROUP_SETTING_CYCLE_TIME, getCycleTime());
                intent.putExtra(RESULT_GROUP_SETTING_PMODE, pMode);
                intent.putExtra(RESULT_GROUP_SETTING_COLOR_TEMPERATURE, getCT());
                intent.putExtra(RESULT_GROUP_SETTING_BRIGHTNESS, getBrightness());
                ShowMessenge.DbgLog(getClass().getSimpleName(), "back br: " + getBrightness() + ", color: " + getColor() + ", ct: " + getCT() + ", cycleTime: " + getCycleTime());
            }
        }
        intent.putExtra(RESULT_GROUP_SETTING_ISCHANGE,isChange);
        ShowMessenge.DbgLog(getClass().getSimpleName(),"onBackPressed");
        // setResult has to run before super.onBackPressed finishes the activity, or the caller
        // receives none of these extras.
        setResult(RESULT_OK,intent);
        super.onBackPressed();
    }
}
