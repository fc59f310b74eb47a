/*
 * Shows the third welcome-guide page: a full-screen image chosen by device language, with swipe
 * navigation between pages 2 and 4. A LiteSwipeDetector receives every touch on the content layout
 * and calls back toLeft or toRight. Each callback starts the target page and finishes this one,
 * using slide animations that match the swipe direction.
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

public class BltcGuidePage3 extends Bltc_eBEEActivity {
    private ConstraintLayout contentLayout;

    private LiteSwipeDetector swipeDetector;

    private boolean isMeshSettingLegal;
    private boolean isShowCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_guide_page3);

        contentLayout = findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        // The match is made on language alone. A "de-AT" locale gets the German image, "zh-CN" the
        // Chinese one, and anything unlisted gets English.
        String language = Locale.getDefault().getLanguage();
        if(language.equals(Locale.JAPANESE.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_japan_3));
        }else if(language.equals(Locale.TAIWAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_chinese_3));
        }else if(language.equals(Locale.GERMAN.getLanguage())) {
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_germany_3));
        }else{
            contentLayout.setBackground(getResources().getDrawable(R.drawable.welcome_page_english_3));
        }

        // The swipeListener field was built before onCreate ran, so it can be handed over here.
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Each MotionEvent goes to the detector, which reports a completed swipe through
            // swipeListener.
            return swipeDetector.detectSwipe(motionEvent);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {

        @Override
        public void toLeft() {
            startGuidePage4();
        }

        @Override
        public void toRight() {
            startGuidePage2();
        }
    };

    private void startGuidePage4(){
        Intent intent = new Intent(BltcGuidePage3.this, BltcGuidePage4.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The slide animations need to follow startActivity directly. finish() then removes page
        // 3, so back navigation never reaches it.
        overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        finish();
    }

    private void startGuidePage2(){
        Intent intent = new Intent(BltcGuidePage3.this, BltcGuidePage2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
        finish();
    }

    /**
     * With no body, a back press does nothing here.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Mesh notices from the base activity have no effect on this page.
     */
    @Override
    protected void ebee_notifyPairMode(String meshName, boolean isPairMode) {

    }

    @Override
    protected void ebee_notifyOTAMode(String meshname, boolean isOTAMode) {

    }
}
