/*
 * Checks Android runtime permissions and reports the outcome through a single listener callback.
 * An instance checks a broad fixed set as soon as it is built, asks the system for any that are
 * missing, and records whether it asked. The static Bluetooth check only inspects state and does
 * not request anything. It passes the caller a readable label naming the missing permission
 * groups. The caller then decides how to ask for them.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.R;

public class RequestPermissions {
    public static final int REQUEST_CODE_PERMISSION = 3000;
    private Activity mActivity;
    private Context mContext;
    private ArrayList<String> permissions;
    private RequestPermissionsListener requestPermissionsListener;
    /**
     * True when the constructor found at least one missing permission and issued a request. False
     * when everything was already granted.
     */
    private boolean check;

    /**
     * The check runs inside the constructor, so creating an instance can open the system
     * permission dialog. It also fires the listener before the constructor returns, so the
     * listener must be usable by then.
     */
    public RequestPermissions(Activity activity, Context context, RequestPermissionsListener requestPermissionsListener) {
        this.mActivity = activity;
        this.mContext = context;
        this.requestPermissionsListener = requestPermissionsListener;
        this.check = checkRequestPermission();
    }

    /**
     * Starts a fresh list on each call and appends every permission that is not yet granted, in a
     * fixed order. Later entries therefore never displace earlier ones.
     */
    private boolean checkRequestPermission() {

        permissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WAKE_LOCK);
        }
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31 (S) on, so
        // they are checked only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        int size = permissions.size();
        if (size > 0) {
            String[] permissionStr = new String[size];
            permissions.toArray(permissionStr);
            // ActivityCompat.requestPermissions returns at once. The user's answer arrives later
            // in the activity's onRequestPermissionsResult, tagged with request code 1.
            ActivityCompat.requestPermissions(mActivity, permissionStr, 1);
            // The callback runs right after the request is issued, before the user answers. So
            // isRequest=true means "a dialog was shown", not "granted". The label is empty and the
            // array is null here.
            if (requestPermissionsListener != null) {
                requestPermissionsListener.callback(true, "", null);
            }
            return true;
        } else {
            // Nothing is missing, so no dialog is shown. The listener gets isRequest=false and the
            // method returns false, which is what isCheck later reports.
            if (requestPermissionsListener != null) {
                requestPermissionsListener.callback(false, "", null);
            }
            return false;
        }
    }

    public boolean isCheck() {
        return check;
    }

    /**
     * isRequest tells whether something is or was missing. permission carries a readable label or
     * an empty string. In the shown callers, permissions is null or an empty array.
     */
    public interface RequestPermissionsListener {
        void callback(boolean isRequest, String permission, String[] permissions);
    }

    /**
     * Reports missing location and Bluetooth permissions without requesting them. From API 31 it
     * checks both the location pair and the Bluetooth pair. From API 23 to 30 it checks only the
     * location pair. Below API 23 neither branch runs and the listener is never called.
     */
    public static void checkBluetoothPermission(Activity activity, RequestPermissionsListener requestPermissionsListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean locationNeeded = false;
            boolean nearbyNeeded = false;
            ArrayList<String> permissions = new ArrayList<String>();
            boolean showRationale = false;
            // The permissions are handled in pairs: if either one of a pair is missing, both are
            // added. The list therefore holds 0, 2 or 4 entries, e.g. coarse granted but fine
            // denied still adds both.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            for (int i = 0; i < permissions.size(); i++) {
                ShowMessenge.DbgLog("RequestPermissions", "permissions: " + permissions.get(i));
            }
            // Nothing is missing: the listener gets isRequest=false, an empty label and an empty
            // array.
            if (permissions.size() == 0) {
                if (requestPermissionsListener != null) {
                    requestPermissionsListener.callback(false, "", new String[]{});
                }
            } else {
                String[] permissionStr = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    permissionStr[i] = permissions.get(i);

                    // showRationale is overwritten on every pass, so after the loop it holds the
                    // value for the last entry only. It is used just for the log lines.
                    showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permissionStr[i]);
                    ShowMessenge.DbgLog("RequestPermissions", "permissionStr[i]: " + permissionStr[i]
                            + ", showRationale: " + showRationale
                    );

                    // Each entry is sorted into a group flag. The flags decide which words go into
                    // the label below.
                    if (permissionStr[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            permissionStr[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        locationNeeded = true;
                    } else if (permissionStr[i].equals(Manifest.permission.BLUETOOTH_SCAN) ||
                            permissionStr[i].equals(Manifest.permission.BLUETOOTH_CONNECT)) {
                        nearbyNeeded = true;
                    }
                }
                for (int i = 0; i < permissionStr.length; i++) {
                    ShowMessenge.DbgLog("RequestPermissions", "permissionStr: " + permissionStr[i]);
                }
                ShowMessenge.DbgLog("RequestPermissions", "showRationale: " + showRationale);
                // Builds the label from string resources. Location only gives the location text.
                // Bluetooth only gives the nearby-devices text. Both give "location, nearby
                // devices" joined by ", ".
                String str = "";
                if (locationNeeded) {
                    str += activity.getString(R.string.location);
                }
                if (nearbyNeeded) {
                    if (locationNeeded) {
                        str += ", ";
                    }
                    str += activity.getString(R.string.nearby_devices);
                }
                if (requestPermissionsListener != null) {
                    // The listener receives isRequest=true, the label, and an empty array rather
                    // than the permission names. The caller must perform the actual request
                    // itself.
                    requestPermissionsListener.callback(true, str, new String[]{});
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean locationNeeded = false;
            ArrayList<String> permissions = new ArrayList<String>();
            boolean showRationale = false;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // On API 23 to 30 only the location pair is considered, using the same
                // both-or-neither rule as above.
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            for (int i = 0; i < permissions.size(); i++) {
                ShowMessenge.DbgLog("RequestPermissions", "permissions: " + permissions.get(i));
            }
            if (permissions.size() == 0) {
                if (requestPermissionsListener != null) {
                    requestPermissionsListener.callback(false, "", new String[]{});
                }
            } else {
                String[] permissionStr = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    permissionStr[i] = permissions.get(i);

                    showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permissionStr[i]);
                    ShowMessenge.DbgLog("RequestPermissions", "permissionStr[i]: " + permissionStr[i]
                            + ", showRationale: " + showRationale
                    );

                    if (permissionStr[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            permissionStr[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        locationNeeded = true;
                    }
                }
                for (int i = 0; i < permissions.size(); i++) {
                    ShowMessenge.DbgLog("RequestPermissions", "permissions: " + permissions.get(i));
                }
                // Reaching this branch means the location pair was added, so locationNeeded is
                // true. The label is therefore always the location text.
                String str = "";
                if (locationNeeded) {
                    str += activity.getString(R.string.location);
                }
                if (requestPermissionsListener != null) {
                    requestPermissionsListener.callback(true, str, new String[]{});
                }
            }
        }
    }
}
