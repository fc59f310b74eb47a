/*
 * Shows the last welcome-guide page and leads from the guide into the system settings screen. As
 * on the other pages, the background image follows the device language, and swipes on the content
 * layout go through a LiteSwipeDetector. Here a right swipe returns to page 3, while a left swipe
 * does nothing. Tapping the button_text view opens BltcBleSystemSettingActivity and finishes this
 * page.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;

public class BltcGuidePage4 extends Bltc_eBEEActivity implements View.OnClickListener{
    private ConstraintLayout contentLayout;
    private TextView buttonText;
    private CheckBox checkDoNotShowGuide;

    private LiteSwipeDetector swipeDetector;

    @Override
    protected void ebee_notifyPairMode(String dstMeshName, boolean isPairMode) {

    }

    @Override
    protected void ebee_notifyOTAMode(String dstMeshName, boolean isOTAMode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_guide_page4);

        contentLayout = findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        String language = Locale.getDefault().getLanguage();
        // The language code alone selects the image. Japanese, any Chinese locale and German get
        // their own images, and every other language gets English.
        if(language.equals(Locale.JAPANESE.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_japan_4));
        }else if(language.equals(Locale.TAIWAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_chinese_4));
        }else if(language.equals(Locale.GERMAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_germany_4));
        }else{
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_english_4));
        }

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        // The activity itself is the click listener, and onClick routes by view id.
        buttonText = findViewById(R.id.button_text);
        buttonText.setOnClickListener(this);
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Whether the touch counts as consumed is whatever the detector returns.
            return swipeDetector.detectSwipe(motionEvent);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {

        @Override
        public void toLeft() {

        }

        @Override
        public void toRight() {
            startGuidePage3();
        }
    };

    private void startGuidePage3(){
        Intent intent = new Intent(BltcGuidePage4.this, BltcGuidePage3.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The slide runs from the left because the user is moving back. finish() keeps page 4 off
        // the stack.
        overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only button_text is registered, but the id check keeps onClick from acting on any other
        // view that might call it.
        if(v.getId() == R.id.button_text){
            StartBltcSystemSettingActivity();
        }
    }

    private void StartBltcSystemSettingActivity(){
        Intent intent = new Intent(BltcGuidePage4.this, BltcBleSystemSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // eBEE_position comes from the base activity and is passed as the "POSITION" extra.
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
        // No override transition is set here, so the default animation plays before this page
        // closes.
        finish();
    }

    /**
     * Back presses are swallowed, so leaving the guide takes a swipe or the settings button.
     */
    @Override
    public void onBackPressed() {

    }
}
