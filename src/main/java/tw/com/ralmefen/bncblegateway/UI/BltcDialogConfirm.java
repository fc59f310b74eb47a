/*
 * Shows a title-less confirm dialog with a title, a message and two buttons whose labels can be
 * replaced. Clicking a button calls the matching OnButtonClickListener method, if one is set, and
 * then dismisses the dialog. Touching outside does not close it. The views are looked up in the
 * constructor, so the text setters work whether they are called before or after show().
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcDialogConfirm extends Dialog implements View.OnClickListener {

    private Context mContext;
    private TextView mTitle;
    private TextView mMessage;
    private Button mButtonPostive;
    private Button mButtonNegative;

    private Runnable mRunnablePositive = null;
    private Runnable mRunnableNegative = null;
    private OnButtonClickListener mListener = null;

    public BltcDialogConfirm(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_confirm);
        //去除預設的背景顏色，避免一包覆盤白角
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView) findViewById(R.id.dialog_bltc_message);
        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);

        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
    }

    /**
     * The window title feature is removed, so this String overload writes into the layout's own
     * title view. A CharSequence or resource-id argument goes to Dialog.setTitle instead and is
     * not shown here.
     */
    public void setTitle(String value) {
        mTitle.setText(value);
    }

    public void setMessage(String value) {
        mMessage.setText(value);
    }

    /**
     * Both labels are replaced together; pass the current text to keep one of them.
     */
    public void setButtonName(String positive, String negative) {
        mButtonPostive.setText(positive);
        mButtonNegative.setText(negative);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The listener runs before dismiss(). If no listener is set, either button just closes the
        // dialog.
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

    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);

        void onNegativeButtonClick(View view);
    }
}
