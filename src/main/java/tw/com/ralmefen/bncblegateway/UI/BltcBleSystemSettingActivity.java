/*
 * Shows a two-row menu for one gateway and, on a row tap, starts either the first user guide page
 * or the light firmware update screen. The gateway is known only by its list position, read from
 * the POSITION extra and handed on to whichever screen is started.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;

/**
 * Menu of the light (BLE mesh) system of a gateway: the user guide and the light firmware update
 * through the gateway. The last guide page comes back here.
 */
public class BltcBleSystemSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    // Row order of the menu; onItemClick addresses rows by these indices.
    private static final int GUIDE = 0;
    private static final int LIGHT_UPDATE = 1;

    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_ble_system_setting);
        // Defaults to 0 when no POSITION extra is given; kept in eBEE_position and locally to pass
        // on to the next screen.
        eBEE_position = position = getIntent().getIntExtra("POSITION", 0);

        ImageView imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);

        // Rows are added in GUIDE then LIGHT_UPDATE order; adding or moving a row needs the index
        // constants changed to match.
        ArrayList<BltcMenuList> menus = new ArrayList<>();
        BltcMenuList guide = new BltcMenuList();
        guide.mTitle = getString(R.string.gateway_setting_instructions);
        guide.mContent = "";
        guide.Type = 0;
        menus.add(guide);
        BltcMenuList lightUpdate = new BltcMenuList();
        lightUpdate.mTitle = getString(R.string.gateway_setting_ota);
        lightUpdate.mContent = "";
        lightUpdate.Type = 0;
        menus.add(lightUpdate);

        BltcMenuAdapter menuAdapter = new BltcMenuAdapter(this, menus);
        ListView listMenu = (ListView) findViewById(R.id.list_system_setting);
        listMenu.setAdapter(menuAdapter);
        listMenu.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
        // Only the two known rows react; any other index is ignored.
        switch (row) {
            case GUIDE:
                startGuide();
                break;
            case LIGHT_UPDATE:
                startLightUpdate();
                break;
        }
    }

    /**
     * The guide pages replace one another, and the last one starts this menu again.
     */
    private void startGuide() {
        Intent intent = new Intent(this, BltcGuidePage1.class);
        // Passing the position keeps the guide on the same gateway, so its last page can return to
        // this menu for it.
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startLightUpdate() {
        Intent intent = new Intent(this, BltcLightUpdateActivity.class);
        // The update screen works on the gateway at this same position.
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }
}
