/*
 * Shows a year/month/day picker dialog made of three NumberPickers and returns the chosen date
 * through OnDateSetListener when the positive button is pressed. A Calendar tracks the selected
 * year and month so that the day picker's range matches the month's length. The year and month
 * listeners update that Calendar and recompute the range. Months are zero-based (0 to 11, as in
 * Calendar.MONTH) and are labelled from a string array. The constructor calls init first, because
 * the picker fields are only assigned there.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;

import tw.com.ralmefen.bncblegateway.R;

public class BltcDialogDatePicker extends Dialog {

    private Context mContext;
    private TextView mTitle;
    private Button mButtonPostive;
    private Button mButtonNegative;
    private NumberPicker mPickerYear;
    private NumberPicker mPickerMonth;
    private NumberPicker mPickerDay;
    /**
     * Holds the selected year and month for range lookups. Its day field is moved to 1 and then to
     * the month's last day by setPickerDayRange, so it does not follow the day picker.
     */
    private Calendar mCalendar;
    private String[] displayMonth;

    private String TAG = this.getClass().getSimpleName();
    public OnDateSetListener mDateSetListener;

    /**
     * month is zero-based. For a leap year and month 1, the day range becomes 1 to 29, and the
     * year range becomes year-2 to year+2.
     */
    public BltcDialogDatePicker(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context);
        init(context);
        mDateSetListener = listener;
        mCalendar = Calendar.getInstance();
        mCalendar.set(year, month, dayOfMonth);

        //初始化物件時, 主動調整目號的範圍
        setPickerDayRange();
        // Replaces the placeholder year range from init with one centred on the given year, before
        // setValue, so the requested year lies inside the range.
        updateYearRange(year - 2, year + 2);

        // With wrapping off, the wheel stops at the range ends. The year listener re-centres the
        // range on every change, so scrolling can still go on.
        mPickerYear.setWrapSelectorWheel(false);
        mPickerYear.setValue(year);
        // The day is set after its range is computed, so it is checked against the real month
        // length.
        mPickerMonth.setValue(month);
        mPickerDay.setValue(dayOfMonth);
    }

    private void setPickerDayRange() {
        // Start from the first day so a shorter month does not roll over into the next one
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);

        // For the Gregorian calendar the actual minimum is 1. The value is read back from the
        // Calendar rather than hard-coded.
        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        int min = mCalendar.get(Calendar.DAY_OF_MONTH);

        mPickerDay.setMinValue(min);

        //get max
        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The last day depends on both month and year: month 1 gives 28 or 29, and month 3 gives
        // 30.
        int max = mCalendar.get(Calendar.DAY_OF_MONTH);
        mPickerDay.setMaxValue(max);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_date_picker_orange);
        //去除預設的背景顏色，避免一包覆盤白角
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(onClickListener);
        mButtonPostive.setText(mContext.getString(R.string.button_confirm));
        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);
        mButtonNegative.setOnClickListener(onClickListener);
        mButtonNegative.setText(mContext.getString(R.string.button_cancel));
        mPickerYear = (NumberPicker) findViewById(R.id.picker_year);

        // Placeholder range; the constructor replaces it through updateYearRange around the given
        // year.
        mPickerYear.setMinValue(2001);
        mPickerYear.setMaxValue(2005);

        Resources res = mContext.getResources();
        // The array labels picker values 0 through 11, so it is indexed by zero-based month.
        displayMonth = res.getStringArray(R.array.array_month_simple);

        mPickerMonth = (NumberPicker) findViewById(R.id.picker_month);
        mPickerMonth.setMinValue(0);
        mPickerMonth.setMaxValue(11);
        mPickerMonth.setDisplayedValues(displayMonth);

        mPickerDay = (NumberPicker) findViewById(R.id.picker_day);
        mPickerDay.setMinValue(1);
        mPickerDay.setMaxValue(30);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);

        // Only year and month get listeners, because a day change does not affect any range.
        mPickerYear.setOnValueChangedListener(mValueChangeListener);
        mPickerMonth.setOnValueChangedListener(mValueChangeListener);
    }

    /**
     * Reports the raw picker values, so the month is zero-based. The dialog closes whether or not
     * a listener is set.
     */
    private void clickPositive() {
        if (mDateSetListener != null) {
            mDateSetListener.onDateSet(this, mPickerYear.getValue(), mPickerMonth.getValue(), mPickerDay.getValue());
        }
        this.dismiss();
    }

    private void clickNegative() {
        this.dismiss();
    }

    public void setTitle(String value) {
        mTitle.setText(value);
    }

    private void updateYearRange(int min, int max) {
        mPickerYear.setMinValue(min);
        mPickerYear.setMaxValue(max);
    }

    /**
     * Takes a View visibility constant such as View.GONE. A hidden year picker still reports its
     * value in onDateSet.
     */
    public void setYearVisibilty(int value) {
        mPickerYear.setVisibility(value);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.dialog_bltc_button_positive: {
                    clickPositive();
                }
                break;
                case R.id.dialog_bltc_button_negative: {
                    clickNegative();
                }
                break;
            }
        }
    };

    /**
     * A year change updates the Calendar, re-centres the year range at value±2 (moving from 10 to
     * 12 makes the range 10 to 14), and recomputes the days so that month 1 gets 28 or 29. A month
     * change updates the Calendar month and recomputes the days.
     */
    private NumberPicker.OnValueChangeListener mValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            switch (numberPicker.getId()) {
                case R.id.picker_year: {
                    int nowYearValue = mPickerYear.getValue();
                    mCalendar.set(Calendar.YEAR, nowYearValue);
                    updateYearRange(nowYearValue - 2, nowYearValue + 2);
                    setPickerDayRange();
                }
                break;
                case R.id.picker_month: {
                    mCalendar.set(Calendar.MONTH, mPickerMonth.getValue());
                    setPickerDayRange();
                }
                break;
            }
        }
    };

    public interface OnDateSetListener {
        void onDateSet(BltcDialogDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }
}
