/*
 * Reference-counts use of one shared SQLiteDatabase handle under a reentrant lock. openDB raises
 * the count and reopens the handle if it is closed, and closeDB lowers it and closes the handle
 * once it drops to zero. Callers can hold the same lock through DBLock and DBUnlock.
 */
package tw.com.ralmefen.bncblegateway.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReentrantLock;

public class DBHelperManager {
    /**
     * Static, so every DBHelperManager instance shares this count.
     */
    private static int openDBCount = 0;
    private final ReentrantLock dbLock = new ReentrantLock();

    public SQLiteDatabase openDB(Context context, SQLiteDatabase globalDB) {
        dbLock.lock();
        try {
            openDBCount++;
            if (!globalDB.isOpen()) {
                globalDB = DBHelper.getDatabase(context);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            dbLock.unlock();
        }
        // Callers must keep the returned handle, because it replaces globalDB when the passed
        // handle was closed.
        return globalDB;
    }

    public void closeDB(SQLiteDatabase globalDB) {
        dbLock.lock();
        try {
            openDBCount--;
            // Any exception from close is discarded.
            if (openDBCount <= 0) globalDB.close();
        } catch (Exception e) {

        } finally {
            dbLock.unlock();
        }
    }
    public void DBLock() {
        dbLock.lock();
    }
    public void DBUnlock() {
        dbLock.unlock();
    }
}
