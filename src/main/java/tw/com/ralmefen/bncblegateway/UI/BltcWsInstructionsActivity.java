/*
 * Waits for the node with the passed mesh id to report online through the gateway, then opens the
 * setting option screen for it and closes itself. The online-status and trigger-listen callbacks
 * run the same check, and the activity flag lets only the first one that sees the node online
 * start the next screen. onResume only refreshes the cached node item.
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

public class BltcWsInstructionsActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    private ImageView imgBack;
    private int meshId;
    private NodeItem nodeItem;
    /**
     * Becomes true once the setting option screen has been started and stays true, because the
     * activity finishes right after.
     */
    private boolean activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_ws_instructions);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        imgBack = findViewById(R.id.ws_instructions_image_back);
        imgBack.setOnClickListener(this::onClick);
        activity = false;
    }

    @Override
    protected void ebee_notifyChange(String did, boolean online){
        super.ebee_notifyChange(did, online);
        // Only events from this activity's own gateway are considered.
        if ((eBEE_gateway.socketConnect != null) && (did.equals(eBEE_gateway.mDID))){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if (nodeItem.isOnline){
                if (!activity){
                    activity = true;
                    startSettingOption();
                }
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int triggerMeshId) {
        super.ebee_notifyTriggerListen(did, triggerMeshId);
        if ((eBEE_gateway.socketConnect != null) && (did.equals(eBEE_gateway.mDID))){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if (nodeItem.isOnline){
                if (!activity){
                    activity = true;
                    startSettingOption();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ws_instructions_image_back) {
            onBackPressed();
        }
    }

    private void startSettingOption(){
        Intent intent = new Intent(BltcWsInstructionsActivity.this, BltcWsSettingOptionActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra("working mode", nodeItem.wMode);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back on the next screen
        // skips it.
        finish();
    }
}
