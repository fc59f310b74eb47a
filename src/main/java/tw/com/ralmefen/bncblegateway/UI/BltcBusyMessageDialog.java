/*
 * Shows a title-less busy dialog with a progress bar and a message line, using the same style as
 * the plain busy dialog. Touching outside does not close it, and it has no cancel callback.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcBusyMessageDialog extends Dialog {
    private Context mContext;
    private ProgressBar mProgressBusy;
    private TextView message;

    public BltcBusyMessageDialog(Context context) {
        super(context, R.style.BltcBusyDialog);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_busy_message_dialog);
        mProgressBusy = (ProgressBar) findViewById(R.id.progress_busy);
        mProgressBusy.getMax();
        setCanceledOnTouchOutside(false);
    }

    /**
     * The TextView is looked up again on each call, so the message can be set at any time after
     * construction.
     */
    public void setMessage(String _message) {
        message = (TextView) findViewById(R.id.busy_message);
        message.setText(_message);
    }

    public void setProgress(int _progress) {
        mProgressBusy.setProgress(_progress);
    }

    /**
     * Wraps in the same way as the plain busy dialog: with max 100, 95 plus 10 gives 105, which
     * becomes 5.
     */
    public void increaseProgress(int value) {
        int currentValue = mProgressBusy.getProgress();
        int setValue = currentValue + value;
        if (setValue >= mProgressBusy.getMax())
            setValue -= mProgressBusy.getMax();

        mProgressBusy.setProgress(setValue);
    }
}
