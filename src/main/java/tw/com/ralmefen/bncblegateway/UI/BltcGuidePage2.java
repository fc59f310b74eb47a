/*
 * Shows the second page of a swipeable welcome guide as a full-screen image in the device
 * language. onCreate picks the background and connects the content layout's touch events to a
 * LiteSwipeDetector. The detector's callbacks open a neighbouring page, then finish this one, so
 * one guide page at a time stays on the back stack.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;

public class BltcGuidePage2 extends Bltc_eBEEActivity {
    private ConstraintLayout contentLayout;

    private LiteSwipeDetector swipeDetector;

    private boolean isMeshSettingLegal;
    private boolean isShowCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page2);

        contentLayout = findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        // Only the language code is compared, so Locale.TAIWAN matches any "zh" locale, including
        // mainland Chinese. A French device, for example, falls through to the English image.
        String language = Locale.getDefault().getLanguage();
        if(language.equals(Locale.JAPANESE.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_japan_2));
        }else if(language.equals(Locale.TAIWAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_chinese_2));
        }else if(language.equals(Locale.GERMAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_germany_2));
        }else{
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_english_2));
        }

        // The listener fields are already initialised here. The touch listener reads swipeDetector
        // on each event, and events arrive only after this assignment.
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The detector's result is returned unchanged, so it decides whether the layout treats
            // the touch as consumed.
            return swipeDetector.detectSwipe(motionEvent);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {

        @Override
        public void toLeft() {
            startGuidePage3();
        }

        @Override
        public void toRight() {
            startGuidePage1();
        }
    };

    private void startGuidePage3(){
        Intent intent = new Intent(BltcGuidePage2.this, BltcGuidePage3.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Called straight after startActivity so the slide pair replaces the default transition.
        overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        finish();
    }

    private void startGuidePage1(){
        Intent intent = new Intent(BltcGuidePage2.this, BltcGuidePage1.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
        finish();
    }

    /**
     * The empty body stops the back key from closing the guide.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Pair-mode and OTA-mode notices from the base activity are ignored on this page.
     */
    @Override
    protected void ebee_notifyPairMode(String meshName, boolean isPairMode) {

    }

    @Override
    protected void ebee_notifyOTAMode(String meshname, boolean isOTAMode) {

    }
}
