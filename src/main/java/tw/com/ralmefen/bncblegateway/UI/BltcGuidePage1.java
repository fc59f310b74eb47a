/*
 * First page of the welcome guide: it shows a full-screen picture chosen by the device language
 * and moves to page two when the user swipes left. The back key is disabled, so a swipe is the
 * only way forward. Pair-mode and OTA notifications cause no action on this page.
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

public class BltcGuidePage1 extends Bltc_eBEEActivity {

    private ConstraintLayout contentLayout;
    private LiteSwipeDetector swipeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page1);
        contentLayout = (ConstraintLayout) findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        // Compares only the language code, so every Chinese locale, Traditional or Simplified,
        // gets the Chinese picture because Locale.TAIWAN's language is "zh". Languages not listed
        // fall back to English.
        String language = Locale.getDefault().getLanguage();
        if (language.equals(Locale.JAPANESE.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_japan_1));
        } else if (language.equals(Locale.TAIWAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_chinese_1));
        } else if (language.equals(Locale.GERMAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_germany_1));
        } else {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_english_1));
        }

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    private void startGuidePage2() {
        Intent i = new Intent(BltcGuidePage1.this, BltcGuidePage2.class);
        // Page two starts with the new-task and clear-top flags. This page then finishes, so it is
        // not left behind page two.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    //region Cannot Back
    @Override
    public void onBackPressed() { }
    //endregion

    //region onTouch
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch on the content area goes to the swipe detector, and its result is
            // returned as whether the event was handled.
            return swipeDetector.detectSwipe(event);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            startGuidePage2();
        }

        @Override
        public void toRight() {

        }
    };
    //endregion

    //region eBEE Notifies
    @Override
    protected void ebee_notifyPairMode(String DID, boolean newPairMode) {

    }

    @Override
    protected void ebee_notifyOTAMode(String DID, boolean newOTAMode) {

    }
    //endregion
}
