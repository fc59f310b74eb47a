/*
 * Reuses the triac setting screen for strip nodes. On resume, a node with typeId 31 gets the strip
 * title and the strip layout in place of the triac one. Tapping a strip mode button highlights it,
 * shows the two-button bar and stores the matching mode in wMode.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.view.View;

import tw.com.ralmefen.bncblegateway.R;

public class BltcStripSettingActivity extends BltcTriacSettingActivity {

    @Override
    protected void onResume() {
        super.onResume();

        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

            if (nodeItem.typeId == 31) {
                runOnUiThread(() -> {
                    title.setText(getString(R.string.strip_setting_title));
                    stripSettingLayout.setVisibility(View.VISIBLE);
                    triacSettingLayout.setVisibility(View.GONE);
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_back) onBackPressed();

        // Every strip mode button is reset to the black background and only the tapped one is
        // cleared, so one stays selected; its index picks the wMode value from stripModeType.
        for(int i = 0; i < stripMode.length; i++) {
            final int id = i;
            runOnUiThread(() -> {
                stripMode[id].setBackgroundResource(R.drawable.triac_select_mode_black);
                if (view == stripMode[id]) {
                    stripMode[id].setBackgroundResource(0);
                    setTwoButtonBarVisibility(View.VISIBLE);
                    nodeItem.wMode = stripModeType[id];
                }
            });
        }
    }
}
