/*
 * Relays ObservableList changes to one of two ListView adapters, posting all adapter work to the
 * thread that built the callback. For range changes and inserts, only the rows now on screen are
 * rebound: the adapter refills each visible child view in place. Inserts then also trigger a full
 * refresh. Moves and removals refresh the whole list, and on a removal the gateway adapter is
 * first handed the sender list.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import androidx.databinding.ObservableList;

import tw.com.ralmefen.bncblegateway.UI.BltcGatewayBindingIconListAdapter;
import tw.com.ralmefen.bncblegateway.UI.BltcUpdateLightAdapter;

/**
 * Listview binding
 */
public class DynamicChangeCallback<T> extends ObservableList.OnListChangedCallback<ObservableList> {
    /**
     * Each constructor sets exactly one of these two adapters and leaves the other null; every
     * dispatch checks adapter first.
     */
    private BltcGatewayBindingIconListAdapter adapter;
    private BltcUpdateLightAdapter updateLightAdapter;
    private ListView listView;
    /**
     * Created in the constructor, so it posts to that thread's Looper; the constructor must run on
     * the UI thread, where adapter and view calls belong.
     */
    private Handler handler;

    public DynamicChangeCallback(BltcGatewayBindingIconListAdapter adapter, ListView listView) {
        this.listView = listView;
        this.adapter = adapter;
        handler = new Handler();
    }

    public DynamicChangeCallback(BltcUpdateLightAdapter adapter, ListView listView) {
        this.listView = listView;
        this.updateLightAdapter = adapter;
        handler = new Handler();
    }

    @Override
    public void onChanged(ObservableList observableList) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else if (updateLightAdapter != null) {
                    updateLightAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemRangeChanged(ObservableList observableList, int start, int count) {
        // Visible positions are read again for each index. Rows off screen are skipped, because
        // ListView asks the adapter for them when they scroll in.
        for (int index = start; index < start + count; index++) {
            final int i = index;
            //Only update currently visible items
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();

            if (i >= firstVisiblePosition && i <= lastVisiblePosition) {
                // getChildAt counts from the first visible row: first visible 5 and index 7 give
                // child 2. The view is captured now, before the posted rebind runs.
                final View v = listView.getChildAt(index - firstVisiblePosition);
                final int position = index;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Call the adapter the get the view at the index
                        if (adapter != null) {
                            // Passing the existing child as convertView asks the adapter to refill
                            // that row instead of refreshing the whole list.
                            adapter.getView(position, v, listView);
                        } else if (updateLightAdapter != null) {
                            updateLightAdapter.getView(position, v, listView);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onItemRangeInserted(ObservableList observableList, int start, int count) {
        // Same visible-row rebind as onItemRangeChanged, applied to the inserted positions.
        for (int index = start; index < start + count; index++) {
            final int i = index;
            //Only update currently visible items
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();

            if (i >= firstVisiblePosition && i <= lastVisiblePosition) {
                final View v = listView.getChildAt(index - firstVisiblePosition);
                final int position = index;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Call the adapter the get the view at the index
                        if (adapter != null) {
                            adapter.getView(position, v, listView);
                        } else if (updateLightAdapter != null) {
                            updateLightAdapter.getView(position, v, listView);
                        }
                    }
                });
            }
        }
        // The list grew, so the list view must learn the new count as well.
        onChanged(observableList);
    }

    @Override
    public void onItemRangeMoved(final ObservableList observableList, int i, int i1, int i2) {
        // Moved ranges refresh everything, since every position between the endpoints may shift.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else if (updateLightAdapter != null) {
                    updateLightAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemRangeRemoved(ObservableList observableList, int i, int i1) {
        // Removal positions are ignored; the whole list is refreshed.
        final ObservableList sender = observableList;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    // The gateway adapter is handed the changed list before refreshing; the
                    // update-light adapter only refreshes.
                    adapter.setData(sender);
                    adapter.notifyDataSetChanged();
                } else if (updateLightAdapter != null) {
                    updateLightAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
