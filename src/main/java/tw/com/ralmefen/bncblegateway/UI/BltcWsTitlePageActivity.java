/*
 * Shows a node's title page and routes the user on from it. A left swipe on the content area opens
 * BltcWsSettingOptionActivity with the node's wMode when the node is online, or
 * BltcWsInstructionsActivity when it is not; the edit icon opens BltcLightEditActivity. Each
 * resume requests the node from the gateway, and node change, save and trigger notifications for
 * this gateway refresh the cached nodeItem, so the online check reads the latest state.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcWsTitlePageActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private int meshId;

    private NodeItem nodeItem;

    private ImageView imgBack;
    private ImageView imgEdit;
    private RelativeLayout relativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_ws_title_page);

        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        imgBack = findViewById(R.id.ws_title_page_image_back);
        imgBack.setOnClickListener(this::onClick);

        imgEdit = findViewById(R.id.ws_title_page_image_edit);
        imgEdit.setOnClickListener(this::onClick);

        relativeLayout = findViewById(R.id.ws_title_page_content_layout);
        // Touches on the content area go to the swipe detector created just below; touches only
        // arrive after onCreate has finished.
        relativeLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a gateway connection nodeItem is not loaded, and swipes then do nothing.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            eBEE_gateway.socketConnect.sendNodeGet(meshId);
        }
    }

    @Override
    protected void ebee_notifyNodeChange(String deviceId, ArrayList<NodeItem> nodeItems) {
        super.ebee_notifyNodeChange(deviceId, nodeItems);
        if (deviceId.equals(eBEE_gateway.mDID)) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_notifyChange(String deviceId, boolean saved) {
        super.ebee_notifyChange(deviceId, saved);
        if (eBEE_gateway.socketConnect != null) {
            if (deviceId.equals(eBEE_gateway.mDID)) {
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String deviceId, int triggerMeshId) {
        super.ebee_notifyTriggerListen(deviceId, triggerMeshId);
        if (eBEE_gateway.socketConnect != null) {
            if (deviceId.equals(eBEE_gateway.mDID)) {
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ws_title_page_image_back:
                onBackPressed();
                break;
            case R.id.ws_title_page_image_edit:
                startEdit();
                break;
        }
    }

    private void startEdit() {
        Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    private void startSwitchSettingOption() {
        // nodeItem stays null until a resume with a gateway connection has loaded it, so earlier
        // swipes are ignored.
        if (nodeItem == null) {
            return;
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "startSetting nodeItem: " + nodeItem.toString());
        if (nodeItem.isOnline) {
            Intent intent = new Intent(this, BltcWsSettingOptionActivity.class);
            intent.putExtra(MainActivity.MESH_ID, meshId);
            intent.putExtra("POSITION", eBEE_position);
            // wMode becomes WORKING_MODE, which sets how many buttons the option screen shows and
            // which fragment it builds.
            intent.putExtra(BltcWsSettingOptionActivity.WORKING_MODE, nodeItem.wMode);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, BltcWsInstructionsActivity.class);
            intent.putExtra(MainActivity.MESH_ID, meshId);
            intent.putExtra("POSITION", eBEE_position);
            startActivity(intent);
        }
    }

    private LiteSwipeDetector swipeDetector;

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            startSwitchSettingOption();
        }

        @Override
        public void toRight() {

        }
    };

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result is returned unchanged, so the detector decides whether the
            // content area consumes each touch.
            return swipeDetector.detectSwipe(event);
        }
    };

}
