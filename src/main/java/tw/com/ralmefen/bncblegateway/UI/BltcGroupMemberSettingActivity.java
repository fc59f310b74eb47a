/*
 * Configures a colour-setting screen for one mesh node and returns the user's last choice to the
 * caller. onStart reads the node id and a TYPE value from the launching intent. It then uses TYPE
 * and the node's wMode to hide the colour controls that do not apply, and it always hides the edit
 * icon, scene bar, timer and bottom bar. The overridden update and RGB-cycle hooks record in mode
 * and pMode which kind of setting was changed last. On back, those values go into the result only
 * if deSelectScene was called first.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupMemberSettingActivity extends FiveColorSettingActivity{

    /**
     * Set to true by deSelectScene and never cleared. It decides whether onBackPressed adds the
     * node id, mode and pMode to the result.
     */
    private boolean isDeselectScene = false;
    /**
     * Stays 0 when the gateway or its socket connection is missing, because it is read from the
     * intent only inside those checks.
     */
    private int meshId;

    public static final String RESULT_GROUP_SETTING_MODE = "light mode";
    public static final String RESULT_GROUP_SETTING_IS_DESELECT_SCENE = "groups setting color deselect scene";

    /**
     * Starts as the node's stored mode, becomes 0 after a colour change and 1 after a
     * colour-temperature change, so the result carries whichever was done last.
     */
    private byte mode;
    /**
     * True while the RGB cycle runs; it is returned to the caller as the "groups setting pmode"
     * extra.
     */
    private boolean pMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every layout change below needs a live socket connection; without one the parent's full
        // layout is left unchanged.
        if(eBEE_gateway != null)
            if(eBEE_gateway.socketConnect != null)
            {
                meshId = getIntent().getIntExtra(MainActivity.MESH_ID,0);
                // getNodeItem is called with the mesh id from the intent, so the caller must pass
                // a node that the connection knows.
                mode = eBEE_gateway.socketConnect.getNodeItem(meshId).mode;

                int type = getIntent().getIntExtra("TYPE", 0);

                // Each TYPE branch hides the controls that type cannot use; a type not listed here
                // keeps every control.
                switch (type)
                {
                    case 31:
                        // For type 31, wMode picks the layout: 1 leaves only brightness, 5 drops
                        // colour temperature, 12 also makes white invisible but keeps its space,
                        // and 2 keeps colour temperature but drops the colour picker and RGB
                        // radio. Any other value changes nothing.
                        switch (eBEE_gateway.socketConnect.getNodeItem(meshId).wMode)
                        {
                            case 1:
                            {
                                super.setColorPickerVisibility(View.GONE);
                                super.setLayoutRadioRgbVisibility(View.GONE);
                                super.setColorTemperatureVisibility(View.GONE);
                                // With the picker gone, the remaining brightness block is laid out
                                // at full width and centred vertically, so it does not sit at the
                                // top of an empty area.
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);//NOTE: -1 is RelativeLayout.TRUE
                                relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);

                            }break;
                            case 5:
                            {
                                super.setColorTemperatureVisibility(View.GONE);
                            }break;
                            case 12:
                            {
                                super.setColorTemperatureVisibility(View.GONE);
                                super.setWhiteVisibility(View.INVISIBLE);
                            }break;
                            case 2:
                                super.setColorPickerVisibility(View.GONE);
                                super.setLayoutRadioRgbVisibility(View.GONE);

                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);//NOTE: -1 is RelativeLayout.TRUE
                                relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
                                break;
                        }
                        break;
                    case 24:
                    case 26:
                    case 29:
                    case 30:
                    case 32:
                    case 34:
                    case 35:
                        // For this set of types, wMode 5 drops only colour temperature, 2 and 6
                        // keep brightness and colour temperature, and any other value leaves only
                        // brightness.
                        switch (eBEE_gateway.socketConnect.getNodeItem(meshId).wMode)
                        {
                            case 5:
                                super.setColorTemperatureVisibility(View.GONE);
                                break;
                            case 2:
                            case 6:

                                super.setColorPickerVisibility(View.GONE);
                                super.setLayoutRadioRgbVisibility(View.GONE);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);//NOTE: -1 is RelativeLayout.TRUE
                                relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);

                                break;

                            default:
                            {
                                super.setColorPickerVisibility(View.GONE);
                                super.setLayoutRadioRgbVisibility(View.GONE);
                                super.setColorTemperatureVisibility(View.GONE);
                                // Reuses the params variable declared under case 2/6. This is
                                // legal because all case labels share one switch scope, and the
                                // variable is assigned here before use.
                                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);//NOTE: -1 is RelativeLayout.TRUE
                                relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
                            }break;
                        }
                        break;
                    // Type 27 hides every standard panel and shows the five-channel control
                    // instead.
                    case 27:
                        super.setColorTemperatureVisibility(View.GONE);
                        super.setBrightnessAndColorTemperatureVisibility(View.GONE);
                        super.setColorPickerVisibility(View.GONE);
                        super.setLayoutRadioRgbVisibility(View.GONE);
                        showFiveControl();
                        break;
                    case 3:
                    case 4:
                        super.setColorTemperatureVisibility(View.GONE);
                        break;
                    case 1:
                    {
                        super.setColorPickerVisibility(View.GONE);
                        super.setLayoutRadioRgbVisibility(View.GONE);
                        super.setColorTemperatureVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);//NOTE: -1 is RelativeLayout.TRUE
                        relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
                    }break;
                    case 2:
                    {
                        super.setColorPickerVisibility(View.GONE);
                        super.setLayoutRadioRgbVisibility(View.GONE);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);//NOTE: -1 is RelativeLayout.TRUE
                        relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
                    }break;

                }
                // Editing, scenes, timers and the bottom bar are hidden for every connected node,
                // whatever its type.
                super.setEditIconVisibility(View.INVISIBLE);
                super.setSceneBarVisibility(View.INVISIBLE);
                super.setImageTimerVisibility(View.INVISIBLE);
                super.setBottomBarVisibility(View.INVISIBLE);
            }
    }

    @Override
    public void deSelectScene() {
        isDeselectScene = true;
    }

    @Override
    protected void updateColor(int R, int G, int B) {
        // The parent applies the colour first, then mode 0 is recorded so a later back press
        // reports a colour setting.
        super.updateColor(R, G, B);
        mode = 0;
    }

    @Override
    protected void updateCT(int p) {
        // The parent applies the colour temperature first, then mode 1 is recorded.
        super.updateCT(p);
        mode = 1;
    }

    @Override
    protected void startRgbCycle() {
        super.startRgbCycle();
        pMode = true;
    }

    @Override
    protected void stopRgbCycle() {
        super.stopRgbCycle();
        pMode = false;
    }

    @Override
    public void onBackPressed() { // NOTE: need to do this when press back
        // The result is built before calling super, because super finishes the activity and a
        // result must be set before finish to reach the caller.
        Intent result = new Intent();
        ShowMessenge.DbgLog(getClass().getSimpleName(), "isDeselectScene: " + isDeselectScene);
        // Without a scene deselect only the false flag is returned, so the caller gets no mesh id,
        // mode or pMode.
        if(isDeselectScene) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "meshId: " + meshId);
            result.putExtra(MainActivity.MESH_ID, meshId);
            result.putExtra(RESULT_GROUP_SETTING_MODE, mode);
            result.putExtra("groups setting pmode", pMode);
        }

        result.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE, isDeselectScene);

        ShowMessenge.DbgLog(getClass().getSimpleName(), "onBackPressed");
        // Uses the fixed result code 112233 rather than RESULT_OK, so the caller has to check for
        // that code.
        setResult(112233, result);

        super.onBackPressed();
    }
}
