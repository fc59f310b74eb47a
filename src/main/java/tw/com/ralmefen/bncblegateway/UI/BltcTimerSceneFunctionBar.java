/*
 * Draws a bar of five scene slots, each with an icon, a label and a container, and reports icon
 * taps as scene names. setSceneNames fills the slots in order, and updateScenesName redraws every
 * slot. The drawing depends on the mode string type, read from a layout attribute, and on
 * enableClick. setSelectedName, setSelectClear and the redraw share the selecteds flags,
 * selectedName and pendingToggle. onClick maps a tapped icon to its slot's name and passes that
 * name to every registered listener.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcTimerSceneFunctionBar extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    /**
     * Sizes the four per-slot arrays and caps how many names are shown: names past the fifth are
     * never drawn, clicked or reported as selected.
     */
    public static final int MAX_SCENE_COUNT = 5;

    /**
     * Passed to listeners in place of a scene name when the view with id icon_scene_add is
     * clicked.
     */
    public static final String SCENE_NAME_ADD_SCENE = "bltc_scenebar_add_scene";
    public static final String SCENE_NAME_NIGHT = "Night";
    /**
     * Slot indices. Slot 0 is the night slot, but it still shows and reports mNames[0] like any
     * other slot.
     */
    private static final int SCENE_NIGHT = 0;
    private static final int SCENE_ONE = 1;
    private static final int SCENE_TWO = 2;
    private static final int SCENE_THREE = 3;
    private static final int SCENE_FOUR = 4;

    private ImageView[] imageViews = new ImageView[MAX_SCENE_COUNT];
    private TextView[] textViews = new TextView[MAX_SCENE_COUNT];
    /**
     * Boxed flags. Elements start null, so init must set each one before getSelectedPostion or the
     * redraw unboxes them.
     */
    private Boolean[] selecteds = new Boolean[MAX_SCENE_COUNT];
    private RelativeLayout[] layouts = new RelativeLayout[MAX_SCENE_COUNT];

    /**
     * Null until setSceneNames runs. updateScenesName and onClick treat null as no names, but
     * setSelectedName and isSelected read its length directly, so setSceneNames must come first.
     */
    private String[] mNames;

    private ArrayList<OnSceneClickListener> mListeners = new ArrayList<>();

    /**
     * Gates onClick. Outside the "time" and "remote_scene_power" modes it also picks between the
     * selectable icon set and the non-clickable one. Changing it does not redraw; the new value
     * shows on the next updateScenesName.
     */
    private boolean enableClick = true;
    /**
     * Last name given to setSelectedName. Each redraw compares it with every slot name, so the
     * name stays highlighted across later setSceneNames calls if it is still in the list.
     */
    private String selectedName;
    /**
     * Only the two-argument constructor sets this, from index 0 of the styled attributes; the
     * other constructors leave it null. The code compares it with "time", "remote_scene_power" and
     * "remote_scene".
     */
    private String type; // 指定模式
    /**
     * Set by setSelectedName and reset as the last step of every updateScenesName. Redraws started
     * by setSceneNames or setSelectClear therefore never toggle a flag.
     */
    private boolean pendingToggle;

    public BltcTimerSceneFunctionBar(Context context) {
        super(context);
        init(context);
    }

    public BltcTimerSceneFunctionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BltcTimerSceneFunctionBar);

        // Must be read before init runs, because init uses type to decide which slots to hide.
        type = a.getString(0);

        // The attribute value is already copied into type, so the TypedArray can be returned to
        // the pool before init.
        a.recycle();
        init(context);
    }

    public BltcTimerSceneFunctionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the layout, caches each slot's views by fixed ids, clears the flags, sets the
     * default hints and hides slots for the power mode. It then redraws, which does nothing yet
     * because mNames is still null.
     */
    private void init(Context context) {
        ShowMessenge.DbgLogVerbose(getClass().getSimpleName(),"type: " + type);
        mContext = context;
        // Attaches the layout to this view; every findViewById below depends on it.
        inflate(context, R.layout.widget_timer_scene_function_bar, this);

        imageViews[SCENE_NIGHT] = findViewById(R.id.icon_scene_night);
        imageViews[SCENE_ONE] = findViewById(R.id.icon_scene_1);
        imageViews[SCENE_TWO] = findViewById(R.id.icon_scene_2);
        imageViews[SCENE_THREE] = findViewById(R.id.icon_scene_3);
        imageViews[SCENE_FOUR] = findViewById(R.id.icon_scene_4);

        // Only the icons listen for clicks; labels and containers do not.
        for (int i = SCENE_NIGHT; i <= SCENE_FOUR; i++) {
            imageViews[i].setOnClickListener(this);
        }

        textViews[SCENE_NIGHT] = findViewById(R.id.text_scene_name_night);
        textViews[SCENE_ONE] = findViewById(R.id.text_scene_name_1);
        textViews[SCENE_TWO] = findViewById(R.id.text_scene_name_2);
        textViews[SCENE_THREE] = findViewById(R.id.text_scene_name_3);
        textViews[SCENE_FOUR] = findViewById(R.id.text_scene_name_4);

        layouts[SCENE_NIGHT] = findViewById(R.id.layout_scene_night);
        layouts[SCENE_ONE] = findViewById(R.id.layout_scene_1);
        layouts[SCENE_TWO] = findViewById(R.id.layout_scene_2);
        layouts[SCENE_THREE] = findViewById(R.id.layout_scene_3);
        layouts[SCENE_FOUR] = findViewById(R.id.layout_scene_4);

        selecteds[SCENE_NIGHT] = false;
        selecteds[SCENE_ONE] = false;
        selecteds[SCENE_TWO] = false;
        selecteds[SCENE_THREE] = false;
        selecteds[SCENE_FOUR] = false;

        // Only the night slot starts with the undefined icon and hint colour. The other icons keep
        // their layout defaults until names arrive.
        imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_timer_scene_undifien);
        textViews[SCENE_NIGHT].setHintTextColor(mContext.getResources().getColor(R.color.timer_scene_undifine));

        // The hint is the default scene name plus a 1-based slot number, so slot index 2 gets the
        // default name followed by "3". Hints show only while a label's text is empty.
        for (int i = 0; i < textViews.length; i++) {
            ShowMessenge.DbgLogVerbose(getClass().getSimpleName(),"name: "+ mContext.getString(R.string.scene_default_scene_name) + (i+1));
            textViews[i].setHint(mContext.getString(R.string.scene_default_scene_name) + (i+1));
        }

        /** 觸發模式, Night 與第四個情境要隱藏掉 */
        if("remote_scene_power".equals(type)){
            // INVISIBLE rather than GONE keeps the hidden slots' space, so the three remaining
            // slots stay in place.
            layouts[SCENE_NIGHT].setVisibility(View.INVISIBLE);
            layouts[SCENE_FOUR].setVisibility(View.INVISIBLE);
        }

        updateScenesName();
    }

    public void setSceneNames(ArrayList<String> names) {
        // Copies the list into a new array, so later changes to the list do not reach the bar
        // until this is called again.
        String[] scenes = names.toArray(new String[names.size()]);
        this.mNames = scenes;
        for (String scene : scenes) {
            ShowMessenge.DbgLogVerbose(getClass().getSimpleName(),"mNames: "+scene);
        }
        updateScenesName();
    }

    /**
     * For each of the five slots, draws a named slot by mode and selection, or resets an unnamed
     * slot to the placeholder. A null or empty name array returns before touching any view, so the
     * previous drawing stays.
     */
    public void updateScenesName() {
        if (mNames == null) return;
        if (mNames.length == 0) return;

        int sceneSize = mNames.length;
        // For example, 7 names give sceneSize 5 and all slots are named. With 3 names, slots 3 and
        // 4 fall to the placeholder branch.
        if (sceneSize >= MAX_SCENE_COUNT) {
            sceneSize = MAX_SCENE_COUNT;
        }

        for (int i = 0; i < MAX_SCENE_COUNT; i++) {
            if (i < sceneSize) {

                // In "time" mode the flag is toggled here, not in setSelectedName. Only the first
                // redraw after setSelectedName flips the slot whose name equals selectedName;
                // other redraws keep its flag.
                if(type.equals("time")) {
                    if(mNames[i].equals(selectedName)){
                        if (pendingToggle) selecteds[i] = !selecteds[i];

                        /** 選到的情境 */
                        if (selecteds[i]) {
                            imageViews[i].setImageResource(R.drawable.icon_timer_scene);
                            textViews[i].setTextColor(mContext.getResources().getColor(R.color.bltc_text_bright));
                        } else { /** 沒有選到的情境 */
                            imageViews[i].setImageResource(R.drawable.icon_timer_scene_no_select);
                            textViews[i].setTextColor(mContext.getResources().getColor(R.color.timer_scene_no_select));
                        }
                    }else{ /** 沒選取的情境 */
                        selecteds[i] = false;
                        imageViews[i].setImageResource(R.drawable.icon_timer_scene_no_select);
                        textViews[i].setTextColor(mContext.getResources().getColor(R.color.timer_scene_no_select));
                    }
                }else if(type.equals("remote_scene_power")){

                    // In this mode the flags are set only by setSelectedName, so a matching slot
                    // is drawn as its flag says. The icon is picked by comparing the name with the
                    // localized on and off strings; any other name gets the combined on/off icon.
                    if(mNames[i].equals(selectedName)){
                        if (selecteds[i]) {

                            if(mNames[i].equals(mContext.getString(R.string.light_remote_on))){
                                imageViews[i].setImageResource(R.drawable.on_choose);

                            }else if(mNames[i].equals(mContext.getString(R.string.light_remote_off))){
                                imageViews[i].setImageResource(R.drawable.off_choose);
                            }else{
                                imageViews[i].setImageResource(R.drawable.on_off_choose);
                            }

                            int color = ContextCompat.getColor(getContext(), R.color.remote_select);
                            // Tinting lets one drawable show both the selected and the unselected
                            // colour.
                            ImageViewCompat.setImageTintList(imageViews[i],ColorStateList.valueOf(color));
                            textViews[i].setTextColor(color);

                        } else { /** 沒有選到的情境 */
                            if(mNames[i].equals(mContext.getString(R.string.light_remote_on))){
                                imageViews[i].setImageResource(R.drawable.on_unchoose);

                            }else if(mNames[i].equals(mContext.getString(R.string.light_remote_off))){
                                imageViews[i].setImageResource(R.drawable.off_unchoose);
                            }else{
                                imageViews[i].setImageResource(R.drawable.on_off_unchoose);
                            }

                            int color = ContextCompat.getColor(getContext(), R.color.light_remote_no_selected);
                            ImageViewCompat.setImageTintList(imageViews[i],ColorStateList.valueOf(color));
                            textViews[i].setTextColor(color);
                        }
                    }else{ /** 沒選取的情境 */

                        // Slots that do not match selectedName are cleared here as well, so at
                        // most the matching slots keep a set flag.
                        selecteds[i] = false;

                        if(mNames[i].equals(mContext.getString(R.string.light_remote_on))){
                            imageViews[i].setImageResource(R.drawable.on_unchoose);

                        }else if(mNames[i].equals(mContext.getString(R.string.light_remote_off))){
                            imageViews[i].setImageResource(R.drawable.off_unchoose);
                        }else{
                            imageViews[i].setImageResource(R.drawable.on_off_unchoose);
                        }

                        // Non-matching slots use a different colour resource from a matching but
                        // unselected slot.
                        int color = ContextCompat.getColor(getContext(), R.color.light_remote_power_no_selected);
                        ImageViewCompat.setImageTintList(imageViews[i],ColorStateList.valueOf(color));
                        textViews[i].setTextColor(color);

                    }
                }
                    else if(enableClick){

                        // Any other mode with clicks enabled uses the remote scene icons. A
                        // matching slot follows its flag; every other slot is cleared.
                        if(mNames[i].equals(selectedName)){
                            /** 選到的情境 */
                            if (selecteds[i]) {

                                imageViews[i].setImageResource(R.drawable.icon_remote_scene_setting);

                                int color = ContextCompat.getColor(getContext(), R.color.remote_select);
                                ImageViewCompat.setImageTintList(imageViews[i],ColorStateList.valueOf(color));
                                textViews[i].setTextColor(color);
                            } else { /** 沒有選到的情境 */
                                imageViews[i].setImageResource(R.drawable.icon_remote_scene_unchoose);

                                int color = ContextCompat.getColor(getContext(), R.color.timer_scene_no_select);
                                ImageViewCompat.setImageTintList(imageViews[i],ColorStateList.valueOf(color));
                                textViews[i].setTextColor(color);
                            }
                        }else{
                            /* 沒選取的情境 */

                            imageViews[i].setImageResource(R.drawable.icon_remote_scene_unchoose);
                            selecteds[i] = false;

                            int color = ContextCompat.getColor(getContext(), R.color.timer_scene_no_select);
                            ImageViewCompat.setImageTintList(imageViews[i],ColorStateList.valueOf(color));
                            textViews[i].setTextColor(color);
                        }

                    /** 無法點擊的情境版型 */
                    }else {
                        // With clicks disabled, every named slot gets the non-clickable icon and
                        // colour, and its flag is left as it was.
                        imageViews[i].setImageResource(R.drawable.icon_remote_scene_non);

                        int color = ContextCompat.getColor(getContext(), R.color.light_remote_non);
                        ImageViewCompat.setImageTintList(imageViews[i],ColorStateList.valueOf(color));
                        textViews[i].setTextColor(color);
                    }

                // Every named slot's icon is enabled, whatever the mode.
                imageViews[i].setEnabled(true);
                textViews[i].setText(mNames[i]);

            } else {
                // Slots past the last name are cleared. Their text is set to the same default name
                // as the hint, so the label shows it as real text.
                selecteds[i] = false;
                imageViews[i].setImageResource(R.drawable.icon_timer_scene_undifien);
                textViews[i].setText(mContext.getResources().getString(R.string.scene_default_scene_name) + (i+1));

                textViews[i].setHint(mContext.getResources().getString(R.string.scene_default_scene_name) + (i+1));
                textViews[i].setTextColor(mContext.getResources().getColor(R.color.timer_scene_undifine));
            }
        }
        // Reset after the loop so a toggle from setSelectedName applies only in this one redraw.
        pendingToggle = false;
    }

    private void setIconVisibility(int index, int visibility) {
        imageViews[index].setVisibility(visibility);
    }

    /**
     * Sets all five icons to hollow drawables, then fills the one at index. An index outside 0..4
     * leaves all five hollow.
     */
    private void setSceneIconSelected(int index) {
        imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_hollow);
        imageViews[SCENE_ONE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_TWO].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_THREE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_FOUR].setImageResource(R.drawable.icon_scene_hollow);

        if (index == SCENE_NIGHT) {
            imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_white);
        } else if (index >= SCENE_ONE && index <= SCENE_FOUR) {
            imageViews[index].setImageResource(R.drawable.icon_scene_white);
        }
    }

    @Override
    public void onClick(View v) {

        // With clicks disabled, the tap is dropped before any listener runs.
        if (!enableClick) return;

        String scene = null;

        switch (v.getId()) {
            case R.id.icon_scene_night:
                // If the tapped slot has no name, scene stays null and no listener is called. For
                // example, with 2 names a tap on icon_scene_3 reports nothing.
                if (mNames != null && mNames.length > SCENE_NIGHT) {
                    scene = mNames[SCENE_NIGHT];
                }
                break;

            case R.id.icon_scene_1:
                if (mNames != null && mNames.length > SCENE_ONE) {
                    scene = mNames[SCENE_ONE];
                }
                break;
            case R.id.icon_scene_2:
                if (mNames != null && mNames.length > SCENE_TWO) {
                    scene = mNames[SCENE_TWO];
                }
                break;
            case R.id.icon_scene_3:
                if (mNames != null && mNames.length > SCENE_THREE) {
                    scene = mNames[SCENE_THREE];
                }
                break;
            case R.id.icon_scene_4:
                if (mNames != null && mNames.length > SCENE_FOUR) {
                    scene = mNames[SCENE_FOUR];
                }
                break;

            case R.id.icon_scene_add:
                scene = SCENE_NAME_ADD_SCENE;
                break;
        }

        if (scene != null) {
            // Listeners run in the order they were added.
            for (OnSceneClickListener listener : mListeners) {
                listener.onSceneClick(scene);
            }
        }
    }

    /**
     * Adds rather than replaces, so a listener added twice is called twice per tap. There is no
     * way to remove one.
     */
    public void setOnSceneClickListener(OnSceneClickListener listener) {
        mListeners.add(listener);
    }

    public interface OnSceneClickListener {
        void onSceneClick(String sceneName);
    }

    public void setEnableClick(boolean enableClick) {
        this.enableClick = enableClick;
    }


    /**
     * Outside "time" mode the flags are set first. "remote_scene" toggles the matching slot and
     * clears the rest: with names [A, B], selecting A gives [true, false] and selecting A again
     * gives [false, false]. Every other mode sets the flag of each slot whose name equals the
     * argument, so duplicate names are all set. "time" mode leaves the flags for the redraw. The
     * name is then stored, the toggle is marked pending, and the bar redraws.
     */
    public void setSelectedName(String selectedName) {

        if(!type.equals("time")) {
            for (int i = 0; i < mNames.length && i < MAX_SCENE_COUNT; i++) {

                if (type.equals("remote_scene")) {

                    if (mNames[i].equals(selectedName)) {
                        selecteds[i] = !selecteds[i];
                    } else {
                        selecteds[i] = false;
                    }
                }else{
                    selecteds[i] = mNames[i].equals(selectedName);
                }
            }
        }

        this.selectedName = selectedName;
        pendingToggle = true;
        updateScenesName();
    }

    public String getSelectedName() {
        return selectedName;
    }


    /**
     * Scans all five flags and returns the first set index, or -1 if none is set. For example,
     * flags [false, true, true, false, false] return 1.
     */
    public int getSelectedPostion(){
        for(int i=0;i<selecteds.length;i++) {
            if(selecteds[i]){
                return i;
            }
        }

        return -1;
    }

    public boolean isSelected(String sceneName) {
        // The first slot whose name matches decides the result, so a duplicate in a later slot is
        // ignored. A match at index 5 or above returns false.
        for (int i = 0; i < mNames.length; i++) {
            if (sceneName.equals(mNames[i])) {
                return i < MAX_SCENE_COUNT && selecteds[i];
            }
        }

        return false;
    }

    /**
     * selectedName is kept; in "time" mode the redraw leaves the matching slot cleared.
     */
    public void setSelectClear(){
        // After this, the remote modes draw every named slot unselected, or non-clickable when
        // clicks are disabled.
        for(int i=0;i<selecteds.length;i++) {
            selecteds[i] = false;
        }

        updateScenesName();
    }
}
