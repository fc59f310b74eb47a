/*
 * An hour/minute picker dialog whose views are all built in code by init, so the constructor must
 * run init before it can set the picker values. Confirm passes the pickers' current values to
 * mTimeSetListener, when one is set, and then dismisses; cancel only dismisses. The title is set
 * through the String overload of setTitle, which writes into the dialog's own title view.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import tw.com.ralmefen.bncblegateway.R;

/**
 * Hour/minute picker dialog, the twin of BltcDialogDatePicker. Hours run 0 to 23 and minutes 0 to
 * 59. Confirm reports the picker values and closes; cancel only closes.
 */
public class BltcDialogTimePicker extends Dialog {

    private Context mContext;
    private TextView mTitle;
    private Button mButtonPostive;
    private Button mButtonNegative;
    private NumberPicker mPickerHour;
    private NumberPicker mPickerMinute;

    public OnTimeSetListener mTimeSetListener;

    public BltcDialogTimePicker(Context context, OnTimeSetListener listener, int hourOfDay, int minute) {
        super(context);
        // The pickers exist only after init, so the setValue calls below must follow it.
        init(context);
        mTimeSetListener = listener;
        mPickerHour.setValue(hourOfDay);
        mPickerMinute.setValue(minute);
    }

    /**
     * The dialog has no layout file of its own: title, the two pickers and the two buttons are
     * built here.
     */
    private void init(Context context) {
        mContext = context;
        // The window feature has to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = mContext.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and scaled by density; at density 2.0 the 16 dp padding is 32 px.
        int padding = (int) (16 * density);

        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        root.setBackground(background);

        mTitle = new TextView(mContext);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setTextSize(18);
        root.addView(mTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout pickers = new LinearLayout(mContext);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setGravity(Gravity.CENTER);
        mPickerHour = new NumberPicker(mContext);
        mPickerHour.setMinValue(0);
        mPickerHour.setMaxValue(23);
        mPickerMinute = new NumberPicker(mContext);
        mPickerMinute.setMinValue(0);
        mPickerMinute.setMaxValue(59);
        // Two digits, so 7:05 reads "07" "05".
        mPickerHour.setFormatter(NumberPicker.getTwoDigitFormatter());
        mPickerMinute.setFormatter(NumberPicker.getTwoDigitFormatter());
        TextView colon = new TextView(mContext);
        colon.setText(":");
        colon.setTextColor(Color.BLACK);
        colon.setTextSize(20);
        // Each picker is 64 by 160 dp, with the colon between them sized to its text.
        pickers.addView(mPickerHour, new LinearLayout.LayoutParams((int) (64 * density), (int) (160 * density)));
        pickers.addView(colon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pickers.addView(mPickerMinute, new LinearLayout.LayoutParams((int) (64 * density), (int) (160 * density)));
        root.addView(pickers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        mButtonNegative = new Button(mContext);
        mButtonNegative.setText(mContext.getString(R.string.button_cancel));
        mButtonNegative.setOnClickListener(view -> clickNegative());
        mButtonPostive = new Button(mContext);
        mButtonPostive.setText(mContext.getString(R.string.button_confirm));
        mButtonPostive.setOnClickListener(view -> clickPositive());
        // Width 0 with weight 1 splits the row evenly between the two buttons; cancel is added
        // first, so it sits on the left.
        buttons.addView(mButtonNegative, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(mButtonPostive, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        //去除預設的背景顏色，避免一包覆盤白角
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void clickPositive() {
        // With no listener set, confirm just closes like cancel.
        if (mTimeSetListener != null) {
            // Reports hour 0 to 23 and minute 0 to 59 as plain numbers, so "07" "05" arrives as 7
            // and 5.
            mTimeSetListener.onTimeSet(this, mPickerHour.getValue(), mPickerMinute.getValue());
        }
        this.dismiss();
    }

    private void clickNegative() {
        this.dismiss();
    }

    /**
     * This overload takes a String only; a non-String CharSequence goes to Dialog.setTitle
     * instead, whose window title FEATURE_NO_TITLE hides.
     */
    public void setTitle(String value) {
        mTitle.setText(value);
    }

    /**
     * The dialog itself is passed along so one listener can tell several pickers apart.
     */
    public interface OnTimeSetListener {
        void onTimeSet(BltcDialogTimePicker view, int hourOfDay, int minute);
    }
}
