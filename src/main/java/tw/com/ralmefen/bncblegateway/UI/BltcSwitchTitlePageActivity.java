/*
 * Shows a switch node's title page and routes the user to the edit, setting option or instructions
 * screens. onResume runs a firmware update check and loads the node item for the mesh id from the
 * gateway. Change and trigger notifications from the same gateway refresh it. A left swipe opens
 * the setting option screen if that node is online and the instructions screen otherwise, while a
 * right swipe does nothing. Every screen opened receives the mesh id and position extras.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcSwitchTitlePageActivity extends Bltc_eBEEActivity implements View.OnClickListener{

    private RelativeLayout relativeLayout;
    private ImageView imgBack, imgEdit;

    private NodeItem nodeItem;

    private LiteSwipeDetector swipeDetector;

    private int meshId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_title_page);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        // Both extras default to 0 when absent.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this::onClick);

        imgEdit = findViewById(R.id.image_edit);
        imgEdit.setOnClickListener(this::onClick);

        relativeLayout = findViewById(R.id.layout_switch_title_page);
        relativeLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

    }

    @Override
    protected void onResume() {
        super.onResume();


        if ((eBEE_gateway != null) && (eBEE_gateway.socketConnect != null)){
            // A new check is built on every resume, so showMessage is called again each time the
            // page returns while getNewVer is false.
            BltcFWUpdateCheck bltcFWUpdateCheck = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 0, null, null);
            boolean isNewVer = bltcFWUpdateCheck.getNewVer();
            if (!isNewVer)
                bltcFWUpdateCheck.showMessage();
            // nodeItem stays null if the gateway or socket is missing. startSwitchSettingOption
            // treats a null nodeItem as offline.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean loseConnect) {
        super.ebee_notifyChange(did, loseConnect);
        // Unlike onResume, only the socket is checked here; the DID filter keeps notifications
        // from other gateways from replacing nodeItem.
        if (eBEE_gateway.socketConnect != null) {
            if (did.equals(eBEE_gateway.mDID)) {
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        super.ebee_notifyTriggerListen(did, meshId);
        if (eBEE_gateway.socketConnect != null) {
            if (did.equals(eBEE_gateway.mDID)) {
                // this.meshId is needed because the parameter of the same name carries the
                // notified node's id; the page always refreshes its own node.
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(this.meshId);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                // The back image acts like the system back button.
                onBackPressed();
                break;
            case R.id.image_edit:
                startSwitchEdit();
                break;
        }
    }

    private void startSwitchEdit() {
        Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    private void startSwitchSettingOption() {
        // Online state is whatever the latest refresh from onResume or a notification left in
        // nodeItem.
        if (nodeItem != null && nodeItem.isOnline){
            Intent intent = new Intent(this, BltcSwitchSettingOptionActivity.class);
            intent.putExtra(MainActivity.MESH_ID, meshId);
            intent.putExtra("POSITION", eBEE_position);
            startActivity(intent);
        }else {
            Intent intent = new Intent(this, BltcSwitchInstructionsActivity.class);
            intent.putExtra(MainActivity.MESH_ID, meshId);
            intent.putExtra("POSITION", eBEE_position);
            startActivity(intent);
        }
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result decides whether the touch is consumed.
            return swipeDetector.detectSwipe(event);
        }
    };
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {
        }

        @Override
        public void toLeft() {
            // A left swipe moves forward to the setting option or instructions screen, depending
            // on the node's state.
            startSwitchSettingOption();
        }
    };
}
