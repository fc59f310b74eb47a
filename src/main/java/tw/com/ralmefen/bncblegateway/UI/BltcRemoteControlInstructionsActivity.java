/*
 * Shows the remote-control guide screen and waits for the gateway to report that the node with the
 * intent's mesh id is online, then moves on to a settings-option screen. onCreate shifts two
 * labels according to the device language. onResume runs a firmware check whose result decides
 * which settings screen is opened later. Either gateway callback, change or trigger, can start
 * that hand-off, and the activity flag lets it happen at most once per instance.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcRemoteControlInstructionsActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Mesh id from the intent, or 0 when the extra is absent; used to look the node up in the
     * gateway's socket connection.
     */
    protected int meshId;
    protected NodeItem nodeItem;
    /**
     * Set true just before the hand-off so that repeated gateway callbacks do not open the
     * settings screen twice.
     */
    protected boolean activity;
    /**
     * Filled in onResume from the firmware check. It keeps its previous value, false at first,
     * when no gateway socket was available, and in that case the older settings screen is chosen.
     */
    protected boolean newRemoteAdd;

    protected ImageView imgBack;
    protected ConstraintLayout constraintGuideLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_remote_control_instructions);

        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        activity = false;

        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);

        constraintGuideLayout = findViewById(R.id.constraint_guide);
        ConstraintSet constraintSet = new ConstraintSet();

        // Only the language part is compared, so Locale.TAIWAN matches any "zh" locale, Locale.US
        // any "en" and Locale.JAPAN any "ja"; other languages keep the biases from the layout.
        String localLanguage = Locale.getDefault().getLanguage();
        if (localLanguage.equals(Locale.TAIWAN.getLanguage())) {
            // Cloning copies the layout's current constraints, so applying the set back changes
            // only the two horizontal biases.
            constraintSet.clone(constraintGuideLayout);
            constraintSet.setHorizontalBias(R.id.all_on_txv, 0.83f);
            constraintSet.setHorizontalBias(R.id.group_off_txv, 0.07f);
            constraintSet.applyTo(constraintGuideLayout);

        } else if (localLanguage.equals(Locale.US.getLanguage())) {
            constraintSet.clone(constraintGuideLayout);
            constraintSet.setHorizontalBias(R.id.all_on_txv, 0.8f);
            constraintSet.setHorizontalBias(R.id.group_off_txv, 0.03f);
            constraintSet.applyTo(constraintGuideLayout);

        } else if (localLanguage.equals(Locale.JAPAN.getLanguage())) {
            constraintSet.clone(constraintGuideLayout);
            constraintSet.setHorizontalBias(R.id.all_on_txv, 0.9f);
            constraintSet.setHorizontalBias(R.id.group_off_txv, 0.105f);
            constraintSet.applyTo(constraintGuideLayout);
        }
    }

    @Override
    protected void ebee_notifyChange(String s, boolean b) {
        super.ebee_notifyChange(s, b);
        // Only callbacks for this screen's own gateway count. The node is read again from the
        // socket each time so that its online flag is current.
        if (s.equals(eBEE_gateway.mDID)) {
            if ((eBEE_gateway.socketConnect != null) && (s.equals(eBEE_gateway.mDID))) {
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                if (nodeItem.isOnline && !activity) {
                    activity = true;
                    startSettingOption();
                }
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int triggerMeshId) {
        super.ebee_notifyTriggerListen(did, triggerMeshId);
        if (did.equals(eBEE_gateway.mDID)) {
            if ((eBEE_gateway.socketConnect != null) && (did.equals(eBEE_gateway.mDID))) {
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                if (nodeItem.isOnline && !activity) {
                    activity = true;
                    startSettingOption();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ((eBEE_gateway != null) && (eBEE_gateway.socketConnect != null)) {
            BltcFWUpdateCheck bltcFWUpdateCheck = new BltcFWUpdateCheck(this, BltcRemoteControlInstructionsActivity.this, eBEE_position, eBEE_gateway, 2, null, null);

            newRemoteAdd = bltcFWUpdateCheck.getNewVer();
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Opens the newer settings screen when the firmware check reported a new version and forwards
     * the mesh id and position. It then finishes so that Back skips this guide.
     */
    protected void startSettingOption() {
        Intent intent;
        if (newRemoteAdd) {
            intent = new Intent(this, BltcRemoteControlSettingOptionNewActivity.class);
        } else {
            intent = new Intent(this, BltcRemoteControlSettingOptionActivity.class);
        }

        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
        finish();
    }
}
