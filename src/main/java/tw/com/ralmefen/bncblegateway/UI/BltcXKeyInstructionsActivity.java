/*
 * Specialises the shared remote-control instructions screen for the X key: after the parent's
 * setup it hides the generic guide layout and shows the X key instruction layout. Moving on opens
 * the X key setting options with the same mesh id and position.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;

public class BltcXKeyInstructionsActivity extends BltcRemoteControlInstructionsActivity {

    private ConstraintLayout xKeyInstructionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        xKeyInstructionLayout=findViewById(R.id.x_key_instruction_layout);

        runOnUiThread(()->{
            constraintGuideLayout.setVisibility(View.GONE);
            xKeyInstructionLayout.setVisibility(View.VISIBLE);
        });

    }

    @Override
    protected void startSettingOption() {
        Intent intent=new Intent(this,BltcXKeySettingOptionActivity.class);
        intent.putExtra(MainActivity.MESH_ID,meshId);
        intent.putExtra("POSITION",eBEE_position);
        startActivity(intent);
        // Finishing here drops the instructions from the back stack.
        finish();
    }

}
