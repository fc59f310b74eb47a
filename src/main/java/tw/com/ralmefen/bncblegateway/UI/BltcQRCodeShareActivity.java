/*
 * Shows the selected gateway's details as a shareable QR code image and lets the user save it to
 * external storage. onResume finds the current gateway's stored record by mDID and encodes its
 * provideStr() text in the background into a 200 dp QR code with a logo. It then pads the code
 * onto a 300 dp white square and draws the shortened device name near the bottom. The save button
 * passes the displayed bitmap to ExternalStorage, whose callback asks the media scanner to index
 * the written file and then shows a toast.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcQRCodeShareActivity extends Bltc_eBEEActivity implements View.OnClickListener {
	private ImageView imgBack;
	private Context mContext;

	private ArrayList<DBItem> dbItems;

	private DBItem dbItem;

	private EBEEDB eBEEDB;

	private TextView deviceNametxv;

	private ImageView imgQRCode;

	private RelativeLayout saveQRCodeBtn;

	private ExternalStorage externalStorage;

	/**
	 * Static handle returned by getActivity; onDestroy clears it only if it still points to this
	 * instance, so a newer instance keeps its reference.
	 */
	private static Activity _Activity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bltc_qrcode_share);
		// Stored in the inherited eBEE_position; it defaults to 0 when the extra is missing.
		eBEE_position = getIntent().getIntExtra("POSITION", 0);
		mContext = this;
		_Activity = this;
		eBEEDB = new EBEEDB(this);
		dbItem = new DBItem();
		dbItems = eBEEDB.getGateway();
		imgBack = (ImageView)findViewById(R.id.image_back);
		imgBack.setOnClickListener(this);
		deviceNametxv = (TextView)findViewById(R.id.qrcode_txv);
		imgQRCode = (ImageView)findViewById(R.id.image_share_qrcode);
		saveQRCodeBtn = (RelativeLayout)findViewById(R.id.save_image_btn);
		saveQRCodeBtn.setOnClickListener(this);
		externalStorage = new ExternalStorage();
		externalStorage.setExternalStorageCallback(new ExternalStorage.ExternalStorageCallback() {
			@Override
			public void getFilePath(String filePath) {
				ArrayList<String> fileall = new ArrayList<String>();
				fileall.add(filePath);
				// scanFile takes an array of paths, so the single path is wrapped; the toast goes
				// through runOnUiThread so it is shown from the UI thread whichever thread reports
				// completion.
				String[] fileList = (String[])fileall.toArray(new String[fileall.size()]);
				MediaScannerConnection.scanFile(BltcQRCodeShareActivity.this, fileList, null,
						new MediaScannerConnection.OnScanCompletedListener() {

							public void onScanCompleted(String path, Uri uri) {
								runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.gateway_qrcode_share_message)));
							}
						});
			}

			@Override
			public void fail() {

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(eBEE_gateway != null){
			// Names longer than 13 characters are cut to their first 13 characters plus "...",
			// e.g. a 20-character name shows as 13 characters and an ellipsis.
			final String deviceName = eBEE_gateway.mName.length() > 13 ? eBEE_gateway.mName.substring(0, 13) + "..." : eBEE_gateway.mName;
			runOnUiThread(() -> {
				deviceNametxv.setText(deviceName);
			});
			GatewayItem gateway = null;
			// Parses each stored row until one has the same mDID; if none matches, no QR code is
			// drawn.
			for(int i = 0; i < dbItems.size(); i++){
				GatewayItem item = dbItem.getGatewayJsonParse(dbItems.get(i));
				if(item.mDID.equals(eBEE_gateway.mDID)) {
					gateway = item;
					break;
				}
			}
			if(gateway != null) {
				GatewayItem finalGateway = gateway;
				new AsyncTask<Void, Void, Bitmap>() {
					protected Bitmap doInBackground(Void... voids) {
						Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.icon_ebee);
						// Encoding runs off the main thread; the code is a 200 dp square, black on
						// white, with the app icon as its logo.
						return QRCodeEncoder.syncEncodeQRCode(finalGateway.provideStr(), BGAQRCodeUtil.dp2px(BltcQRCodeShareActivity.this, 200), Color.BLACK, Color.WHITE, logo);
					}

					@Override
					protected void onPostExecute(final Bitmap result) {
						if(result != null) {
							// The code is padded to a 300 dp square, and the name drawn on it is
							// read from the TextView set earlier in onResume.
							Bitmap resultWhite = addWhiteBorder(result, 300);
							final Bitmap newResult = createImage(resultWhite, result, deviceNametxv.getText().toString(), BltcQRCodeShareActivity.this);

							runOnUiThread(() -> {
								imgQRCode.setImageBitmap(newResult);
							});
						}
					}
				}.execute();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if(_Activity == this) {
			_Activity = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.image_back:
				onBackPressed();
				break;
			case R.id.save_image_btn:
				saveImage();
				break;
		}
	}

	private void saveImage(){
		// Saves only when the ImageView already holds a bitmap, that is after the QR code has been
		// drawn; the file is named from the gateway's full name, not the shortened one.
		if(!(imgQRCode.getDrawable() instanceof BitmapDrawable)) {
			return;
		}
		Bitmap bm = ((BitmapDrawable)imgQRCode.getDrawable()).getBitmap();
		externalStorage.startWriteExternal(bm, eBEE_gateway.mName, getString(R.string.app_name));
	}

	/**
	 * Returns a white square of sizeDp and draws bmp inset by half the size difference, e.g. at
	 * density 2.0, 300 dp is 600 px, and a 400 px code lands at (100, 100).
	 */
	private Bitmap addWhiteBorder(Bitmap bmp, int sizeDp) {
		int sizePx = (int)convertDpToPixel((float)sizeDp, this);
		Bitmap bmpWithBorder = Bitmap.createBitmap(sizePx, sizePx, bmp.getConfig());
		Canvas canvas = new Canvas(bmpWithBorder);
		canvas.drawColor(Color.WHITE);
		float xPt = (float)((sizePx - bmp.getHeight()) / 2);
		float yPt = (float)((sizePx - bmp.getHeight()) / 2);
		canvas.drawBitmap(bmp, xPt, yPt, null);
		return bmpWithBorder;
	}

	/**
	 * Copies the background to a mutable bitmap and draws the text in black on it. Both scale
	 * factors divide a size by itself, so for non-empty bitmaps they equal 1: the text starts at
	 * half the background width minus half the name view's width, and its baseline sits a quarter
	 * of the view's height above the bottom edge.
	 */
	private Bitmap createImage(Bitmap bg, Bitmap fg, String text, Context context) {
		int fgWidth = fg.getWidth();
		int bgWidth = bg.getWidth();

		float fgScaleW = (float)fgWidth / (float)fgWidth;

		int fgHeight = fg.getHeight();
		int bgHeight = bg.getHeight();

		float fgScaleH = (float)fgHeight / (float)fgHeight;

		Bitmap newBitmap = bg.copy(bg.getConfig(), true);
		float scale = context.getResources().getDisplayMetrics().density;
		Canvas canvas = new Canvas(newBitmap);
		canvas.setBitmap(newBitmap);

		final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(getResources().getDimension(R.dimen.normal_text_small_size_2));

		scale = context.getResources().getDisplayMetrics().density;
		canvas.drawText(text, bgWidth * fgScaleW / 2 - deviceNametxv.getWidth() / 2.0F, bgHeight * fgScaleH - deviceNametxv.getHeight() / 4.0F, textPaint);

		canvas.save();
		canvas.restore();
		return newBitmap;
	}

	/**
	 * Divides by the application's display density and rounds, e.g. 601 px at density 2.0 gives
	 * 300.5, which rounds to 301.
	 */
	public static int convertPxToDp(int pixel) {
		return Math.round(pixel / eBEEApplication.getAppResources().getDisplayMetrics().density);
	}

	public static Activity getActivity(){
		return _Activity;
	}

	/**
	 * Multiplies by the context's display density, e.g. 300 dp at density 2.0 is 600 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		return dp * getDensity(context);
	}

	public static float getDensity(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return metrics.density;
	}
}
