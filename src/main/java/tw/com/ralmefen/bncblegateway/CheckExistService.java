/*
 * A started service that only writes log messages. It logs when it is created and when the app's
 * task is removed. On each start command it also logs when a process with one fixed package name
 * is running.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class CheckExistService extends Service {

    private final String packageName = "tw.com.bltc.ebeeapp";

    public CheckExistService() {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(),"app close");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // Each running process whose name matches writes its own log line, so several matches log
        // several times.
        for (int i = 0; i < procInfos.size(); i++) {
            if (packageName.equals(procInfos.get(i).processName)) {
                ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(),"app exist");
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(),"app open");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
