/*
 * Shows what each key of a multi-key device is set to do. Per-key arrays hold the function code,
 * group id, group name and scene id, and parallel widget arrays hold the views that display them.
 * A subclass sets key and layoutId, then calls onCreateView here, which inflates the layout and
 * sizes every array to key; the subclass then fills the widget slots. onResume redraws every slot
 * through updateSetting, and setPositionSetting stores one key's values and redraws it. Key clicks
 * reach the host through OnRemoteKeyClickListener as a zero-based key index.
 */
package tw.com.ralmefen.bncblegateway.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class WsSettingBaseFragment extends Fragment {
    /**
     * Taken from the runtime class, so log lines name the concrete subclass, for example
     * WsSettingKey3Fragment.
     */
    private final String TAG = this.getClass().getSimpleName();
    protected int[] groupIds;
    protected int[] sceneIds;
    protected String[] groupNames;
    protected int[] functions;
    protected OnRemoteKeyClickListener listener;
    protected ImageView[] wsNotSettings;
    protected TextView[] targetTexts;
    protected TextView[] actionTexts;
    protected RelativeLayout[] wsClickLayouts;

    /**
     * Subclasses overwrite key and layoutId before calling super.onCreateView, because that call
     * sizes every per-key array from key and inflates layoutId.
     */
    protected int key = 1;
    protected int layoutId = R.layout.fragment_ws_setting_key1;

    /**
     * Function codes kept in functions and matched in setPositionSetting; WS_OFF and any code
     * other than the four named below are shown with the off label.
     */
    public static int WS_OFF = 0;
    public static int WS_ON = 1;
    public static int WS_ON_OFF = 2;
    public static int WS_SCENE = 3;
    public static int WS_SCENE_ON_OFF = 4;

    public interface OnRemoteKeyClickListener {
        void onClickListener(View view, int position);
    }

    /**
     * Binds one key index to the host listener. The listener is read when onCreateView builds this
     * handler, so setOnClickListener must be called before the view is created for clicks to be
     * delivered; with a null listener a click does nothing.
     */
    protected static class OnKeyClickListener implements View.OnClickListener {
        private final int position;
        private final OnRemoteKeyClickListener listener;

        public OnKeyClickListener(int position, OnRemoteKeyClickListener listener) {
            this.position = position;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClickListener(v, position);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies every stored key setting each time the fragment resumes, so the subclass must
        // have filled the widget arrays by then, or the redraw dereferences null views.
        updateSetting();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        // Arrays are created again on every view creation, so earlier settings are lost and every
        // key starts with group id 0, which is drawn as not set; groupNames entries start null but
        // are unused while the group id is 0.
        functions = new int[key];
        groupIds = new int[key];
        groupNames = new String[key];
        sceneIds = new int[key];
        Arrays.fill(functions, 0);
        Arrays.fill(groupIds, 0);
        Arrays.fill(sceneIds, 0);
        wsNotSettings = new ImageView[key];
        targetTexts = new TextView[key];
        actionTexts = new TextView[key];
        wsClickLayouts = new RelativeLayout[key];
        return view;
    }

    public void setOnClickListener(OnRemoteKeyClickListener listener){
        this.listener = listener;
    }

    protected void updateSetting() {
        for (int i = 0; i < key; i++) {
            setPositionSetting(i, functions[i], groupIds[i], groupNames[i], sceneIds[i]);
        }
    }

    /**
     * Precondition: onCreateView has run and position is within 0..key-1; otherwise the arrays are
     * null or the index is out of range.
     */
    public void setPositionSetting(final int position, final int function, final int groupId, final String groupName, final int sceneId) {
        ShowMessenge.DbgLog(TAG ,"setPositionSetting position: " + position + ", function: " + function
                + ",groupId: " + groupId + ", sceneId: " + sceneId + ", groupName: " + groupName);
        functions[position] = function;
        groupIds[position] = groupId;
        sceneIds[position] = sceneId;
        groupNames[position] = groupName;

        // Group id 0 marks the key as unassigned: only the not-set image is shown, and the target
        // and action texts keep whatever they showed before.
        if(groupIds[position] == 0){
            wsNotSettings[position].setVisibility(View.VISIBLE);
        }else{
            wsNotSettings[position].setVisibility(View.GONE);

            targetTexts[position].setText(groupName);

            if(functions[position] == WS_ON){
                actionTexts[position].setText(getString(R.string.light_remote_on));
            }else if (functions[position] == WS_ON_OFF){
                actionTexts[position].setText(getString(R.string.light_remote_on_off));
            }else if (functions[position] == WS_SCENE || functions[position] == WS_SCENE_ON_OFF){
                //get scene name
                BltcScene scene = SceneController.getInstance().getSceneBySceneId(groupIds[position], sceneIds[position]);
                // With no stored scene for this group and scene id, the pair is mapped to an app
                // scene id and that id's default name is shown. SCENE_ON_OFF appends a slash and
                // the off label, so a scene named Reading shows as Reading/ followed by the off
                // string.
                if(scene != null){
                    if(functions[position] == WS_SCENE){
                        actionTexts[position].setText(scene.name);
                    }else{
                        actionTexts[position].setText(scene.name + "/" +getString(R.string.light_remote_off));
                    }
                }else {
                    int appSceneId = SceneController.getInstance().getAppSceneId(groupIds[position], sceneIds[position]);
                    if(functions[position] == WS_SCENE){
                        actionTexts[position].setText(SceneController.getInstance().getDefaultSceneName(appSceneId));
                    }else{
                        actionTexts[position].setText(SceneController.getInstance().getDefaultSceneName(appSceneId) + "/" + getString(R.string.light_remote_off));
                    }
                }

            }else{
                // Reached by WS_OFF and by any unrecognised function code.
                actionTexts[position].setText(getString(R.string.light_remote_off));
            }
        }
    }
}
