package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Picks a picture on the phone as the gateway's picture in the home list. It is kept where the
 * home list reads it, the cache file "<mac>.jpg", the same file a captured snapshot goes to. The
 * device details screen has already set mSelectPicture to 0 (album), so the home screen fetches
 * no snapshot over it.
 */
public class BltcAlbumNewActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private static final int REQUEST_PICK_PICTURE = 1;
    /**
     * Pictures are decoded at no less than this width, in halving steps, and not much more.
     */
    private static final int PICTURE_WIDTH = 640;

    private ImageView imgPicture;
    private BltcTwoButtonBar twoButtonBar;
    private Bitmap picture;
    private EBEEDB eBEEDB;
    private DBItem dbItem;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_album_new);
        eBEE_position = position = getIntent().getIntExtra("POSITION", 0);

        ImageView imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        imgPicture = (ImageView) findViewById(R.id.image_picture);
        imgPicture.setOnClickListener(this);

        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();

        // Save/cancel show up once a picture is chosen.
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.album_two_button_bar);
        twoButtonBar.setLeftButtonName(getString(R.string.button_save));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                savePicture();
                finish();
            }

            @Override
            public void clickRight() {
                finish();
            }
        });

        // The phone's picker opens at once; a recreated screen keeps its own state.
        if (savedInstanceState == null) {
            pickPicture();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_picture:
                pickPicture();
                break;
        }
    }

    private void pickPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PICTURE) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Bitmap bitmap = loadPicture(data.getData());
                if (bitmap != null) {
                    picture = bitmap;
                    imgPicture.setImageBitmap(picture);
                    twoButtonBar.setVisibility(View.VISIBLE);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "picture not readable: " + data.getData());
        }
        // Nothing chosen yet: there is nothing to keep on this screen.
        if (picture == null) {
            finish();
        }
    }

    private Bitmap loadPicture(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int sample = 1;
        while (options.outWidth / (sample * 2) >= PICTURE_WIDTH) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /**
     * Writes the picture to the cache file the home list reads and shows it in the home row at
     * once. The gateway state, with the album choice, is saved too.
     */
    private void savePicture() {
        if (picture == null || eBEE_gateway == null) return;
        new ExternalStorage().startCacheWrite(picture, getCacheDir().getPath(), eBEE_gateway.mMac + ".jpg");
        eBEE_gateway.mSelectPicture = 0;
        eBEE_gateway.setView(picture);
        BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
        dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
        eBEEDB.update(dbItem);
    }
}
