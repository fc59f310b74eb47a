/*
 * Shows motion-sensor instructions for one mesh node and moves on to the setting-options screen
 * once that node reports in online. The mesh id and gateway position arrive as intent extras, and
 * onResume loads the node from the gateway's socket connection when one exists. Both the change
 * and the trigger notifications re-read the node for events from this activity's gateway and, if
 * it is online, call startSettingOption.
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

public class BltcMotionInstructionsActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    private NodeItem nodeItem;
    private int meshId;
    private ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_motion_instructions);

        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this::onClick);
    }

    @Override
    protected void ebee_notifyChange(String DID, boolean isContinue) {
        super.ebee_notifyChange(DID, isContinue);
        // With no socket connection there is no node to look up, so the event is ignored.
        if (eBEE_gateway.socketConnect == null){
            return;
        }
        // Events whose DID is not this activity's gateway are ignored.
        if (DID.equals(eBEE_gateway.mDID)){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if (nodeItem.isOnline){
                startSettingOption();
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String DID, int triggerMeshId) {
        super.ebee_notifyTriggerListen(DID, triggerMeshId);
        // Same checks as ebee_notifyChange: a trigger from any mesh id of this gateway re-reads
        // this screen's node.
        if (eBEE_gateway.socketConnect == null){
            return;
        }
        if (DID.equals(eBEE_gateway.mDID)){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if (nodeItem.isOnline){
                startSettingOption();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway == null){
            return;
        }
        if (eBEE_gateway.socketConnect == null){
            return;
        }
        nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_back){
            onBackPressed();
        }
    }

    /**
     * Passes the same mesh id and position on, then finishes this activity so it is removed from
     * the back stack.
     */
    private void startSettingOption(){
        Intent intent = new Intent(this, BltcMotionSettingOptionActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
        finish();
    }
}
