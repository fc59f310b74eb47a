/*
 * Backs Android list and grid views with parallel per-row lists of names, icon resource ids,
 * addresses, versions and download progress, and draws each row by the current ItemType. The
 * setData overloads, setDataList or setStringData fill those lists, and all but setStringData also
 * rebuild the per-row selection array. getView then reads the lists by position, so every list a
 * row type uses must be at least as long as mNames. Each drawn row gets a click handler bound to
 * its position that updates selection by the select mode, redraws, and passes the click to every
 * registered listener. The download methods change per-row flags or progress and trigger a redraw.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcIconListAdapter extends BaseAdapter {

    private String TAG = this.getClass().getSimpleName();

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<Integer> mIcons = new ArrayList<>();
    private ArrayList<Integer> mIconCaches = new ArrayList<>();
    /**
     * Per-row mark drawables, used only by GRIDVIEW rows after setDataList has switched the
     * adapter to main-list mode.
     */
    private ArrayList<Integer> mSelectedIcons = new ArrayList<>();
    private ArrayList<String> mNames = new ArrayList<>();
    /**
     * Per-row progress values read by every REC_LIST row; setDownloadProgress replaces one entry
     * at a time.
     */
    private ArrayList<Integer> mProgresses = new ArrayList<>();
    /**
     * Read only by MESH_OTA rows.
     */
    private ArrayList<String> mVersions = new ArrayList<>();
    /**
     * When false, a click clears the row's flag instead of selecting it.
     */
    private boolean mIsSelectedable = true;
    private boolean mShowSelectedIcon = true;
    /**
     * Each setter below appends to these lists, so registering the same listener twice delivers
     * each event twice.
     */
    private ArrayList<OnItemLongClickListener> mOnItemLongClickListeners = new ArrayList<>();
    private ArrayList<OnItemClickListener> mOnItemClickListeners = new ArrayList<>();
    private ArrayList<OnItemClickListener_View> mOnItemClickListener_Views = new ArrayList<>();
    /**
     * One flag per row, rebuilt all false by the setData overloads and setDataList; setStringData
     * does not touch it.
     */
    private boolean[] mSelected;
    /**
     * One mark drawable shared by all GRIDVIEW rows when not in main-list mode.
     */
    private int mSelectedIcon;
    /**
     * Only setDataList sets this to true, and only the constructor sets it to false.
     */
    private boolean mainList;

    private boolean mIsMultiSelectable = false;
    private ItemType mItemType = ItemType.GRIDVIEW;
    /**
     * REC_LIST rows show their checkbox and progress bar only while this is true.
     */
    private boolean isDownload;
    /**
     * Per-row flag that shows a selected REC_LIST row's progress bar during download mode.
     */
    private boolean[] startDownload;
    /**
     * Addresses parallel to mNames, read only by UPnP_LIST rows.
     */
    private ArrayList<String> mAddrs = new ArrayList<>();

    /**
     * Replaces icons and names, turns download mode off, and sizes both flag arrays to
     * names.size() with every entry false; versions, progress values and addresses keep their
     * earlier contents.
     */
    public void setData(ArrayList<Integer> icons, ArrayList<String> names) {
        this.mIcons.clear();
        this.mNames.clear();
        this.mIcons.addAll(icons);
        this.mNames.addAll(names);
        this.isDownload = false;
        startDownload = new boolean[names.size()];
        Arrays.fill(startDownload, false);
        this.mSelected = new boolean[names.size()];
        Arrays.fill(this.mSelected, false);
    }

    /**
     * Resets selection for the new rows but leaves isDownload and startDownload as they were.
     */
    public void setData(ArrayList<Integer> icons, ArrayList<String> names,final ArrayList<String> versions) {
        this.mVersions.clear();
        this.mIcons.clear();
        this.mNames.clear();
        mVersions.addAll(versions);
        mIcons.addAll(icons);
        mNames.addAll(names);
        this.mSelected = new boolean[names.size()];
        Arrays.fill(this.mSelected, false);
    }

    /**
     * Replaces only names and addresses, for UPnP_LIST rows, so isSelected and setSelected still
     * use the arrays from an earlier setData call.
     */
    public void setStringData(ArrayList<String> names, ArrayList<String> addrs) {
        this.mNames.clear();
        this.mNames.addAll(names);
        this.mAddrs.clear();
        this.mAddrs.addAll(addrs);
    }

    /**
     * Progress values must parallel names, because getView reads mProgresses.get(position) for
     * every REC_LIST row; with 3 names and 2 values, drawing row 2 throws
     * IndexOutOfBoundsException.
     */
    public void setData(ArrayList<Integer> icons, ArrayList<String> names, ArrayList<Integer> progresses, ArrayList<Integer> iconCaches) {
        this.mIcons.clear();
        this.mNames.clear();
        this.mProgresses.clear();
        this.mIconCaches.clear();
        this.mIcons.addAll(icons);
        this.mNames.addAll(names);
        this.mProgresses.addAll(progresses);
        this.mIconCaches.addAll(iconCaches);
        this.isDownload = false;
        startDownload = new boolean[names.size()];
        Arrays.fill(startDownload, false);
        this.mSelected = new boolean[names.size()];
        Arrays.fill(this.mSelected, false);
    }

    /**
     * Turns on main-list mode and copies only the true entries of selected into a fresh all-false
     * array. For 3 names with selected [false, true, true], mSelected becomes {false, true, true}.
     */
    public void setDataList(ArrayList<Integer> icons, ArrayList<String> names, ArrayList<Boolean> selected, ArrayList<Integer> selectedIcons) {
        mainList = true;
        this.mIcons.clear();
        this.mNames.clear();
        this.mSelectedIcons.clear();
        this.mSelectedIcons.addAll(selectedIcons);
        this.mIcons.addAll(icons);
        this.mNames.addAll(names);
        this.mSelected = new boolean[names.size()];
        Arrays.fill(this.mSelected, false);
        // An empty list leaves every row unselected; a non-empty one must hold at least
        // names.size() entries, since the loop runs to mSelected.length.
        if (selected.size()>0){
            for (int i =0 ; i < mSelected.length ;i ++){
                if (selected.get(i)){
                    this.mSelected[i]=selected.get(i);
                }
            }
        }
    }

    /**
     * Appends the given ids after the current icons rather than replacing them, and empties
     * mIconCaches.
     */
    public void setIcons(ArrayList<Integer> icons) {
        this.mIconCaches.clear();
        this.mIcons.addAll(icons);
    }

    @Override
    public int getCount() {
        // The row count comes from mNames alone.
        return mNames.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers tell rows apart by position and getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, so its layout matches the item type that was current
        // when it was inflated.
        if (convertView == null) {
            switch (mItemType) {
                case GATEWAY_SETTING:
                    convertView = mInflater.inflate(R.layout.item_gateway_setting_list, null);
                    break;
                case NEW_DEVICES:
                    convertView = mInflater.inflate(R.layout.item_new_device_list, null);
                    break;
                case UPnP_LIST:
                    convertView = mInflater.inflate(R.layout.item_uid_list, null);
                    break;
                case REC_LIST:
                    convertView = mInflater.inflate(R.layout.item_rec_list, null);
                    break;
                case MESH_OTA:
                    convertView = mInflater.inflate(R.layout.item_mesh_ota, null);
                    break;
                case GRIDVIEW:
                default:
                    convertView = mInflater.inflate(R.layout.item_bltc_icon_list, null);
                    break;
            }
        }
        // UPnP rows show only name and address and get no click handler.
        if (mItemType.equals(ItemType.UPnP_LIST)) {
            TextView name = (TextView) convertView.findViewById(R.id.uid);
            name.setText(mNames.get(position));
            TextView address = (TextView) convertView.findViewById(R.id.address);
            address.setText(mAddrs.get(position));
        } else {
            // The record icon is the file <name>.jpg in the app cache directory, or a default
            // drawable if none exists; any exception is logged and the image is left as it was.
            if (mItemType.equals(ItemType.REC_LIST)) {
                ImageView recIcon = (ImageView) convertView.findViewById(R.id.bltc_item_icon);
                try {
                    ExternalStorage externalStorage = new ExternalStorage();
                    if(!externalStorage.checkCacheFileExist(mContext.getCacheDir().getPath(),mNames.get(position)+".jpg")){
                        recIcon.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_cmlamp_view));
                    }else {
                        recIcon.setImageBitmap(externalStorage.getCacheFile(mContext.getCacheDir().getPath(), mNames.get(position) + ".jpg"));
                    }
                } catch (Exception e) {
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), e.toString());
                }
            } else {
                // For other types the icon is the row's resource id from mIcons; an exception,
                // such as an index past the list end, is swallowed and the previous image stays.
                ImageView icon = (ImageView) convertView.findViewById(R.id.bltc_item_icon);
                try {
                    if (this.mIcons.get(position).intValue() == R.drawable.icon_group_on) {
                    }
                    icon.setImageResource(this.mIcons.get(position).intValue());
                } catch (Exception e) {

                }
            }

            TextView name = (TextView) convertView.findViewById(R.id.bltc_item_name);
            name.setText(mNames.get(position));

            // MESH_OTA rows also require an entry in mVersions for each position.
            if(mItemType.equals(ItemType.MESH_OTA)){
                TextView version = (TextView) convertView.findViewById(R.id.bltc_item_version);
                version.setText(mVersions.get(position));
            }

            // A new handler is made on every bind, so a recycled view always reports the position
            // it currently shows.
            OnIconClickListener listener = new OnIconClickListener(position);
            convertView.setOnClickListener(listener);
            convertView.setOnLongClickListener(listener);

            switch (mItemType) {
                case GRIDVIEW:
                    ImageView selected_mark = (ImageView) convertView.findViewById(R.id.bltc_item_selected_mark);
                    // Outside main-list mode the shared mark shows only when the row is selected
                    // and mShowSelectedIcon is true; in main-list mode the per-row mark follows
                    // the selection flag alone.
                    if (!mainList) {
                        selected_mark.setImageResource(mSelectedIcon);
                        if (selected_mark != null) {
                            if (mSelected[position] && mShowSelectedIcon) {
                                selected_mark.setVisibility(View.VISIBLE);
                            } else {
                                selected_mark.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        selected_mark.setImageResource(mSelectedIcons.get(position));

                        if (mSelected[position]) {
                            selected_mark.setVisibility(View.VISIBLE);
                        } else {
                            selected_mark.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case GATEWAY_SETTING:
                    // Gateway rows show selection only through the name's text color: the hide
                    // color when selected, the bright text color otherwise.
                    if (mSelected[position]) {
                        name.setTextColor(mContext.getResources().getColor(R.color.hide));
                    } else {
                        name.setTextColor(mContext.getResources().getColor(R.color.bltc_text_bright));
                    }
                    break;
                case REC_LIST:
                    // The checkbox and the play area share the row's handler, which tells them
                    // apart by view id.
                    CheckBox selectMark = (CheckBox) convertView.findViewById(R.id.bltc_item_selected_mark_cbx);
                    selectMark.setOnClickListener(listener);
                    ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.bltc_item_progress_bar);
                    bar.setProgress(this.mProgresses.get(position));
                    RelativeLayout rel_play = (RelativeLayout) convertView.findViewById(R.id.layout_rec_file);
                    rel_play.setOnClickListener(listener);

                    // Example: with download mode on, mSelected[1] true and startDownload[1]
                    // false, row 1 has a checked box and no progress bar; with download mode off,
                    // neither shows.
                    if (isDownload) {
                        if (mSelected[position]){
                            selectMark.setChecked(true);
                            if(startDownload[position]){
                                bar.setVisibility(View.VISIBLE);
                                bar.setProgress(this.mProgresses.get(position));
                            }else{
                                bar.setVisibility(View.GONE);
                            }
                        } else {
                            selectMark.setChecked(false);
                            bar.setVisibility(View.GONE);
                        }
                        selectMark.setVisibility(View.VISIBLE);
                    } else {
                        selectMark.setVisibility(View.GONE);
                        bar.setVisibility(View.GONE);
                    }
                    break;
                case NEW_DEVICES:
                    break;
                case MESH_OTA:
                    break;
                case UPnP_LIST:
                    break;
                default:
                    break;
            }
        }

        return convertView;
    }

    public void setOnItemClickListener_View(final OnItemClickListener_View onItemClickListener) {
        mOnItemClickListener_Views.add(onItemClickListener);
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener onItemLongClickListener) {
        this.mOnItemLongClickListeners.add(onItemLongClickListener);
    }

    public void setOnItemClickListeners(final OnItemClickListener onItemClickListener) {
        this.mOnItemClickListeners.add(onItemClickListener);
    }

    /**
     * Returns false on an empty adapter without reading the array; otherwise idx must be inside
     * mSelected.
     */
    public boolean isSelected(int idx) {
        boolean res = false;
        if (this.getCount() > 0) {
            res = mSelected[idx];
        }
        return res;
    }

    /**
     * Returns the field itself, so writes to the returned array change selection directly.
     */
    public boolean[] getmSelected() {
        return this.mSelected;
    }

    /**
     * NO_SELECT leaves mIsMultiSelectable unchanged, so switching back to a selecting mode sets it
     * again.
     */
    public void setSelectedMode(SelectMode mode) {
        switch (mode) {
            case NO_SELECT:
                this.mIsSelectedable = false;
                break;
            case SINGLE_SELECT:
                this.mIsSelectedable = true;
                this.mIsMultiSelectable = false;
                break;
            case MULTI_SELECT:
                this.mIsSelectedable = true;
                this.mIsMultiSelectable = true;
                break;
            default:
                this.mIsSelectedable = false;
                this.mIsMultiSelectable = true;
                break;
        }
    }

    public void setSelectedIcon(int drawableId) {
        this.mSelectedIcon = drawableId;
    }

    public void setShowSelectedIcon(boolean show) {
        this.mShowSelectedIcon = show;
    }

    public String getItem(int idx) {
        return mNames.get(idx);
    }

    /**
     * This and the two setters below do not redraw; call notifyDataSetChanged afterwards for the
     * views to change.
     */
    public void clearAllSelect(){
        Arrays.fill(this.mSelected,false);
    }

    public void setSelected(int idx, boolean selected) {
        this.mSelected[idx] = selected;
    }

    public void setAllSelected(boolean selected) {
        for (int i = 0; i < mSelected.length; i++) {
            this.mSelected[i] = selected;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setItemType(ItemType type) {
        this.mItemType = type;
    }

    /**
     * Redraws at once, so checkboxes appear or hide without a separate notify call.
     */
    public void setDownload(boolean isDownload) {
        this.isDownload = isDownload;
        notifyDataSetChanged();
    }

    /**
     * startDownload is sized only by the two-argument and four-argument setData overloads, so
     * position must fall within the rows those set.
     */
    public void setStartDownload(int position,boolean isDownload){
        this.startDownload[position] = isDownload;
        notifyDataSetChanged();
    }

    /**
     * Replaces an existing entry, so the four-argument setData must have supplied one for this
     * position.
     */
    public void setDownloadProgress(int position,int progress){
        this.mProgresses.set(position,progress);
        notifyDataSetChanged();
    }

    /**
     * Handles click and long click for one row, keeping the position it was created with.
     */
    private class OnIconClickListener implements View.OnClickListener, View.OnLongClickListener {

        private int mPosition;

        public OnIconClickListener(int position) {
            this.mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // For REC_LIST rows only checkbox clicks change selection, and every click, whether on
            // the row, the checkbox or the play area, goes to the view listeners with the clicked
            // view's id; the plain item listeners are not called.
            if (mItemType == ItemType.REC_LIST) {
                if (v.getId() == R.id.bltc_item_selected_mark_cbx) {
                    if (mIsSelectedable) {
                        // Multi-select toggles the row; single-select clears all flags and then
                        // sets this one, so clicking a row that is already selected keeps it
                        // selected.
                        if (mIsMultiSelectable) {
                            mSelected[mPosition] = !mSelected[mPosition];
                        } else {
                            Arrays.fill(mSelected, false);
                            mSelected[mPosition] = true;
                        }

                        BltcIconListAdapter.this.notifyDataSetChanged();
                    } else {
                        // The flag is cleared without a redraw.
                        mSelected[mPosition] = false;
                    }
                }
                if (mOnItemClickListener_Views.size() > 0) {
                    for (OnItemClickListener_View onItemClickListener : mOnItemClickListener_Views) {
                        onItemClickListener.onItemClick_View(v.getId(), mPosition);
                    }
                }
            } else {
                // For other row types every click runs the same selection rule and then calls each
                // OnItemClickListener with the position.
                if (mIsSelectedable) {
                    if (mIsMultiSelectable) {
                        mSelected[mPosition] = !mSelected[mPosition];
                    } else {
                        Arrays.fill(mSelected, false);
                        mSelected[mPosition] = true;
                    }

                    BltcIconListAdapter.this.notifyDataSetChanged();
                } else {
                    mSelected[mPosition] = false;
                }

                if (mOnItemClickListeners.size() > 0) {
                    for (OnItemClickListener onItemClickListener : mOnItemClickListeners) {
                        onItemClickListener.onItemClick(mPosition);
                    }
                }
            }

        }

        @Override
        public boolean onLongClick(View v) {
            // The long click is consumed only when at least one listener is registered; each
            // listener receives the row position minus one, so row 3 is reported as 2.
            if (mOnItemLongClickListeners.size() > 0) {
                for (OnItemLongClickListener onItemLongClickListener : mOnItemLongClickListeners) {
                    onItemLongClickListener.onItemLongClick(mPosition - 1);
                }
                return true;
            }

            return false;
        }
    }

    /**
     * Receives the position of a clicked row of any type except REC_LIST.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    /**
     * Receives the clicked view's id and row position for REC_LIST rows.
     */
    public interface OnItemClickListener_View {
        public void onItemClick_View(int id, int position);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(int position);
    }

    public enum SelectMode {
        NO_SELECT, SINGLE_SELECT, MULTI_SELECT
    }

    public enum ItemType {
        GATEWAY_SETTING, NEW_DEVICES, UPnP_LIST, GRIDVIEW, REC_LIST, MESH_OTA
    }

    /**
     * The context supplies the inflater, the cache directory for record thumbnails and the color
     * resources; the item type starts as GRIDVIEW.
     */
    public BltcIconListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mainList = false;
    }
}
