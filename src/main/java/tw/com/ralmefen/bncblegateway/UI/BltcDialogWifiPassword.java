/*
 * Builds a Wi-Fi password dialog entirely in code and hands its button clicks to a listener of
 * BltcDialogChangePassword's listener type. Each show() empties both fields first. On the positive
 * button the caller is expected to call wifiPasswordPositive() to validate, and only after a
 * result of 4 read getNewPassword() and dismiss. The negative button tells the listener and then
 * closes the dialog itself.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Wi-Fi password form: the password and its confirmation. Unlike BltcDialogChangePassword the
 * positive button does not close the dialog; the listener checks wifiPasswordPositive and
 * dismisses it only when the password is accepted, so a warning leaves the typed text in place.
 */
public class BltcDialogWifiPassword extends Dialog implements View.OnClickListener {

    private Context mContext;
    private EditText mNewPwd;
    private EditText mConfirmPwd;

    private Button mButtonPostive;
    private Button mButtonNegative;

    /**
     * When null, the positive button does nothing and the negative button only dismisses.
     */
    private BltcDialogChangePassword.OnButtonClickListener mListener = null;

    public BltcDialogWifiPassword(Context context) {
        super(context);
        initial(context);
    }

    /**
     * The dialog has no layout file of its own: the message, the two fields and the two buttons
     * are built here.
     */
    private void initial(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sizes are given in dp and scaled by density, e.g. 16 dp padding becomes 32 px at density
        // 2.0.
        float density = mContext.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        root.setBackground(background);

        TextView title = new TextView(mContext);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        title.setText(mContext.getString(R.string.gateway_add_wifi_alert_password));
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The hints are fixed strings passed in here, not string resources like the title and
        // buttons.
        mNewPwd = newPasswordField("Password");
        root.addView(mNewPwd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mConfirmPwd = newPasswordField("Confirm password");
        root.addView(mConfirmPwd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        mButtonNegative = new Button(mContext);
        mButtonNegative.setText(mContext.getString(R.string.button_cancel));
        mButtonNegative.setOnClickListener(this);
        mButtonPostive = new Button(mContext);
        mButtonPostive.setText(mContext.getString(R.string.button_confirm));
        mButtonPostive.setOnClickListener(this);
        // Width 0 with weight 1 gives each button half the row, with cancel on the left.
        buttons.addView(mButtonNegative, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(mButtonPostive, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        //去除預設的背景顏色，避免一包覆盤白角
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // A tap outside the dialog does not close it, so a half-typed password is not lost by
        // accident.
        setCanceledOnTouchOutside(false);
    }

    private EditText newPasswordField(String hint) {
        EditText field = new EditText(mContext);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextColor(Color.BLACK);
        // The password variation masks the typed characters.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }

    @Override
    public void show() {
        //每次把資料清掉
        mNewPwd.setText("");
        // Clearing before super.show() means a reopened dialog starts empty instead of showing the
        // last entry.
        mConfirmPwd.setText("");

        super.show();
    }

    public void setOnButtonClickListener(BltcDialogChangePassword.OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by comparing against the two button fields, so clicks from any
        // other view are ignored.
        if (view == mButtonPostive) {
            // Not dismissed here: the listener closes the dialog once wifiPasswordPositive
            // returns 4.
            if (mListener != null) {
                mListener.onPositiveButtonClick(view);
            }
        } else if (view == mButtonNegative) {
            if (mListener != null) {
                mListener.onNegativeButtonClick(view);
            }
            // Cancel closes the dialog whether or not a listener is set.
            this.dismiss();
        }
    }

    /**
     * Returns the first failing check, in order: 1 a field empty, 2 a field under 8 characters,
     * 3 confirmation differs, 4 all checks passed.
     */
    public int wifiPasswordPositive() {
        String newPwd = mNewPwd.getText().toString();
        String confirmPwd = mConfirmPwd.getText().toString();

        // This logs only the lengths, never the passwords themselves.
        ShowMessenge.DbgLog(getClass().getSimpleName(), "New: " + newPwd.length() + ", Confirm: " + confirmPwd.length());

        // Traced examples: "abc" with an empty confirmation gives 1, two 7-character entries give
        // 2, "abcdefgh" with "abcdefgi" gives 3, and two equal 8-character entries give 4.
        if (newPwd.equals("") || confirmPwd.equals("")) {
            return 1;
        } else if (newPwd.length() < 8 || confirmPwd.length() < 8) {
            return 2;
        } else if (!newPwd.equals(confirmPwd)) {
            return 3;
        }

        return 4;
    }

    public String getNewPassword() {
        // Returns the field as typed, read fresh on each call; it is only meaningful once
        // wifiPasswordPositive has returned 4.
        return mNewPwd.getText().toString();
    }
}
