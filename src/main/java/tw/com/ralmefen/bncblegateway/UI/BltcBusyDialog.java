/*
 * Shows a title-less busy dialog with a progress bar, styled by the BltcBusyDialog theme, that
 * touching outside cannot close. Progress can be set directly or stepped with increaseProgress,
 * which wraps past the maximum. A cancel, such as the back key, logs a warning and then runs the
 * optional BusyCancel callback.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.ProgressBar;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcBusyDialog extends Dialog {
    private Context mContext;
    private ProgressBar mProgressBusy;
    private BusyCancel busyCancel;

    public void setBusyCancel(BusyCancel _busyCancel) {
        busyCancel = _busyCancel;
    }

    public BltcBusyDialog(Context context) {
        super(context, R.style.BltcBusyDialog);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_busy);
        mProgressBusy = (ProgressBar) findViewById(R.id.progress_busy);
        mProgressBusy.getMax();
        setCanceledOnTouchOutside(false);
        // Runs only on cancel, not on a plain dismiss(), so closing the dialog from code does not
        // notify busyCancel.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "cancel 1");
                if (busyCancel != null)
                    busyCancel.onCancel();
            }
        });
    }

    public void setProgress(int _progress) {
        mProgressBusy.setProgress(_progress);
    }

    /**
     * Steps the bar and wraps it by subtracting the maximum once. With max 100, a current value of
     * 90 plus 15 gives 105, which becomes 5; 90 plus 10 reaches exactly 100 and becomes 0.
     */
    public void increaseProgress(int value) {
        int currentValue = mProgressBusy.getProgress();
        int setValue = currentValue + value;
        if (setValue >= mProgressBusy.getMax())
            setValue -= mProgressBusy.getMax();

        mProgressBusy.setProgress(setValue);
    }

    public interface BusyCancel {
        void onCancel();
    }
}
