/*
 * Asks the gateway for its firmware update options and its mesh nodes, then lets the user pick an
 * option and start a mesh update for the nodes that match it. onResume sends the list request and
 * shows the busy dialog, and ebee_notifyOTAList fills updateOptions and nodeItems and binds both
 * adapters. It also installs the item click handler. That handler sorts the matching nodes into
 * up-to-date, updatable and offline lists, fills the count fields and shows the two-button bar.
 * The bar's left button reads those counts to warn or to launch BltcLightMeshOTAActivity. The
 * count and circle views filter the grid to one list.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OTAInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcLightUpdateActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    public static final String VERSION_FILENAME = "Version Filename";

    private ListView lightUpdateOptions;
    private LightUpdateListAdapter lightUpdateListAdapter;
    private GridView lightGridView;
    private BltcNodesIconListAdapter nodesAdapter;
    private ImageView imgBack;
    private BltcDialogMessage dialogMessage;
    private BltcDialogConfirm dialogConfirm;
    private BltcBusyDialog busyDialog;
    private BltcTwoButtonBar twoButtonBar;
    private TextView totalTxv, isNewTxv, updateTxv, offlineTxv;
    private TextView matchTxv;
    private ImageView imgIsNew, imgUpdate, imgOffline;
    /**
     * Option list as last received from the gateway, and the source for the option ListView's
     * adapter.
     */
    private ArrayList<OTAInfo> updateOptions;
    /**
     * nodeItems holds every node from the last response. showNodes holds the updatable nodes and
     * isNewNodes the up-to-date ones. totalNodes is the three groups joined, rebuilt on each
     * option pick.
     */
    private ArrayList<NodeItem> nodeItems, showNodes, totalNodes, isNewNodes, offlineNodes;
    private String firmwareVersion;
    /**
     * Stays -1 until an option is picked. Then it holds that option's code, which is sent as the
     * OTACODE extra.
     */
    private int otaCode;
    /**
     * busyCnt is 0 or 1 and keeps a second busy dialog from stacking. sendRetry counts down on
     * each "Command not complete" disconnect.
     */
    private int busyCnt, total, isNewCnt, updateEnableCnt, offlineCnt, sendRetry;
    private Context mContext;
    private boolean newRemoteAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_update);
        // Gateway index from the starting intent, with 0 as the default. It is forwarded unchanged
        // to the mesh update activity.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        mContext = this;
        busyCnt = 0;
        firmwareVersion = "";
        otaCode = -1;
        // With 3, the first two "Command not complete" failures each resend the request (3→2,
        // 2→1). The third drops it to 0 and stops, so at most two resends follow the first
        // request.
        sendRetry = 3;
        dialogConfirm = new BltcDialogConfirm(this);
        busyDialog = new BltcBusyDialog(this);
        updateOptions = new ArrayList<>();
        nodeItems = new ArrayList<>();
        showNodes = new ArrayList<>();
        totalNodes = new ArrayList<>();
        isNewNodes = new ArrayList<>();
        offlineNodes = new ArrayList<>();

        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        lightUpdateListAdapter = new LightUpdateListAdapter(mContext);
        lightUpdateOptions = (ListView) findViewById(R.id.list_update_option);
        lightGridView = (GridView) findViewById(R.id.node_gridview);
        totalTxv = (TextView) findViewById(R.id.light_total);
        totalTxv.setOnClickListener(this);
        isNewTxv = (TextView) findViewById(R.id.light_is_new);
        isNewTxv.setOnClickListener(this);
        updateTxv = (TextView) findViewById(R.id.light_update);
        updateTxv.setOnClickListener(this);
        offlineTxv = (TextView) findViewById(R.id.light_offline);
        offlineTxv.setOnClickListener(this);
        matchTxv = (TextView) findViewById(R.id.light_match_txv);
        matchTxv.setOnClickListener(this);
        imgIsNew = (ImageView) findViewById(R.id.circle_is_new);
        imgIsNew.setOnClickListener(this);
        imgUpdate = (ImageView) findViewById(R.id.circle_update);
        imgUpdate.setOnClickListener(this);
        imgOffline = (ImageView) findViewById(R.id.circle_offline);
        imgOffline.setOnClickListener(this);

        // Counts and circles stay hidden until an option is picked and showCount reveals them.
        BltcLightUpdateActivity.this.runOnUiThread(()-> {
            totalTxv.setVisibility(View.INVISIBLE);
            isNewTxv.setVisibility(View.INVISIBLE);
            updateTxv.setVisibility(View.INVISIBLE);
            offlineTxv.setVisibility(View.INVISIBLE);
            imgIsNew.setVisibility(View.INVISIBLE);
            imgUpdate.setVisibility(View.INVISIBLE);
            imgOffline.setVisibility(View.INVISIBLE);
        });

        dialogMessage = new BltcDialogMessage(this);
        nodesAdapter = new BltcNodesIconListAdapter(this, (byte) 1);
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_setting);
        // Shown only after an option is picked, so the update button cannot run with the initial
        // zero counts.
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                // Warns of no match when nothing matched, or when no node is updatable and not all
                // are up to date. Example: total 3, isNewCnt 1, offlineCnt 2, updateEnableCnt 0
                // gives this warning. Online nodes with an empty firmware revision count in total
                // only.
                if (total == 0 || (updateEnableCnt == 0 && total != isNewCnt)){
                    showCheckMatchDevice();
                }else {
                    // Reached with total > 0. If every matched node is up to date, there is
                    // nothing to send.
                    if (total == isNewCnt){
                        showAllDeviceIsNew();
                        return;
                    }
                    // Offline nodes lead to a confirm dialog, and its positive button still starts
                    // the update for the rest.
                    if (offlineCnt > 0){
                        showOffline();
                        return;
                    }
                    startMeshOtaProgress();
                }
            }

            @Override
            public void clickRight() {
                goActivity(MainActivity.class);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a gateway or socket, no request is sent and no busy dialog is shown.
        if (eBEE_gateway == null) return;
        if (eBEE_gateway.socketConnect == null) return;
        // Builds the check object only for its getNewVer result, which is stored in newRemoteAdd.
        newRemoteAdd = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 2, null, null).getNewVer();
        // The reply arrives through ebee_notifyOTAList, which dismisses the busy dialog shown
        // next.
        eBEE_gateway.socketConnect.sendOTAList();
        busyShow();
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        super.ebee_notifyTriggerListen(did, meshId);
        if (eBEE_gateway.mDID.equals(did)) {

        }
    }

    @Override
    protected void ebee_notifyOTAList(String did, ArrayList sd, ArrayList<NodeItem> nd) {
        super.ebee_notifyOTAList(did, sd, nd);
        // Ignores replies from other gateways, matched by their DID.
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            updateOptions.clear();
            // Both lists are replaced as a whole, so a repeated reply never leaves duplicate
            // entries.
            updateOptions.addAll(sd);
            nodeItems.clear();
            nodeItems.addAll(nd);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyOTAList nodes: " + nd.toString());
            // Adapters and the item click handler are set on the UI thread each time a list
            // arrives. The handler reads the shared lists when clicked, so it sees the latest
            // reply.
            BltcLightUpdateActivity.this.runOnUiThread(() -> {
                lightUpdateOptions.setAdapter(lightUpdateListAdapter);
                lightGridView.setAdapter(nodesAdapter);
                lightUpdateOptions.setOnItemClickListener((adapterView, view, i, l) -> {
                    // The picked option's version becomes the offered version that updateEnable
                    // compares against each node's revision.
                    otaCode = updateOptions.get(i).otaCode;
                    firmwareVersion = updateOptions.get(i).firmwareVersion;
                    BltcLightUpdateActivity.this.runOnUiThread(() -> {
                        twoButtonBar.setVisibility(View.VISIBLE);
                    });
                    lightUpdateOptions.setSelection(i);
                    // Clears every group and counter so each pick is counted from scratch rather
                    // than added to the last one.
                    showNodes.clear();
                    totalNodes.clear();
                    isNewNodes.clear();
                    offlineNodes.clear();
                    total = 0;
                    updateEnableCnt = 0;
                    isNewCnt = 0;
                    offlineCnt = 0;
                    for (int n = 0; n < nodeItems.size(); n++) {
                        // First rule: the node's compare code equals the option's code.
                        if (nodeItems.get(n).ota_code_compare == updateOptions.get(i).otaCode) {
                            total++;
                            if (nodeItems.get(n).isOnline) {
                                // An online node with an empty revision is counted in total but
                                // joins no group, so the groups can sum to less than total.
                                if (!nodeItems.get(n).firmwareRevision.equals("")){
                                    if (updateEnable(nodeItems.get(n).firmwareRevision, firmwareVersion)){
                                        updateEnableCnt++;
                                        showNodes.add(nodeItems.get(n));
                                    }else {
                                        isNewCnt++;
                                        isNewNodes.add(nodeItems.get(n));
                                    }
                                }
                            }else {
                                offlineCnt++;
                                offlineNodes.add(nodeItems.get(n));
                            }
                        }
                        // Second rule, only for option code 4. It also takes nodes whose meshId is
                        // not 0xff and whose compare code is not 3, 0x20, 4 or 6. Since 4 is
                        // excluded here, no node is counted by both rules.
                        if (updateOptions.get(i).otaCode ==4
                                && nodeItems.get(n).meshId !=0xff
                                && nodeItems.get(n).ota_code_compare !=3
                                && nodeItems.get(n).ota_code_compare !=0x20
                                && nodeItems.get(n).ota_code_compare !=4
                                && nodeItems.get(n).ota_code_compare !=6){
                            total++;
                            if (nodeItems.get(n).isOnline) {
                                if (!nodeItems.get(n).firmwareRevision.equals("")){
                                    if (updateEnable(nodeItems.get(n).firmwareRevision, firmwareVersion)){
                                        updateEnableCnt++;
                                        showNodes.add(nodeItems.get(n));
                                    }else {
                                        isNewCnt++;
                                        isNewNodes.add(nodeItems.get(n));
                                    }
                                }
                            }else {
                                offlineCnt++;
                                offlineNodes.add(nodeItems.get(n));
                            }
                        }
                    }
                    // Grid order is up to date, then updatable, then offline.
                    totalNodes.addAll(isNewNodes);
                    totalNodes.addAll(showNodes);
                    totalNodes.addAll(offlineNodes);
                    showCount();
                });
            });
        }
    }

    @Override
    protected void ebee_disconnect(String gatewayId, String state_message) {
        super.ebee_disconnect(gatewayId, state_message);
        if (gatewayId.equals(eBEE_gateway.mDID)) {
            // Only this message triggers a retry. Other disconnect messages are left to the base
            // class.
            if (state_message.equals("Command not complete")){
                sendRetry--;
                // Dismissing first brings busyCnt back to 0, so the busyShow after the resend can
                // show the dialog again.
                busyDismiss();
                if (sendRetry > 0){
                    eBEE_gateway.socketConnect.sendOTAList();
                    busyShow();
                }
            }
        }
    }

    private void showCount(){
        ShowMessenge.DbgLog(getClass().getSimpleName(), "total: " + total + ", isNewCnt:" + isNewCnt + ", updateEnableCnt: " + updateEnableCnt + ", offlineCnt: " + offlineCnt);
        // Reveals the counts and resets the grid to all matched nodes, whatever filter was chosen
        // before.
        BltcLightUpdateActivity.this.runOnUiThread(() -> {
            imgIsNew.setVisibility(View.VISIBLE);
            imgUpdate.setVisibility(View.VISIBLE);
            imgOffline.setVisibility(View.VISIBLE);
            totalTxv.setVisibility(View.VISIBLE);
            totalTxv.setText("(" + total + ")");
            isNewTxv.setVisibility(View.VISIBLE);
            isNewTxv.setText("(" + isNewCnt + ")");
            updateTxv.setVisibility(View.VISIBLE);
            updateTxv.setText("(" + updateEnableCnt + ")");
            offlineTxv.setVisibility(View.VISIBLE);
            offlineTxv.setText("(" + offlineCnt + ")");
            nodesAdapter.notifyChanged(eBEE_gateway, totalNodes);
        });
    }

    // Compares the second version component of the offered firmware against the node's.
    private boolean updateEnable(String node, String version){
        // Turning dots into commas lets one split handle either separator, e.g. "2.15" becomes
        // ["2","15"].
        node = node.replace('.', ',');
        version = version.replace('.', ',');
        // Two empty strings count as an update being available. The option handler passes only
        // non-empty node revisions.
        if (node.equals("") && version.equals("")) return true;
        String[] nodeVer = node.split(",");
        String[] srvVer = version.split(",");
        // A longer component counts as larger; equal widths compare as strings. Offered "1.10"
        // against node "1.9" gives true, and equal components give false. Both strings need at
        // least two components, or the index 1 access throws.
        return srvVer[1].length() != nodeVer[1].length() ? srvVer[1].length() > nodeVer[1].length() : srvVer[1].compareTo(nodeVer[1]) > 0;
    }

    /**
     * Opens the mesh update screen with the gateway index and the picked code. This activity stays
     * on the back stack.
     */
    private void startMeshOtaProgress(){
        Intent intent = new Intent(this, BltcLightMeshOTAActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra("OTACODE", otaCode);
        startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The shared message dialog is set up again on each call. Showing is skipped once the activity
     * is finishing.
     */
    private void showAllDeviceIsNew(){
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.light_mesh_ota_message_all_no_need_update));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> BltcLightUpdateActivity.this.runOnUiThread(() -> dialogMessage.dismiss()));
        if (!isFinishing()){
            BltcLightUpdateActivity.this.runOnUiThread(() -> dialogMessage.show());
        }
    }

    /**
     * Same shared dialog as the other warnings, but with the no-matching-device text.
     */
    private void showCheckMatchDevice(){
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.light_mesh_ota_alert_no_match_device));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> BltcLightUpdateActivity.this.runOnUiThread(() -> dialogMessage.dismiss()));
        if (!isFinishing()){
            BltcLightUpdateActivity.this.runOnUiThread(() -> dialogMessage.show());
        }
    }

    /**
     * Two-button dialog. Confirm dismisses it and starts the update anyway, and cancel only
     * dismisses it.
     */
    private void showOffline(){
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.light_mesh_ota_alert_can_not_update));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                BltcLightUpdateActivity.this.runOnUiThread(() -> dialogConfirm.dismiss());
                startMeshOtaProgress();
            }

            @Override
            public void onNegativeButtonClick(View view) {
                BltcLightUpdateActivity.this.runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing()){
            BltcLightUpdateActivity.this.runOnUiThread(() -> dialogConfirm.show());
        }
    }


    /**
     * Same pattern as the other warnings, with the command-failed text.
     */
    private void showFailed(){
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> BltcLightUpdateActivity.this.runOnUiThread(() -> dialogMessage.dismiss()));
        if (!isFinishing()){
            BltcLightUpdateActivity.this.runOnUiThread(() -> dialogMessage.show());
        }
    }

    /**
     * Reads the activity's updateOptions directly, so its count and rows follow that list whenever
     * the list view asks again.
     */
    private class LightUpdateListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<Boolean> checkeds = new ArrayList<>();

        public LightUpdateListAdapter(Context context){
            mContext = context;
        }

        @Override
        public Object getItem(int i) {
            return updateOptions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getCount() {
            return updateOptions.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View convertView = view;
            // Reuses a recycled row and inflates item_text only when none is given.
            if (view == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_text, null);
            }
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "position: " + i + ", updateOptions: " + updateOptions.get(i).otaCode);
            if (i < updateOptions.size()) {
                TextView textView = (TextView) convertView.findViewById(R.id.text1);
                // OTA code as a two-digit hex string
                String code = "00".substring(0, 2 - Integer.toHexString(updateOptions.get(i).otaCode).length()) + Integer.toHexString(updateOptions.get(i).otaCode);
                // Row text is the formatted code followed by the version. For example, code 4
                // gives hex "4", padded to "04", while 0x20 stays "20".
                textView.setText(String.format(getString(R.string.light_mesh_ota_code), code) + " " + updateOptions.get(i).firmwareVersion);
            }

            return convertView;
        }
    }

    /**
     * Shows the dialog only when none is counted as open. A second call while it is showing does
     * nothing.
     */
    private void busyShow(){
        if (!isFinishing()){
            if (busyCnt == 0){
                busyCnt++;
                BltcLightUpdateActivity.this.runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    /**
     * Dismisses only when the count is positive, so extra calls have no effect.
     */
    private void busyDismiss(){
        if (busyCnt > 0){
            busyCnt--;
            BltcLightUpdateActivity.this.runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    @Override
    public void onClick(View view) {
        // Each count label and its circle show the same list in the grid. The total and match
        // labels show all matched nodes. Before any pick, these lists are empty.
        switch (view.getId()){
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.light_total:
            case R.id.light_match_txv:
                if (nodesAdapter != null && eBEE_gateway != null && totalNodes != null){
                    nodesAdapter.notifyChanged(eBEE_gateway, totalNodes);
                }
                break;
            case R.id.light_is_new:
            case R.id.circle_is_new:
                if (nodesAdapter != null && eBEE_gateway != null && isNewNodes != null){
                    nodesAdapter.notifyChanged(eBEE_gateway, isNewNodes);
                }
                break;
            case R.id.light_update:
            case R.id.circle_update:
                if (nodesAdapter != null && eBEE_gateway != null && showNodes != null){
                    nodesAdapter.notifyChanged(eBEE_gateway, showNodes);
                }
                break;
            case R.id.light_offline:
            case R.id.circle_offline:
                if (nodesAdapter != null && eBEE_gateway != null && offlineNodes != null){
                    nodesAdapter.notifyChanged(eBEE_gateway, offlineNodes);
                }
                break;
        }
    }
}
