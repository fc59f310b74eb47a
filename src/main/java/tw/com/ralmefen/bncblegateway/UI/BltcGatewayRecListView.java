package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.OnRecListCallBack;
import tw.com.ralmefen.bncblegateway.model.RecList;

/**
 * One page of the recordings screen: a header button with the listed day and the list of that
 * day's clips. Rows are drawn by BltcIconListAdapter in REC_LIST mode, which reads each thumbnail
 * from the cache as <name>.jpg, so the adapter gets the names without ".mp4".
 */
public class BltcGatewayRecListView extends LinearLayout {

    private Context mContext;
    private Button mHeader;
    private ListView mListView;
    private BltcIconListAdapter mAdapter;
    private OnRecListCallBack mCallBack;

    /**
     * Full file names (with ".mp4") in row order, and each name's record.
     */
    private ArrayList<String> mData = new ArrayList<>();
    private HashMap<String, RecList> mRecordList = new HashMap<>();

    public BltcGatewayRecListView(Context context) {
        super(context);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);

        mHeader = new Button(mContext);
        mHeader.setAllCaps(false);
        mHeader.setOnClickListener(view -> {
            if (mCallBack != null) {
                mCallBack.headerBtnClick();
            }
        });
        addView(mHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mListView = new ListView(mContext);
        addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mAdapter = new BltcIconListAdapter(mContext);
        mAdapter.setItemType(BltcIconListAdapter.ItemType.REC_LIST);
        mAdapter.setSelectedMode(BltcIconListAdapter.SelectMode.MULTI_SELECT);
        mAdapter.setData(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        mAdapter.setOnItemClickListener_View((id, position) -> {
            if (mCallBack == null || position >= mData.size()) {
                return;
            }
            if (id == R.id.bltc_item_selected_mark_cbx) {
                mCallBack.isSelected(mData.get(position), position, getSelected().size());
            } else if (id == R.id.layout_rec_file) {
                mCallBack.isClick(mData.get(position));
            }
        });
        mListView.setAdapter(mAdapter);

        // Thumbnails are asked for when the list comes to rest, for the rows up to the last
        // visible one.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    notifyScroll();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void set_OnRecListCallBack(OnRecListCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Replaces the rows with recs, in the given order. Selection, download marks and progress
     * start cleared.
     */
    public void setRecList(Context context, ArrayList<RecList> recs) {
        mData = new ArrayList<>();
        mRecordList = new HashMap<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> progresses = new ArrayList<>();
        for (RecList rec : recs) {
            mData.add(rec.mFileName);
            mRecordList.put(rec.mFileName, rec);
            names.add(rec.mFileName.replace(".mp4", ""));
            progresses.add(0);
        }
        mAdapter.setData(new ArrayList<>(), names, progresses, new ArrayList<>());
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(0);
        // Once the rows are laid out, the visible ones get their thumbnails.
        mListView.post(this::notifyScroll);
    }

    private void notifyScroll() {
        int last = mListView.getLastVisiblePosition();
        if (mCallBack != null && mData.size() > 0 && last >= 0) {
            int r = Math.min(last + 1, mData.size());
            mCallBack.isScroll(mData, mRecordList, mListView.getFirstVisiblePosition(), r);
        }
    }

    /**
     * Shows the listed day (yyyy/MM/dd) on the header button.
     */
    public void setHeader(String date) {
        mHeader.setText(date);
    }

    /**
     * Shows or hides the row check boxes used to pick clips for download.
     */
    public void setDownload(boolean download) {
        mAdapter.setDownload(download);
    }

    /**
     * Clears the selection, the started marks and the progress, and leaves download mode.
     */
    public void setDownloadComplete() {
        mAdapter.clearAllSelect();
        for (int i = 0; i < mData.size(); i++) {
            mAdapter.setStartDownload(i, false);
            mAdapter.setDownloadProgress(i, 0);
        }
        mAdapter.setDownload(false);
    }

    /**
     * Names of the selected clips without ".mp4", in row order.
     */
    public ArrayList<String> getSelected() {
        ArrayList<String> selected = new ArrayList<>();
        boolean[] marks = mAdapter.getmSelected();
        for (int i = 0; i < mData.size() && i < marks.length; i++) {
            if (marks[i]) {
                selected.add(mData.get(i).replace(".mp4", ""));
            }
        }
        return selected;
    }

    /**
     * Scrolls to the clip, named with or without ".mp4", and returns its row, or -1 if it is not
     * listed.
     */
    public int setListSmoothScrollToPosition(String fileName) {
        int position = mData.indexOf(fileName);
        if (position == -1) {
            position = mData.indexOf(fileName + ".mp4");
        }
        if (position != -1) {
            mListView.smoothScrollToPosition(position);
        }
        return position;
    }

    /**
     * Shows the row's progress bar with the given percentage.
     */
    public void setDownloadProgress(int position, int progress) {
        if (position < 0 || position >= mData.size()) {
            return;
        }
        mAdapter.setStartDownload(position, true);
        mAdapter.setDownloadProgress(position, progress);
    }

    /**
     * Called when the thumbnail of imgName (with ".mp4") has been cached; its row is redrawn from
     * the cache.
     */
    public void setmIconViews(String imgName) {
        RecList rec = mRecordList.get(imgName);
        if (rec != null) {
            rec.mView = 1;
        }
        mAdapter.notifyDataSetChanged();
    }
}
