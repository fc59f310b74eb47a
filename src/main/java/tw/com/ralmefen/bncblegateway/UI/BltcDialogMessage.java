/*
 * Shows a title-less message dialog with a title, a message inside a ScrollView and a single
 * button. Clicking the button calls the optional listener and then dismisses the dialog; touching
 * outside does not close it. setContentHeight fixes the scroll area's height so that a long
 * message scrolls inside it instead of growing the dialog.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcDialogMessage extends Dialog implements View.OnClickListener {

    private Context mContext;
    private ScrollView scrollView;
    private TextView mTitle;
    private TextView mMessage;
    private Button mButtonPostive;

    private OnButtonClickListener mListener = null;

    public BltcDialogMessage(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_message);
        //去除預設的背景顏色，避免一包覆盤白角
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView) findViewById(R.id.dialog_bltc_message);
        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(this);
        setCanceledOnTouchOutside(false);

        // Looked up here so that setContentHeight can change its layout params later.
        scrollView = (ScrollView) findViewById(R.id.dialog_content_scroll_view);
    }

    /**
     * The height is in pixels, or a LayoutParams constant such as WRAP_CONTENT. The cast requires
     * the ScrollView's parent in the layout to be a LinearLayout.
     */
    public void setContentHeight(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        params.height = height;
        scrollView.setLayoutParams(params);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    /**
     * Only the positive button has a case; the listener runs before dismiss(), and without a
     * listener the button just closes the dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_bltc_button_positive: {

                if (mListener != null) {
                    mListener.onPositiveButtonClick(view);
                }
                this.dismiss();
            }
            break;
        }
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    public void setButtonName(String positive) {
        mButtonPostive.setText(positive);
    }

    public enum BltcDialogMode {
        SHOW_CONFIRM,
        SHOW_MESSAGE,
        INPUT_TEXT
    }

    /**
     * One callback, for the one button.
     */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);
    }
}
