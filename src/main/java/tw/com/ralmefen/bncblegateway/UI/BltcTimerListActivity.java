package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcNodeTimer;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Timers of one light, or of one group when MESH_ID is above 1000, as the gateway keeps them. A
 * tap opens the timer for editing, a long press deletes it, and the add icon opens an empty timer.
 * A target holds at most 4 timers.
 */
public class BltcTimerListActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private static final int TIMER_MAX = 4;

    private int meshId, busyCnt;
    private boolean backstage;
    private String targetName = "";

    private TextView textTitle;
    private ListView listTimer;
    private TimerListAdapter adapter;
    /**
     * Copy of the target's timers, redrawn after each gateway reply.
     */
    private ArrayList<BltcNodeTimer> timers = new ArrayList<>();

    private BltcBusyDialog busyDialog;
    private BltcDialogConfirm deleteConfirm;
    private BltcDialogMessage fullMessage;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_timer_list);

        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        busyCnt = 0;

        ((ImageView) findViewById(R.id.image_back)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.image_timer_add)).setOnClickListener(this);
        textTitle = findViewById(R.id.text_timer_list_title);

        adapter = new TimerListAdapter(this);
        listTimer = findViewById(R.id.list_timer);
        listTimer.setAdapter(adapter);
        listTimer.setOnItemClickListener((parent, view, position, id) ->
                startTimerSetting(timers.get(position).mTimerId));
        listTimer.setOnItemLongClickListener((parent, view, position, id) -> {
            showDeleteConfirm(timers.get(position));
            return true;
        });

        busyDialog = new BltcBusyDialog(this);
        deleteConfirm = new BltcDialogConfirm(this);
        fullMessage = new BltcDialogMessage(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        backstage = eBEEApplication.isBackstage;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a gateway socket the list is loaded later from ebee_open_port.
        if (!backstage && eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            resume();
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port port) {
        super.ebee_open_port(port);
        if (port.did.equals(eBEE_gateway.mDID)) {
            mHandler.postDelayed(this::resume, 500);
        }
    }

    /**
     * The stored timers are dropped and asked for again, so the list shows what the gateway holds,
     * including a timer just added or edited on the setting screen.
     */
    private void resume() {
        ArrayList<BltcNodeTimer> targetTimers = getTargetTimers();
        if (targetTimers == null) {
            return;
        }
        targetTimers.clear();
        if (isGroup()) {
            eBEE_gateway.socketConnect.sendGAlarmGet(meshId, 0);
        } else {
            eBEE_gateway.socketConnect.sendAlarmGet(meshId, 0);
        }
        busyShow();
        showTimers();
    }

    private boolean isGroup() {
        return meshId > 1000;
    }

    /**
     * The live list of the node or group, or null when the group is not known to the gateway.
     */
    private ArrayList<BltcNodeTimer> getTargetTimers() {
        if (isGroup()) {
            GroupItem groupItem = eBEE_gateway.socketConnect.getGroupItem(meshId);
            if (groupItem == null) {
                return null;
            }
            targetName = groupItem.groupName;
            return groupItem.nodeTimer;
        } else {
            NodeItem nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            targetName = nodeItem.nodeName;
            return nodeItem.nodeTimer;
        }
    }

    /**
     * Alarm replies of this gateway come here as SOCKET_TIMER.
     */
    @Override
    protected void ebee_notifyChange(String did, int index, String value) {
        super.ebee_notifyChange(did, index, value);
        if (did.equals(eBEE_gateway.mDID) && index == GatewayItem.SOCKET_TIMER) {
            busyDismiss();
            showTimers();
        }
    }

    @Override
    protected void ebee_notifyError(String did) {
        super.ebee_notifyError(did);
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
        }
    }

    private void showTimers() {
        ArrayList<BltcNodeTimer> targetTimers = getTargetTimers();
        if (targetTimers == null) {
            return;
        }
        ArrayList<BltcNodeTimer> copy = new ArrayList<>(targetTimers);
        String name = targetName;
        runOnUiThread(() -> {
            textTitle.setText(name);
            timers = copy;
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_timer_add:
                if (timers.size() >= TIMER_MAX) {
                    showTimerFull();
                } else {
                    startTimerSetting(0);
                }
                break;
        }
    }

    /**
     * The setting screen takes the target as "meshAddress", not MESH_ID. A TIMER_ID of 0 makes a
     * new timer.
     */
    private void startTimerSetting(int timerId) {
        Intent intent = new Intent(this, BltcTimerSettingActivity.class);
        intent.putExtra("meshAddress", meshId);
        intent.putExtra("TIMER_ID", timerId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    private void showDeleteConfirm(BltcNodeTimer timer) {
        deleteConfirm.setTitle(getString(R.string.ebee_warning_title));
        deleteConfirm.setMessage(String.format(getString(R.string.ebee_alert_delete), timer.mTimerName));
        deleteConfirm.setButtonName(getString(R.string.button_remove), getString(R.string.button_cancel));
        deleteConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                runOnUiThread(() -> deleteConfirm.dismiss());
                deleteTimer(timer);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> deleteConfirm.dismiss());
            }
        });
        if (!isFinishing()) {
            runOnUiThread(() -> deleteConfirm.show());
        }
    }

    /**
     * A timer is kept on the gateway as a start alarm and an end alarm; each half that exists
     * (alarm id not 0) is deleted. The alarmDel reply does not remove anything locally, so the
     * timer is taken out of the target's list here.
     */
    private void deleteTimer(BltcNodeTimer timer) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "delete timer: " + timer.toString());
        if (isGroup()) {
            if (timer.mStartAlarmId != 0) {
                eBEE_gateway.socketConnect.sendGAlarmDel(meshId, timer.mStartAlarmId);
            }
            if (timer.mEndAlarmId != 0) {
                eBEE_gateway.socketConnect.sendGAlarmDel(meshId, timer.mEndAlarmId);
            }
        } else {
            if (timer.mStartAlarmId != 0) {
                eBEE_gateway.socketConnect.sendAlarmDel(meshId, timer.mStartAlarmId);
            }
            if (timer.mEndAlarmId != 0) {
                eBEE_gateway.socketConnect.sendAlarmDel(meshId, timer.mEndAlarmId);
            }
        }
        ArrayList<BltcNodeTimer> targetTimers = getTargetTimers();
        if (targetTimers != null) {
            targetTimers.remove(timer);
        }
        showTimers();
    }

    private void showTimerFull() {
        fullMessage.setTitle(getString(R.string.timer_full_title));
        fullMessage.setMessage(targetName + String.format(getString(R.string.timer_full_message), TIMER_MAX));
        fullMessage.setButtonName(getString(R.string.button_confirm));
        fullMessage.setOnButtonClickListener(view -> runOnUiThread(() -> fullMessage.dismiss()));
        if (!isFinishing()) {
            runOnUiThread(() -> fullMessage.show());
        }
    }

    /**
     * One half of a timer as text: the week days or the date, then the time. "--" when the timer
     * has no such half (op -1).
     */
    private String getTimeText(int op, boolean weekMode, String week, String[] time) {
        if (op == -1) {
            return "--";
        }
        String clock = String.format(Locale.getDefault(), "%02d:%02d", Integer.parseInt(time[2]), Integer.parseInt(time[3]));
        if (weekMode) {
            return week + " " + clock;
        }
        return time[0] + "/" + time[1] + " " + clock;
    }

    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt++;
            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    /**
     * Rows show the timer name and its start and end; a disabled timer is drawn faded.
     */
    private class TimerListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        TimerListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return timers.size();
        }

        @Override
        public Object getItem(int position) {
            return timers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            BltcNodeTimer timer = timers.get(position);
            boolean weekMode = timer.isWeekMode();
            String start = getTimeText(timer.mStartOp, weekMode, timer.mStartWeek, timer.getStartTime());
            String end = getTimeText(timer.mEndOp, weekMode, timer.mEndWeek, timer.getEndTime());

            ((TextView) view.findViewById(android.R.id.text1)).setText(timer.mTimerName);
            ((TextView) view.findViewById(android.R.id.text2)).setText(start + " - " + end);
            view.setAlpha(timer.mEnable ? 1.0f : 0.4f);
            return view;
        }
    }
}
