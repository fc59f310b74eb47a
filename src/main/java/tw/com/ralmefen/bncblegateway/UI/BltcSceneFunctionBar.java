/*
 * Horizontal bar of up to five scene slots plus an add button, built from an inflated layout, that
 * shows scene names and reports taps and long taps by name. setSceneNames stores the names, and
 * updateScenesName redraws from them and from selectedName. Slots 0 to n−1 show names, with the
 * one matching selectedName filled, and slot 4 takes the add button's place once five names exist.
 * A tap maps the icon to its index in the names array and passes that name, or
 * SCENE_NAME_ADD_SCENE for the add icon, to every registered listener. enableClick gates both
 * kinds of tap.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.R;

public class BltcSceneFunctionBar extends LinearLayout implements  View.OnClickListener , View.OnLongClickListener {

    /**
     * Array indexes: 0–4 are scene slots and 5 is the add slot, which exists in imageViews and
     * layouts but not in textViews.
     */
    private static final int SCENE_NIGHT = 0;
    private static final int SCENE_ONE = 1;
    private static final int SCENE_TWO = 2;
    private static final int SCENE_THREE = 3;
    private static final int SCENE_FOUR = 4;
    private static final int SCENE_ADD = 5;
    public static final int MAX_SCENE_COUNT = 5;

    public static final String SCENE_NAME_NIGHT = "Night";
    /**
     * Name passed to listeners when the add icon is tapped, so they can tell it apart from a real
     * scene.
     */
    public static final String SCENE_NAME_ADD_SCENE = "bltc_scenebar_add_scene";

    /**
     * setOnSceneClickListener appends here, so each added listener receives every event, and one
     * added twice is called twice.
     */
    private ArrayList<OnSceneClickListener> mListeners = new ArrayList<OnSceneClickListener> ();
    private ImageView[] imageViews = new ImageView[6];
    private TextView[] textViews = new TextView[5];
    private RelativeLayout[] layouts = new RelativeLayout[6];

    /**
     * Null until setSceneNames; names past the fifth are kept but neither displayed nor reachable
     * by a tap.
     */
    private String[] mNames ;
    private String selectedName ;
    private boolean  enableClick = true;

    public interface OnSceneClickListener {
        public void onSceneClick(String name);
        public void onSceneLongClick(String name);
    }

    public BltcSceneFunctionBar(Context context) {
        super(context);
        init(context);
    }
    public BltcSceneFunctionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BltcSceneFunctionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        // Inflates with this view as the parent so the findViewById lookups below find the
        // layout's children.
        View.inflate(context, R.layout.widget_scene_function_bar, this);


        /**
         *  Load Image view
         */
        imageViews[SCENE_NIGHT] = (ImageView) findViewById(R.id.icon_scene_night);
        imageViews[SCENE_ONE] = (ImageView) findViewById(R.id.icon_scene_1);
        imageViews[SCENE_TWO] = (ImageView) findViewById(R.id.icon_scene_2);
        imageViews[SCENE_THREE] = (ImageView) findViewById(R.id.icon_scene_3);
        imageViews[SCENE_FOUR] = (ImageView) findViewById(R.id.icon_scene_4);
        imageViews[SCENE_ADD] = (ImageView) findViewById(R.id.icon_scene_add);

        // Covers all six icons, including add, for both tap and long tap.
        for ( int idx = SCENE_NIGHT ; idx <= SCENE_ADD ; idx++ ) {
            imageViews[idx].setOnClickListener(this);
            imageViews[idx].setOnLongClickListener(this);
        }
        textViews[SCENE_NIGHT] = (TextView) findViewById(R.id.text_scene_name_night);
        textViews[SCENE_ONE] = (TextView) findViewById(R.id.text_scene_name_1);
        textViews[SCENE_TWO] = (TextView) findViewById(R.id.text_scene_name_2);
        textViews[SCENE_THREE] = (TextView) findViewById(R.id.text_scene_name_3);
        textViews[SCENE_FOUR] = (TextView) findViewById(R.id.text_scene_name_4);

        layouts[SCENE_NIGHT] = (RelativeLayout) findViewById(R.id.layout_scene_night);
        layouts[SCENE_ONE] = (RelativeLayout) findViewById(R.id.layout_scene_1);
        layouts[SCENE_TWO] = (RelativeLayout) findViewById(R.id.layout_scene_2);
        layouts[SCENE_THREE] = (RelativeLayout) findViewById(R.id.layout_scene_3);
        layouts[SCENE_FOUR] = (RelativeLayout) findViewById(R.id.layout_scene_4);
        layouts[SCENE_ADD] = (RelativeLayout) findViewById(R.id.layout_scene_add);


        // With mNames still null, this hides all scene slots and shows only the add button.
        updateScenesName();
    }

    /**
     * 設定情境的 Scene name
     */
    public void setSceneNames (ArrayList<String> bleScenes) {

        // Copies the list into an array; later edits to bleScenes do not show until this is called
        // again.
        mNames = bleScenes.toArray(new String[bleScenes.size()]);
        updateScenesName();
    }


    /**
     * 更新 Scence name 的 UI 顯示
     */
    private void updateScenesName () {

        // Slots 0–3 become INVISIBLE and keep their space, while slot 4 becomes GONE so the add
        // slot can take its place.
        layouts[SCENE_NIGHT].setVisibility(View.INVISIBLE);
        layouts[SCENE_ONE].setVisibility(View.INVISIBLE);
        layouts[SCENE_TWO].setVisibility(View.INVISIBLE);
        layouts[SCENE_THREE].setVisibility(View.INVISIBLE);
        layouts[SCENE_FOUR].setVisibility(View.GONE);

        // With no scenes the add button still shows.
        layouts[SCENE_ADD].setVisibility(View.VISIBLE);
        imageViews[SCENE_ADD].setVisibility(View.VISIBLE);

        if( mNames == null )
            return;

        if( mNames.length == 0 )
            return;


        int sceneCount = mNames.length;

        // Caps the drawn slots at five.
        if( sceneCount >= MAX_SCENE_COUNT ) {
            sceneCount = MAX_SCENE_COUNT;
        }

        for ( int idx = 0 ; idx < sceneCount ; idx++ ) {
            // Each drawn name must be non-null because equals is called on it; a null selectedName
            // just leaves all icons hollow.
            if ( mNames[idx].equals( selectedName ) ) {
                imageViews[idx].setImageResource(R.drawable.icon_scene_white);
            } else {
                imageViews[idx].setImageResource(R.drawable.icon_scene_hollow);
            }

            layouts[idx].setVisibility(View.VISIBLE);
            imageViews[idx].setEnabled(true);

            textViews[idx].setText(mNames[idx]);
            textViews[idx].setVisibility(View.VISIBLE);
        }

        // Example: with 5 names slot 4 is shown and add is gone; with 3 names slots 0–2 are shown,
        // 3 is invisible, 4 is gone and add is visible.
        if( sceneCount >= MAX_SCENE_COUNT ){

            layouts[SCENE_ADD].setVisibility(View.GONE);
            layouts[SCENE_FOUR].setVisibility(View.VISIBLE);
        } else {
            // Add icon 的顯示有點複雜
            layouts[SCENE_ADD].setVisibility(View.VISIBLE);
            layouts[SCENE_FOUR].setVisibility(View.GONE);
            imageViews[SCENE_ADD].setVisibility(View.VISIBLE);
        }


        for (int idx = sceneCount; idx <= SCENE_FOUR  ; idx++) {
        }
    }

    /**
     * 選取指定位置的 Image View.
     */
    private void setSceneIconSelected (int idx) {
        // Clears the five scene icons and then fills the one at idx; idx must be 0–5, and 5 fills
        // the add icon.
        imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_ONE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_TWO].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_THREE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_FOUR].setImageResource(R.drawable.icon_scene_hollow);

        imageViews[idx].setImageResource(R.drawable.icon_scene_white);
    }

    @Override
    public void onClick(View v) {

        if( !enableClick )
            return;

        String name = null;

        // Example: with 3 names, tapping icon_scene_3 needs a length above 3, so name stays null
        // and no listener is called.
        switch (v.getId()) {
            case R.id.icon_scene_night :
                if( mNames != null && mNames.length > 0 )
                    name = mNames[0];

                break;
            case R.id.icon_scene_1 :
                if( mNames != null && mNames.length > 1  )
                    name = mNames[1];

                break;
            case R.id.icon_scene_2 :
                if( mNames != null && mNames.length > 2  )
                    name = mNames[2];

                break;
            case R.id.icon_scene_3 :
                if( mNames != null && mNames.length > 3  )
                    name = mNames[3];

                break;
            case R.id.icon_scene_4 :
                if( mNames != null && mNames.length > 4  )
                    name = mNames[4];

                break;
            case R.id.icon_scene_add :
                name = SCENE_NAME_ADD_SCENE;
                break;
        }



        if( name != null ) {
            for ( OnSceneClickListener listener : mListeners ) {
                listener.onSceneClick(name);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // Returning false leaves the long press unconsumed, both when taps are disabled and when
        // no name matches.
        if( !enableClick )
            return false;

        String name = null;

        switch (v.getId()) {
            case R.id.icon_scene_night :
                if( mNames != null && mNames.length > 0 )
                    name = mNames[0];

                break;
            case R.id.icon_scene_1 :
                if( mNames != null && mNames.length > 1  )
                    name = mNames[1];

                break;
            case R.id.icon_scene_2 :
                if( mNames != null && mNames.length > 2  )
                    name = mNames[2];

                break;
            case R.id.icon_scene_3 :
                if( mNames != null && mNames.length > 3  )
                    name = mNames[3];

                break;
            case R.id.icon_scene_4 :
                if( mNames != null && mNames.length > 4  )
                    name = mNames[4];

                break;
            case R.id.icon_scene_add :
                name = SCENE_NAME_ADD_SCENE;
                break;
        }




        if( name != null ) {
            for ( OnSceneClickListener listener : mListeners ) {
                listener.onSceneLongClick(name);
            }

            // Consumes the long press so a regular click does not follow it.
            return true;
        }

        return false;
    }

    public void setOnSceneClickListener ( OnSceneClickListener onSceneClickListener ) {
        this.mListeners.add(onSceneClickListener);
    }

    /**
     * 設定是否可以點擊情境按鈕.
     */
    public void setEnableClick (boolean enableClick ) {
        // Blocks both tap and long tap, but the icons still look enabled.
        this.enableClick = enableClick;
    }

    public void setSelectedName ( String selectedName ) {
        this.selectedName = selectedName;

        // Redraws right away so the filled icon follows the new selection.
        updateScenesName();
    }

    public String getSelectedName () {
        return selectedName;
    }

    public void setAddSceneVisibility ( int newStatus ) {
        // Changes only the add icon; the next updateScenesName sets it back to VISIBLE.
        imageViews[SCENE_ADD].setVisibility(newStatus);
    }

    /**
     * 清除先前選取的 scene group 資訊
     */

    public void setSelectClear () {
        // Leaves selectedName unchanged, so the next redraw fills the matching icon again.
        imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_ONE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_TWO].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_THREE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_FOUR].setImageResource(R.drawable.icon_scene_hollow);
    }

}
