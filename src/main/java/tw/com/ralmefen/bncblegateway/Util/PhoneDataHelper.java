package tw.com.ralmefen.bncblegateway.Util;

import android.os.Build;

import java.util.ArrayList;
import java.util.UUID;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Holds this phone's info and its stored rows. Both start as null and are loaded by the welcome
 * and home screens.
 */
public class PhoneDataHelper {

    private static PhoneDataHelper instance;

    public PhoneInfo mPhoneInfo;
    public ArrayList<DBItem> dbPhoneInfos;

    public static synchronized PhoneDataHelper getInstance() {
        if (instance == null) {
            instance = new PhoneDataHelper();
        }
        return instance;
    }

    /**
     * Stores a new push token. The phone row is updated, or created when there is none yet (with
     * Play services the welcome screen creates no row).
     */
    public synchronized void setToken(String token) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "setToken: " + token);
        EBEEDB eBEEDB = new EBEEDB(eBEEApplication.getAppContext());
        DBItem dbItem = new DBItem();
        ArrayList<DBItem> items = eBEEDB.getPhoneInfo();
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                PhoneInfo phoneInfo = dbItem.getPhoneInfoJsonParse(items.get(i));
                phoneInfo.mToken = token;
                eBEEDB.update(dbItem.putPhoneInfoToJSON(phoneInfo));
                mPhoneInfo = phoneInfo;
            }
        } else {
            PhoneInfo phoneInfo = new PhoneInfo();
            phoneInfo.mName = Build.DEVICE;
            phoneInfo.mUUID = UUID.randomUUID().toString().replace("-", "");
            phoneInfo.mToken = token;
            eBEEDB.insert(dbItem.putPhoneInfoToJSON(phoneInfo));
            mPhoneInfo = phoneInfo;
        }
        dbPhoneInfos = eBEEDB.getPhoneInfo();
    }
}
