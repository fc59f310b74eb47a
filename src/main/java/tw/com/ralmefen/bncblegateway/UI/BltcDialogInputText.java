/*
 * Shows a title-less dialog with a title, an editable text field and two buttons. Unlike the
 * confirm and message dialogs, a button click only notifies the OnButtonClickListener and never
 * dismisses the dialog. The listener therefore chooses whether to read getInputText, call
 * dismiss(), or keep the dialog open.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcDialogInputText extends Dialog implements View.OnClickListener {

    private Context mContext;
    private TextView mTitle;
    private EditText mInputText;
    private Button mButtonPostive;
    private Button mButtonNegative;

    private OnButtonClickListener mListener = null;

    public BltcDialogInputText(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_input_text);
        //去除預設的背景顏色，避免一包覆盤白角
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mInputText = (EditText) findViewById(R.id.dialog_bltc_edit_text);
        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);

        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
    }

    public void setTitle(String value) {
        mTitle.setText(value);
    }

    /**
     * Prefills the field and replaces whatever text is currently in it.
     */
    public void setInputText(String value) {
        mInputText.setText(value);
    }

    public void setButtonName(String positive, String negative) {
        mButtonPostive.setText(positive);
        mButtonNegative.setText(negative);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Neither branch calls dismiss(). If no listener is set, the buttons do nothing, and
        // touching outside will not close the dialog either.
        switch (view.getId()) {
            case R.id.dialog_bltc_button_positive: {

                if (mListener != null) {
                    mListener.onPositiveButtonClick(view);
                }
            }
            break;
            case R.id.dialog_bltc_button_negative: {
                if (mListener != null) {
                    mListener.onNegativeButtonClick(view);
                }
            }
            break;
        }
    }

    /**
     * Returns the field's current text. It is never cleared by this class, so it may still hold
     * text from an earlier showing.
     */
    public String getInputText() {
        return this.mInputText.getText().toString();
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);

        void onNegativeButtonClick(View view);
    }
}
