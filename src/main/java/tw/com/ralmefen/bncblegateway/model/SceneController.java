/*
 * Keeps an in-memory list of scenes, shared through a lazily created singleton, and identifies
 * each scene by an owner id plus a per-owner scene id or name. Every lookup scans the whole list
 * in order. The create methods build scenes without storing them, so addScene must be called to
 * keep one. The update and rename methods change a stored scene in place. Static and instance
 * helpers convert between group addresses and device-wide scene ids.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;

public class SceneController {
    /**
     * Each owner's app scene ids run from 1 to this value. getFreeSceneId sizes its table with it.
     */
    public static final int APP_SCENE_MAX_COUNT = 5;
    public static final int SCENE_ID_ILLEGAL = 0;
    /**
     * Group owners must lie in 1001..1016 for getSceneId to produce a device-wide id.
     */
    public static final int MINI_GROUP_ADDRESS = 1001;
    public static final int MAX_GROUP_ADDRESS = 1016;
    public static final int APP_SCENE_NOT_EXIST = -990;
    public static final int APP_SCENE_FULL = -999;

    private String TAG = this.getClass().getSimpleName();

    /**
     * Singleton instance, created lazily with double-checked locking.
     */
    private static volatile SceneController INSTANCE = null;
    /**
     * addScene does not check for duplicates, so the same owner and id can appear more than once.
     */
    private ArrayList<BltcScene> scenes = new ArrayList<>();

    public static SceneController getInstance() {
        if (INSTANCE == null) {
            synchronized (SceneController.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SceneController();
                }
            }
        }
        return INSTANCE;
    }

    public void addScene(BltcScene scene) {
        scenes.add(scene);
    }

    /**
     * Replaces every entry whose owner and id both match. If none match, nothing is added.
     */
    public void setScenes(int adrs, int id, BltcScene bltcScene) {
        for (int i = 0; i < scenes.size(); i++) {
            if (scenes.get(i).ownerId == adrs && scenes.get(i).sceneId == id) {
                scenes.set(i, bltcScene);
            }
        }
    }


    public ArrayList<BltcScene> getScenesByOwnerId(int ownerId) {
        ArrayList<BltcScene> result = new ArrayList<>();
        for (int i = 0; i < scenes.size(); i++) {
            BltcScene scene = scenes.get(i);
            if (scene.ownerId == ownerId) {
                result.add(scene);
            }
        }
        return result;
    }

    /**
     * Returns the first scene matching both owner and id, or null when there is none.
     */
    public BltcScene getSceneBySceneId(int ownerId, int sceneId) {
        for (int i = 0; i < scenes.size(); i++) {
            BltcScene scene = scenes.get(i);
            if (scene.ownerId == ownerId) {
                if (sceneId == scene.sceneId) {
                    return scene;
                }
            }
        }
        return null;
    }

    /**
     * Removes every scene of the owner and logs each entry before testing it.
     */
    public void removeAllScene(int ownerId) {
        for (int i = 0; i < scenes.size(); i++) {
            BltcScene scene = scenes.get(i);
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "scene: " + scene.toString());
            if (scene.ownerId == ownerId) {
                scenes.remove(scene);
                // the next element has shifted into index i
                i--;
            }
        }
    }

    public void removeScene(BltcScene scene) {
        scenes.remove(scene);
    }

    /**
     * Matches by owner and case-sensitive name and returns the first hit. isNameExist and the
     * update and rename methods all rely on this lookup.
     */
    public BltcScene getSceneByName(int ownerId, String name) {
        for (BltcScene scene : scenes) {
            if (scene.ownerId == ownerId) {
                if (scene.name.equals(name)) {
                    return scene;
                }
            }
        }
        return null;
    }

    public boolean isNameExist(int address, String sceneName) {
        return getSceneByName(address, sceneName) != null;
    }

    /**
     * Marks the ids this owner already uses and returns the smallest unused one. For example, ids
     * {1,2,4} give the table [T,T,F,T,F] and the result 3. All five used gives -1. Ids below 1 are
     * logged and skipped, and stored ids must not exceed APP_SCENE_MAX_COUNT because they index
     * the table directly.
     */
    public int getFreeSceneId(int ownerId) {
        ArrayList<BltcScene> mScenes = getScenesByOwnerId(ownerId);

        boolean exist[] = new boolean[APP_SCENE_MAX_COUNT];

        Arrays.fill(exist, false);

        for (BltcScene scene : mScenes) {
            if (scene.sceneId < 1) {
                //Debug
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Illegal scene id=" + scene.sceneId);
            } else {
                exist[scene.sceneId - 1] = true;
            }
        }
        for (int i = 0; i < APP_SCENE_MAX_COUNT; i++) {
            if (!exist[i]) {
                return i + 1;   //biased by 1
            }
        }
        //No free scene id to be assigned
        return -1;
    }

    /**
     * Appends i-1 to the resource text, e.g. i=3 gives the default name followed by "2".
     */
    public String getDefaultSceneName(int i) {
        return BltcUtil.getStringResource(R.string.scene_default_scene_name) + (i - 1);
    }


    /**
     * Copies the node's current lighting state into a new scene. If the owner has no free slot,
     * sceneId and id are both -1, so the caller should check before calling addScene.
     */
    public BltcScene createScene(NodeItem nodeItem, String nameScene) {
        BltcScene scene = new BltcScene();
        scene.name = nameScene;
        scene.ownerId = nodeItem.meshId;
        scene.sceneId = getFreeSceneId(nodeItem.meshId);
        scene.id = scene.sceneId;
        scene.color = nodeItem.color;
        scene.brightness = nodeItem.brightness;
        scene.colorTemperature = nodeItem.ct;
        scene.mode = nodeItem.mode;
        scene.cycleTime = nodeItem.cycleTime;
        return scene;
    }

    public boolean updateScene(NodeItem nodeItem, String sceneName) {
        BltcScene scene = getSceneByName(nodeItem.meshId, sceneName);
        if (scene == null) {
            return false;
        } else {
            scene.color = nodeItem.color;
            scene.brightness = nodeItem.brightness;
            scene.colorTemperature = nodeItem.ct;
            scene.mode = nodeItem.mode;
            scene.cycleTime = nodeItem.cycleTime;

            //Debug
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "update scene.colorTemperature="
                    + scene.colorTemperature + "scene.brightness=" + scene.brightness);
            return true;
        }
    }

    /**
     * Same as updateScene, but the group id serves as the owner.
     */
    public boolean updateGroupScene(GroupItem groupItem, String sceneName) {
        BltcScene scene = getSceneByName(groupItem.groupId, sceneName);
        if (scene == null) {
            return false;
        } else {
            scene.color = groupItem.color;
            scene.brightness = groupItem.brightness;
            scene.colorTemperature = groupItem.ct;
            scene.mode = groupItem.mode;
            scene.cycleTime = groupItem.cycleTime;

            //Debug
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "update scene.colorTemperature="
                    + scene.colorTemperature + "scene.brightness=" + scene.brightness);
            return true;
        }
    }

    public boolean rename(NodeItem nodeItem, String oldName, String newName) {
        BltcScene scene = getSceneByName(nodeItem.meshId, oldName);
        if (scene == null) {
            return false;
        } else {
            scene.name = newName;
            return true;
        }
    }

    public boolean renameGroup(GroupItem groupItem, String oldName, String newName) {
        BltcScene scene = getSceneByName(groupItem.groupId, oldName);
        if (scene == null) {
            return false;
        } else {
            scene.name = newName;
            return true;
        }
    }

    /**
     * Owners below 32768 get id 0. Higher owners get the first id of an 8-wide block, e.g. 32770
     * gives (2)*8+1 = 17. sceneId is left unset, and the scene is not added to the list.
     */
    public BltcScene createNightScene(int adrs) {
        BltcScene scene = new BltcScene();
        scene.name = "Night";
        scene.ownerId = adrs;
        if (adrs < 32768) {
            scene.id = 0;
        } else {
            scene.id = (adrs - 32768) * 8 + 1;
        }
        scene.brightness = 5;
        scene.colorTemperature = 0;
        scene.color = 0x808080;
        scene.mode = 1;
        scene.cycleTime = 0;
        return scene;
    }

    /**
     * Device owners below 1000 keep the index as is, e.g. (500,3) gives 3. Each group from 1001 to
     * 1016 owns a block of 8 ids starting at 9, e.g. (1003,2) gives 2*8+9+1 = 26. An owner of
     * exactly 1000, or any index outside 1..5, gives SCENE_ID_ILLEGAL.
     */
    public static int getSceneId(int sceneIndexD, int sceneIndexS) {
        if (sceneIndexS > SceneController.APP_SCENE_MAX_COUNT) {
            return SceneController.SCENE_ID_ILLEGAL;
        }
        if (sceneIndexS < 1) {
            return SceneController.SCENE_ID_ILLEGAL;
        }

        if (sceneIndexD < 1000) {
            return sceneIndexS;
        }
        if (sceneIndexD < SceneController.MINI_GROUP_ADDRESS) {
            return SceneController.SCENE_ID_ILLEGAL;
        }
        if (sceneIndexD > SceneController.MAX_GROUP_ADDRESS) {
            return SceneController.SCENE_ID_ILLEGAL;
        }
        return (sceneIndexD - SceneController.MINI_GROUP_ADDRESS)
                * 8 + 9
                + (sceneIndexS - 1);
    }

    /**
     * This reverses getSceneId for groups, since (D-1001)*8+9+(S-1) equals 8*(D-1000)+S. For
     * example, (1003,26) gives an offset of 24 and the result 2. Results of 0 or below are clamped
     * to 1.
     */
    public int getAppSceneId(int for_who, int sceneId) {
        if (for_who < 1000) {
            return sceneId;
        }

        int offset = 8 * (for_who - 1000);
        int mSceneId = sceneId - offset;
        return mSceneId > 0 ? mSceneId : 1;
    }

}
