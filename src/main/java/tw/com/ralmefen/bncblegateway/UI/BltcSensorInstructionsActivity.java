/*
 * Waiting screen for one sensor node, identified by the intent's mesh id. When the gateway reports
 * a change or a trigger-listen event for its own device id and the node is online, it opens
 * BltcSensorSettingOptionActivity with the same mesh id and position. It then finishes itself, so
 * Back does not return here. onResume only refreshes the cached node and never navigates.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcSensorInstructionsActivity extends Bltc_eBEEActivity implements View.OnClickListener{

    private int meshId;
    private NodeItem nodeItem;

    private ImageView imgBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_sensor_instructions);

        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        imgBack = findViewById(R.id.sensor_instructions_image_back);
        imgBack.setOnClickListener(this::onClick);
    }

    @Override
    protected void ebee_notifyChange(String did, boolean isChange) {
        super.ebee_notifyChange(did, isChange);
        // Returns early when there is no socket connection, since the node lookup needs one.
        if(eBEE_gateway.socketConnect == null) return;

        // Events from other gateways are ignored.
        if(did.equals(eBEE_gateway.mDID)){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if(nodeItem.isOnline){
                startSettingOption();
            }
        }
    }


    @Override
    protected void ebee_notifyTriggerListen(String did, int triggerMeshId) {
        // Reacts the same way as a change event, so either notification can move the user on.
        super.ebee_notifyTriggerListen(did, triggerMeshId);

        if(eBEE_gateway.socketConnect == null) return;

        if(did.equals(eBEE_gateway.mDID)){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if(nodeItem.isOnline){
                startSettingOption();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.sensor_instructions_image_back) {
            this.onBackPressed();
        }
    }

    private void startSettingOption(){
        Intent it = new Intent(this, BltcSensorSettingOptionActivity.class);
        it.putExtra(MainActivity.MESH_ID, meshId);
        it.putExtra("POSITION", eBEE_position);
        startActivity(it);
        // Finishing removes this screen from the back stack once the option screen starts.
        finish();
    }
}
