/*
 * Shows the X key's eight button halves so the user can pick one to set up, reusing the parent's
 * new-style setting-options screen with the X key layout and images. Taps on a half go to
 * remoteButtonChange. The settings button opens the X key setting screen for the selected button
 * and expects a result back. Save and back defer to the inherited saveRemote14Key and
 * onBackPressed.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;

public class BltcXKeySettingOptionActivity extends BltcRemoteControlSettingOptionNewActivity {

    private ConstraintLayout xKeyButtonLayout;

    @Override
    protected void initView() {
        super.initView();

        // One up and one down icon are enough because changeBackground reads only index 0.
        remoteUpIcons=new Integer[1];
        remoteDownIcons=new Integer[1];
        remoteIcons=new Integer[8];

        for (int i=0;i<remoteUpIcons.length;i++){
            remoteUpIcons[i]=R.drawable.x_key_button1;
            remoteDownIcons[i]=R.drawable.x_key_button1;
        }

        for (int i=0;i<remoteIcons.length;i++){
            remoteIcons[i]=R.drawable.x_key_button2;
        }

        xKeyButtonLayout=findViewById(R.id.x_key_layout);

        runOnUiThread(()->{
            remoteButtonLayout.setVisibility(View.GONE);
            xKeyButtonLayout.setVisibility(View.VISIBLE);
        });

        Integer[] buttonIds={
                R.id.imageButton1Upper, R.id.imageButton1Lower,
                R.id.imageButton2Upper, R.id.imageButton2Lower,
                R.id.imageButton3Upper, R.id.imageButton3Lower,
                R.id.imageButton4Upper, R.id.imageButton4Lower
        };

        // The halves get a click listener only; unlike the setting screen, no long-press handling
        // is registered here.
        remoteKeys=new ImageView[8];
        for (int i=0;i<remoteKeys.length;i++){
            remoteKeys[i]=findViewById(buttonIds[i]);
            remoteKeys[i].setOnClickListener(this);
        }
    }

    /**
     * rid is ignored, both states use the single X key drawable, and selectButton must index one
     * of the eight halves.
     */
    @Override
    protected void changeBackground(int rid, int state) {
        if (state==0){
            runOnUiThread(()->remoteKeys[selectButton].setImageResource(remoteUpIcons[0]));
        }else if (state==1){
            runOnUiThread(()->remoteKeys[selectButton].setImageResource(remoteDownIcons[0]));
        }
    }

    @Override
    protected void startSettingActivity() {
        // Passes the current group, power and scene names and the chosen button to the setting
        // screen, which sends them back with the selections on confirm.
        Intent intent=new Intent(this, BltcXKeySettingActivity.class);
        intent.putExtra("POSITION",eBEE_position);
        intent.putExtra(MainActivity.MESH_ID,meshId);
        intent.putExtra("current groups",currentGNames);
        intent.putExtra("current powers",currentPowers);
        intent.putExtra("current scenes",currentSceneNames);
        intent.putExtra("select button",selectButton);
        // Started for a result with request code 8266, while this screen stays open beneath it.
        startActivityForResult(intent,8266);
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_save:
                saveRemote14Key();
                break;
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.button_setting:
                startSettingActivity();
                break;
            // Button number from 1 to 4, with 0 for the upper half and 1 for the lower, matching
            // the setting screen's mapping.
            case R.id.imageButton1Lower:
                remoteButtonChange(1,1);
                break;
            case R.id.imageButton1Upper:
                remoteButtonChange(1,0);
                break;
            case R.id.imageButton2Lower:
                remoteButtonChange(2,1);
                break;
            case R.id.imageButton2Upper:
                remoteButtonChange(2,0);
                break;
            case R.id.imageButton3Lower:
                remoteButtonChange(3,1);
                break;
            case R.id.imageButton3Upper:
                remoteButtonChange(3,0);
                break;
            case R.id.imageButton4Lower:
                remoteButtonChange(4,1);
                break;
            case R.id.imageButton4Upper:
                remoteButtonChange(4,0);
                break;
        }
    }

}
