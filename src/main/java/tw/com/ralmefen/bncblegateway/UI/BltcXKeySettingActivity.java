/*
 * Edits what one X key button does by reusing the parent's new-style remote setting screen with
 * the X key layout, images and eight button halves: four buttons, each with an upper and a lower
 * half. Taps and long presses hand a half to the inherited remoteButtonChange. Confirm works in
 * two steps: first it switches into group setting, then it returns the current and selected
 * groups, powers and scenes to the caller.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.ralmefen.bncblegateway.R;

public class BltcXKeySettingActivity extends BltcRemoteControlSettingNewActivity {

    private ConstraintLayout xKeyButtonLayout;

    @Override
    protected void initView() {
        super.initView();

        remoteUpIcons=new Integer[4];
        remoteDownIcons=new Integer[4];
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
            annotationImg.setImageResource(R.drawable.x_key_button1);
        });

        // Each button's upper half comes before its lower, so button n's upper half sits at index
        // 2*(n-1) and its lower at 2*(n-1)+1; button 3 lower, for example, is index 5.
        Integer[] buttonIds={
                R.id.imageButton1Upper, R.id.imageButton1Lower,
                R.id.imageButton2Upper, R.id.imageButton2Lower,
                R.id.imageButton3Upper, R.id.imageButton3Lower,
                R.id.imageButton4Upper, R.id.imageButton4Lower
        };

        // Replaces the parent's remoteKeys with the eight X key halves; every id must exist in the
        // layout, or the listener calls below throw on a null view.
        remoteKeys=new ImageView[8];
        for (int i=0;i<remoteKeys.length;i++){
            remoteKeys[i]=findViewById(buttonIds[i]);
            remoteKeys[i].setOnClickListener(this);
            remoteKeys[i].setOnLongClickListener(this);
        }
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.button_confirm:
                // Second confirm: the launching Intent is reused as the result, so the extras it
                // arrived with go back alongside the current and selected values.
                if (isSettingGroup){
                    Intent intent=this.getIntent();
                    intent.putExtra("current groups",currentGNames);
                    intent.putExtra("current powers",currentPowers);
                    intent.putExtra("current scenes",currentSceneNames);
                    intent.putExtra("select button",selectButton);
                    intent.putExtra("select groupIds",selectedIds);
                    intent.putExtra("selcet powers",selectedPowers);
                    intent.putExtra("select scenes",selectedSceneIds);
                    setResult(RESULT_OK,intent);
                    finish();
                }else {
                    isSettingGroup=true;
                    showGroupOrScene();
                }
                break;
            case R.id.image_back:
                setResult(RESULT_CANCELED);
                finish();
                break;
            // The first argument is the button number from 1 to 4, and the second is 0 for the
            // upper half and 1 for the lower.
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

    /**
     * A long press clears the group-setting step and refreshes the view before selecting the half,
     * so a later confirm starts again from its first step.
     */
    public boolean onLongClick(View v) {
        isSettingGroup=false;
        showGroupOrScene();
        switch (v.getId()){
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
        // Returning false leaves the long press unconsumed, so Android can still deliver a click
        // on release, and onClick then runs remoteButtonChange for the same half again.
        return false;
    }

    @Override
    protected void changeBackground(int rid, int state) {
        // rid is ignored, and the image always comes from index 0 of the up or down array; both
        // hold the same drawable, so states 0 and 1 look alike, and any other state changes
        // nothing. selectButton must be between 0 and 7.
        if (state==0){
            runOnUiThread(()->remoteKeys[selectButton].setImageResource(remoteUpIcons[0]));
        }else if (state==1){
            runOnUiThread(()->remoteKeys[selectButton].setImageResource(remoteDownIcons[0]));
        }
    }

}
