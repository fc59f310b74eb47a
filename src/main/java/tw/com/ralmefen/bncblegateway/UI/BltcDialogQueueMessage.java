package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;

/**
 * Message dialog that shows queued messages one after another. The button closes the current
 * message and shows the next at once, so isShowing stays true until the queue is empty.
 */
public class BltcDialogQueueMessage extends BltcDialogMessage {

    private final LinkedList<String[]> mQueue = new LinkedList<>();

    public BltcDialogQueueMessage(Context context) {
        super(context);
    }

    /**
     * Adds a message to the end of the queue; show displays it when its turn comes.
     */
    public synchronized void offer(String title, String message, String positiveButtonName) {
        mQueue.offer(new String[]{title, message, positiveButtonName});
    }

    /**
     * Shows the head of the queue. While a message is on screen this does nothing; the next one
     * follows when the button is pressed.
     */
    @Override
    public void show() {
        if (isShowing()) {
            return;
        }
        String[] next;
        synchronized (this) {
            next = mQueue.poll();
        }
        if (next != null) {
            setTitle(next[0]);
            setMessage(next[1]);
            setButtonName(next[2]);
            super.show();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        show();
    }
}
