/*
 * Shows a title-less dialog with a title and a message, with no button handling in this class.
 * Touching outside does not close it, so it closes through cancel, such as the back key, or
 * through the caller's dismiss().
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcDialogInfo extends Dialog {

    private Context mContext;
    private TextView mTitle;
    private TextView mMessage;

    public BltcDialogInfo(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_info);
        //去除預設的背景顏色，避免一包覆盤白角
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView) findViewById(R.id.dialog_bltc_message);

        setCanceledOnTouchOutside(false);
    }

    /**
     * The window title feature is removed, so this String overload writes into the layout's own
     * title view instead of the window title.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }



    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);

        void onNegativeButtonClick(View view);
    }
}
