/*
 * Adds a bubble view with a text label above a seek bar's thumb. At construction it inflates the
 * bubble, adds it to the hosting Activity's content view, so the context must be an Activity, and
 * registers itself as its own change listener. A listener passed to setOnSeekBarChangeListener is
 * stored and called after the bubble has been handled. Each progress change and each draw moves
 * the bubble back over the thumb, and the display mode decides whether tracking shows or hides it.
 * The bubble is removed from the content view on detach and added back on attach.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.view.ViewCompat;

import tw.com.ralmefen.bncblegateway.R;

public class BubbleChatSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
	private final String TAG = getClass().getSimpleName();
	public enum BubbleChatDisplayMode{
		AlwaysOff,
		AutoHide,
		AlwaysOn
	}
	private RelativeLayout bubbleLayout;
	private RelativeLayout mBubbleChat;
	private TextView mBubbleText;
	private float xInActivity;
	private float yInActivity;
	private Context mContext;
	private ViewGroup mViewGroup;
	private OnSeekBarChangeListener mListener = null;
	private BubbleChatDisplayMode mDisplayMode = BubbleChatDisplayMode.AutoHide;
	public BubbleChatSeekBar(Context context) {
		super(context);
		init(context);
	}

	public BubbleChatSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BubbleChatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void setDisplayMode(BubbleChatDisplayMode mode){
		mDisplayMode = mode;
		if (mode == BubbleChatDisplayMode.AlwaysOn){
			setBubbleChatVisibility(View.VISIBLE);
		} else {
			setBubbleChatVisibility(View.INVISIBLE);
		}
	}

	private void init(Context context){
		mContext = context;
		addBubbleChat();
		super.setOnSeekBarChangeListener(this);
	}
	private void addBubbleChat(){
		// The bubble is inflated without a parent, so its 60 by 40 dp size is set explicitly
		// through layout params.
		mBubbleChat = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_bubble_chat, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dpToPx(mContext, 60), dpToPx(mContext, 40));
		mBubbleChat.setLayoutParams(layoutParams);
		mBubbleText = (TextView) mBubbleChat.findViewById(R.id.text_message);
		bubbleLayout = (RelativeLayout) mBubbleChat.findViewById(R.id.bubble_view_layout);
		mViewGroup = ((Activity) (mContext)).findViewById(android.R.id.content);
		mViewGroup.addView(mBubbleChat);
		// A translation Z of 99 raises the bubble above the other views in the content view.
		ViewCompat.setTranslationZ(mBubbleChat, 99);
		// The transparent view behind the bubble is only shown from API 29 on
		View emptyClickableView = mBubbleChat.findViewById(R.id.empty);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			emptyClickableView.setVisibility(View.GONE);
		} else {
			emptyClickableView.setVisibility(View.VISIBLE);
		}
		// During construction mDisplayMode is still AutoHide, so the bubble starts invisible until
		// a subclass calls setDisplayMode, as BrightnessBar does with AlwaysOn.
		if (mDisplayMode == BubbleChatDisplayMode.AlwaysOn){
			mBubbleChat.setVisibility(View.VISIBLE);
		} else {
			mBubbleChat.setVisibility(View.INVISIBLE);
		}
	}

	public void setBubbleLayout(FrameLayout.LayoutParams params){
		bubbleLayout.setLayoutParams(params);
	}

	public void setBubbleText(String text){
		mBubbleText.postInvalidate();
		mBubbleText.setText(text);
	}
	/**
	 * Takes the thumb's left edge in the bar's own coordinates, and when the thumb offset is 0
	 * adds half the thumb's width to reach its centre. It centres the bubble horizontally on that
	 * point and places it the bar's height plus the bubble's height above the bar's top. For
	 * example, a bar at left 20 and top 500 with a height of 40, a thumb x of 100 and a 120 by 100
	 * bubble gives x = 60 and y = 360.
	 */
	private void updateBubbleChat(SeekBar seekBar){
		Drawable thumb = getThumb();
		int thumbX = thumb.copyBounds().left;
		int thumbW = thumb.getIntrinsicWidth();
		if (getThumbOffset() == 0){
			thumbX = thumbX + (thumbW / 2);
		}
		int seekbarTop = getRelativeTop(seekBar);
		int seekbarLeft = getRelativeLeft(seekBar);
		mBubbleChat.setX(seekbarLeft + thumbX - (mBubbleChat.getWidth() / 2));
		int seekbar_height = seekBar.getHeight();
		int bubbleHeight = mBubbleChat.getHeight();
		int yDiff = seekbarTop - seekbar_height - bubbleHeight;
		mBubbleChat.setY(yDiff);
	}

	/**
	 * Gets the position in window coordinates relative to the content view that holds the bubble.
	 */
	private int getRelativeLeft(View myView) {
		int[] viewLocation = new int[2];
		int[] groupLocation = new int[2];
		myView.getLocationInWindow(viewLocation);
		mViewGroup.getLocationInWindow(groupLocation);
		return viewLocation[0] - groupLocation[0];
	}

	private int getRelativeTop(View myView) {
		int[] viewLocation = new int[2];
		int[] groupLocation = new int[2];
		myView.getLocationInWindow(viewLocation);
		mViewGroup.getLocationInWindow(groupLocation);
		return viewLocation[1] - groupLocation[1];
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The first attach finds the bubble already added by addBubbleChat. The parent check
		// avoids adding it twice, while a bubble removed on detach is added again.
		if (mBubbleChat.getParent() == null) {
			mViewGroup.addView(mBubbleChat);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mViewGroup.removeView(mBubbleChat);
		super.onDetachedFromWindow();
	}

	private void setBubbleChatVisibility(int visibility){
		mBubbleChat.setVisibility(visibility);
	}

	/**
	 * Rounds to the nearest pixel. At a density of 2.0, 60 dp gives 120.5, which becomes 120 px.
	 */
	private int dpToPx(Context context, float dp){
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return (int) (dp * displayMetrics.density + 0.5f);
	}
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Stopping hides the bubble in AutoHide and AlwaysOff. Starting shows it in AutoHide and
		// AlwaysOn.
		if (mDisplayMode != BubbleChatDisplayMode.AlwaysOn){
			setBubbleChatVisibility(View.INVISIBLE);
		}
		if (mListener != null)
			mListener.onStopTrackingTouch(seekBar);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mDisplayMode != BubbleChatDisplayMode.AlwaysOff){
			setBubbleChatVisibility(View.VISIBLE);
		}
		if (mListener != null)
			mListener.onStartTrackingTouch(seekBar);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateBubbleChat(seekBar);
		if (mListener != null)
			mListener.onProgressChanged(seekBar, progress, fromUser);
	}
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateBubbleChat(this);
	}

	/**
	 * Making the bar visible shows the bubble only in AlwaysOn. Hiding the bar with INVISIBLE or
	 * GONE gives the bubble the same state.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			if (mDisplayMode == BubbleChatDisplayMode.AlwaysOn){
				mBubbleChat.setVisibility(View.VISIBLE);
			}
		} else {
			mBubbleChat.setVisibility(visibility);
		}
	}
}
