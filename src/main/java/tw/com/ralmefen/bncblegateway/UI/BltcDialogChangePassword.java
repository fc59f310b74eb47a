/*
 * Shows a title-less dialog with three password fields (original, new, confirm) and two buttons.
 * Each button first calls the optional OnButtonClickListener and then dismisses the dialog. The
 * listener can check the input with changePasswordPositive and read it with the getters. The text
 * stays in the fields after dismiss and is cleared only by show() or setClear(), so it must be
 * read before the dialog is shown again.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcDialogChangePassword extends Dialog implements View.OnClickListener {

    private Context mContext;
    private EditText mDeviceNameEdt;
    private EditText mOriginalPwd;
    private EditText mNewPwd;
    private EditText mConfirmPwd;

    private Button mButtonPostive;
    private Button mButtonNegative;

    private Runnable mRunnablePositive = null;
    private Runnable mRunnableNegative = null;
    private OnButtonClickListener mListener = null;

    public BltcDialogChangePassword(Context context) {
        super(context);
        initial(context);
    }

    private void initial(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_change_password);
        //去除預設的背景顏色，避免一包覆盤白角
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mOriginalPwd = (EditText) findViewById(R.id.gateway_setting_change_password_original);
        mNewPwd = (EditText) findViewById(R.id.new_password);
        mConfirmPwd = (EditText) findViewById(R.id.confirm_password);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);

        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);

        setCanceledOnTouchOutside(false);

    }

    /**
     * Because the fields are emptied here, one instance can be shown many times without earlier
     * entries reappearing.
     */
    @Override
    public void show() {
        //每次把資料清掉
        mOriginalPwd.setText("");
        mNewPwd.setText("");
        mConfirmPwd.setText("");

        super.show();
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The listener runs before dismiss(), while the fields still hold the typed text. If no
        // listener is set, either button just closes the dialog.
        switch (view.getId()) {
            case R.id.dialog_bltc_button_positive: {

                if (mListener != null) {
                    mListener.onPositiveButtonClick(view);
                }
                this.dismiss();
            }
            break;
            case R.id.dialog_bltc_button_negative: {
                if (mListener != null) {
                    mListener.onNegativeButtonClick(view);
                }
                this.dismiss();
            }
            break;
        }
    }

    /**
     * Returns a status code from rules checked in order, and the first rule that fails wins: 1 if
     * any field is empty, 2 if any field is shorter than 8 chars, 3 if the new password equals the
     * original, 4 if confirm differs from new, and 5 if all checks pass. For example, original
     * "abcdefgh", new "abcdefgh1" and confirm "abcdefgh2" pass the first three checks and return
     * 4.
     */
    public int changePasswordPositive() {
        String oriPwd = mOriginalPwd.getText().toString();
        String newPwd = mNewPwd.getText().toString();
        String confirmPwd = mConfirmPwd.getText().toString();
        char[] oriChar = oriPwd.toCharArray();
        char[] newChar = newPwd.toCharArray();
        char[] confirmChar = confirmPwd.toCharArray();
        int oriSize = oriChar.length;
        int newSize = newChar.length;
        int confirmSize = confirmChar.length;

        // Only the three lengths are logged, not the text.
        ShowMessenge.DbgLog(getClass().getSimpleName(), "Ori: " + oriSize + ", New: " + newSize + ", Confirm: " + confirmSize);

        // Emptiness is tested before length, so an empty field gives 1 rather than 2.
        if (oriPwd.equals("") || newPwd.equals("") || confirmPwd.equals("")) {
            return 1;
        } else if (oriSize < 8 || newSize < 8 || confirmSize < 8) {
            return 2;
        } else if (oriPwd.equals(newPwd)) {
            return 3;
        } else if (!newPwd.equals(confirmPwd)) {
            return 4;
        }

        return 5;
    }

    /**
     * Empties all three fields without showing the dialog, and makes the original-password field
     * focusable again, including in touch mode.
     */
    public void setClear() {
        mNewPwd.setText("");
        mConfirmPwd.setText("");
        mOriginalPwd.setText("");
        mOriginalPwd.setFocusableInTouchMode(true);
        mOriginalPwd.setFocusable(true);
    }

    public void setDeviceName(String name) {
        mDeviceNameEdt.setText(name);
    }

    public String getDevieceName() {
        return mDeviceNameEdt.getText().toString();
    }

    /**
     * Returns the field's current text, which is still there after dismiss() until show() or
     * setClear() runs.
     */
    public String getOriginalPassword() {
        return mOriginalPwd.getText().toString();
    }

    public String getNewPassword() {
        return mNewPwd.getText().toString();
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);

        void onNegativeButtonClick(View view);
    }
}
