/*
 * Shows which target a sensor node currently controls and lets the user save it or pick another.
 * onCreate reads the position, mesh id and group extras. onResume loads the node, resolves its
 * first settingIds entry to a display name and shows it. Setting opens
 * BltcSwitchSelectedOptionActivity for a result. Save returns RESULT_OK with the id and name,
 * while both the back image and the Back key return RESULT_CANCELED.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcSensorSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener{

    private ImageView imageBack;
    private TextView currentNameTxv;

    private TextView saveButton, settingButton;

    private ImageView functionImage;
    private TextView functionTxv;

    private NodeItem nodeItem;
    private String groupName;
    private int meshId, groupId;
    private int selectColor;

    /**
     * Request code used when starting the target-selection screen.
     */
    private final int REQUEST_CODE_SETTING_TARGET = 1000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_sensor_setting);
        selectColor = ContextCompat.getColor(this, R.color.white);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        // getData replaces this value from the node whenever the gateway is connected on resume.
        groupId = getIntent().getIntExtra("current group", 0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            getData();
            setView();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == imageBack) {
            setResult(Activity.RESULT_CANCELED);
            this.finish();
        } else if(view == saveButton){
            saveButtonSetting();
        }else if(view == settingButton){
            startSetting();
        }
    }

    private void initView(){
        imageBack = findViewById(R.id.sensor_setting_image_back);
        imageBack.setOnClickListener(this);

        currentNameTxv = findViewById(R.id.sensor_setting_current_text);

        saveButton = findViewById(R.id.sensor_setting_save_button);
        saveButton.setOnClickListener(this);

        settingButton = findViewById(R.id.sensor_setting_setting_button);
        settingButton.setOnClickListener(this);

        functionImage = findViewById(R.id.sensor_setting_function_setting_on_image);
        functionTxv = findViewById(R.id.sensor_setting_function_setting_on_text);
        // The function row is always drawn in its selected "on" state, in white.
        functionImage.setImageResource(R.drawable.on_choose);
        functionTxv.setTextColor(selectColor);

    }

    private void getData(){
        // Mapping of settingIds[0]: above 1000 is a group, 256 means all lights, 0 means none, and
        // other values below 256 are looked up as a node id. Anything from 257 to 1000 shows "not
        // available".
        groupId = nodeItem.settingIds[0];
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "groupId: " + groupId);
        if(nodeItem.settingIds[0] > 1000){
            GroupItem groupItem = eBEE_gateway.socketConnect.getGroupItem(groupId);
            if(groupItem == null) {
                // For an unknown group, the default group name plus the offset is shown. For
                // example, 1003 shows the default name followed by 3.
                groupName = this.getString(R.string.group_default_group_name) + (nodeItem.settingIds[0] - 1000);
            }else{
                groupName = groupItem.groupName;
            }
        }else if(nodeItem.settingIds[0] == 256){
            groupName = this.getString(R.string.light_all_default);
        }else if(nodeItem.settingIds[0] == 0){
            groupName = this.getString(R.string.sensor_select_na);
        }else if(nodeItem.settingIds[0] < 256){
            NodeItem item = eBEE_gateway.socketConnect.getNodeItem(nodeItem.settingIds[0]);
            groupName = item.nodeName;
        }else{
            groupName = this.getString(R.string.sensor_select_na);
        }
    }

    private void setView(){
        currentNameTxv.setText(groupName);
    }

    private void startSetting(){

        Intent it = new Intent(this, BltcSwitchSelectedOptionActivity.class);
        it.putExtra("POSITION", eBEE_position);
        it.putExtra(MainActivity.MESH_ID, meshId);
        startActivityForResult(it, REQUEST_CODE_SETTING_TARGET);
    }

    private void saveButtonSetting(){
        Intent it = new Intent();
        // Returns the id resolved in getData, not the one passed in, once the activity has resumed
        // with a gateway.
        it.putExtra("current group", groupId);
        it.putExtra("current group name", groupName);
        setResult(Activity.RESULT_OK, it);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The Back key finishes with RESULT_CANCELED and returns false without calling super, so
        // it matches the back image.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            setResult(Activity.RESULT_CANCELED);
            this.finish();
            return false;
        }

        return super.onKeyDown(keyCode,event);
    }
}
