/*
 * A horizontal bar holding two buttons, inflated from a layout, that turns taps on either button
 * into clickLeft or clickRight calls on one optional listener. Every constructor runs init, so
 * both buttons exist before any setter or getter is used. The setters only change the text,
 * background or enabled state of the inner buttons.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import tw.com.ralmefen.bncblegateway.R;

/**
 * 自定義雙按鈕元件
 */

public class BltcTwoButtonBar extends LinearLayout implements View.OnClickListener{

    private Context mContext;

    private Button mButtonLeft;

    private Button mButtonRight;
    private OnTwoButtonClickListener mListener = null;

    public BltcTwoButtonBar(Context context) {
        super(context);
        init(context);
    }

    public BltcTwoButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BltcTwoButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflating with this as the root attaches the layout's children to the bar itself, which is
     * why findViewById can then find both buttons. The bar then registers itself as their click
     * listener.
     */
    private void init(Context context) {
        mContext = context;
        inflate(context, R.layout.widget_two_button_bar, this);
        mButtonLeft = (Button) findViewById(R.id.button_raduis_left);
        mButtonRight = (Button) findViewById(R.id.button_raduis_right);
        mButtonLeft.setOnClickListener(this);
        mButtonRight.setOnClickListener(this);
    }

    /**
     * 設置左邊按鈕字串
     *
     * @param name
     */
    public void setLeftButtonName(String name) {
        mButtonLeft.setText(name);
    }

    /**
     * 設置右邊按鈕字串
     *
     * @param name
     */
    public void setRightButtonName(String name) {
        mButtonRight.setText(name);
    }

    /**
     * The id is a resource id applied as the left button's background, replacing whatever
     * background it had.
     */
    public void setLeftButtonColor(int id) {
        mButtonLeft.setBackgroundResource(id);
    }
    public void setLeftButtonEnable(boolean enabled){
        mButtonLeft.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view id. With no listener set, a tap on either button does
        // nothing.
        switch (v.getId()) {
            case R.id.button_raduis_left:
                if (mListener != null)
                    mListener.clickLeft();
                break;
            case R.id.button_raduis_right:
                if (mListener != null)
                    mListener.clickRight();
                break;
        }

    }

    public interface OnTwoButtonClickListener {
        void clickLeft();

        void clickRight();
    }


    /**
     * Only one listener is kept: a later call replaces the earlier one, and null turns click
     * forwarding off.
     */
    public void setOnTwoButtonClickListener(OnTwoButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * 取得右邊按鈕字串
     *
     * @return
     */
    public String getRightButtonName() {
        return mButtonRight.getText().toString();
    }
}
