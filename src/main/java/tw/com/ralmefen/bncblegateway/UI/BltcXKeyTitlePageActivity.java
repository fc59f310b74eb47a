/*
 * Points the shared remote-control title page at the X key screens, opening either the X key
 * instructions or the X key setting options with the current mesh id and position while the title
 * page stays open beneath them.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;

import tw.com.ralmefen.bncblegateway.MainActivity;

public class BltcXKeyTitlePageActivity extends BltcRemoteControlTitlePageActivity {

    @Override
    protected void startInstructions() {
        Intent intent=new Intent(this,BltcXKeyInstructionsActivity.class);
        intent.putExtra(MainActivity.MESH_ID,meshId);
        intent.putExtra("POSITION",eBEE_position);
        startActivity(intent);
    }

    @Override
    protected void startSettingOption() {
        Intent intent=new Intent(this, BltcXKeySettingOptionActivity.class);
        intent.putExtra(MainActivity.MESH_ID,meshId);
        intent.putExtra("POSITION",eBEE_position);
        startActivity(intent);
    }

}
