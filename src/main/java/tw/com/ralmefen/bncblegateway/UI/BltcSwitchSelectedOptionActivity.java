/*
 * Lets the user pick how a switch node is configured: single (1), group (2) or all (0). The choice
 * goes to BltcSwitchSettingActivity as the "WMODE" extra, along with the mesh id and position, and
 * that screen is started for a result. onResume picks the node's picture from its typeId. When the
 * setting screen returns RESULT_OK, this screen passes the same result to its caller and finishes,
 * so the whole chain closes at once.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcSwitchSelectedOptionActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    private int meshId;
    private NodeItem nodeItem;
    private RelativeLayout layoutSelect;
    private RelativeLayout selectSingle;
    private RelativeLayout selectGroup;
    private RelativeLayout selectAll;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_selected_option);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        ImageView imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        layoutSelect = findViewById(R.id.layout_setting_option);
        selectSingle = findViewById(R.id.layout_select_single);
        selectSingle.setOnClickListener(this);
        selectGroup = findViewById(R.id.layout_select_group);
        selectGroup.setOnClickListener(this);
        selectAll = findViewById(R.id.layout_select_all);
        selectAll.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway!=null){
            if (eBEE_gateway.socketConnect!=null){
                // The node and its picture are read only when both the gateway and its socket
                // connection exist. Otherwise the image keeps its layout default.
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                final ImageView imageView = findViewById(R.id.image_switch);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // typeIds 13, 32, 34 and 35 share the motion image, and 20 and 38 each get
                        // their own. Any other value leaves the image as it was.
                        switch (nodeItem.typeId){
                            case 13:
                            case 34:
                            case 35:
                                imageView.setImageResource(R.drawable.motion_logo);
                                break;
                            case 20:
                                imageView.setImageResource(R.drawable.switch_logo);
                                break;
                            case 32:
                                imageView.setImageResource(R.drawable.motion_logo);
                                break;
                            case 38:
                                imageView.setImageResource(R.drawable.wall_switch_1key_white);
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each row maps to the mode number that the setting screen reads as "WMODE": single is 1,
        // group is 2 and all is 0.
        switch (v.getId()){
            case R.id.layout_select_single:
                startSetting(1);
                break;
            case R.id.layout_select_group:
                startSetting(2);
                break;
            case R.id.layout_select_all:
                startSetting(0);
                break;
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    private void startSetting(int type) {
        Intent intent = new Intent(BltcSwitchSelectedOptionActivity.this, BltcSwitchSettingActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("WMODE", type);
        intent.putExtra("POSITION", eBEE_position);
        // onActivityResult does not examine this request code; only the result code decides what
        // happens.
        startActivityForResult(intent, 333);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK closes this screen too. The setting screen's save, cancel and back buttons
        // all return RESULT_OK, so each of them closes this screen as well. A canceled result,
        // such as from the system back key, leaves it open.
        if (resultCode==RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }
}
