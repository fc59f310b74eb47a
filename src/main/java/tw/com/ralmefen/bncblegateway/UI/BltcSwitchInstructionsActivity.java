/*
 * Shows instructions for a mesh node and waits for the gateway to report that node online, then
 * moves on. The mesh id and position arrive as intent extras and are passed on unchanged. Both
 * gateway callbacks re-read the node from the connected socket. When the notifying DID matches the
 * gateway's and the node is online, the setting-option screen opens and this one finishes. A
 * boolean flag limits that hand-off to one launch, even if several notifications arrive.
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

public class BltcSwitchInstructionsActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    private int meshId;
    private NodeItem nodeItem;

    private ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_instructions);
        // If either extra is missing, the mesh id and the position default to 0.
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        // Cleared here so that the first qualifying notification can launch the next screen.
        activity = false;
    }

    /**
     * Set true just before the first hand-off. Both callbacks check it, so a later notification
     * does not start a second copy of the next screen.
     */
    private boolean activity;

    @Override
    protected void ebee_notifyChange(String did, boolean isConnected) {
        super.ebee_notifyChange(did, isConnected);
        // Without a socket connection there is no node to read, so the event is ignored.
        if (eBEE_gateway.socketConnect!=null){
            if (did.equals(eBEE_gateway.mDID)){
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                if (nodeItem.isOnline && !activity){
                    activity = true;
                    startSettingOption();
                }
            }
        }
    }

    /**
     * Uses the same checks as ebee_notifyChange but runs on a trigger event, so either callback
     * can be the one that launches the next screen.
     */
    @Override
    protected void ebee_notifyTriggerListen(String did, int triggerMeshId) {
        super.ebee_notifyTriggerListen(did, triggerMeshId);
        if (eBEE_gateway.socketConnect!=null){
            if (did.equals(eBEE_gateway.mDID)){
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                if (nodeItem.isOnline && !activity){
                    activity = true;
                    startSettingOption();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway!=null){
            if (eBEE_gateway.socketConnect!=null){
                // This only refreshes the cached node. The move to the next screen happens solely
                // from the two callbacks.
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    private void startSettingOption() {
        Intent intent = new Intent(BltcSwitchInstructionsActivity.this, BltcSwitchSettingOptionActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
        // Finishing removes this screen, so pressing back on the next screen does not return here.
        finish();
    }
}
