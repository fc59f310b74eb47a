package tw.com.ralmefen.bncblegateway.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database, which holds the single table EBEEDB.TABLE_NAME.
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "ebee.db";
    public static final int VERSION = 1;

    private static DBHelper helper;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * An open database; a new one is opened when the shared handle was closed.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (helper == null) {
            helper = new DBHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return helper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(EBEEDB.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + EBEEDB.TABLE_NAME);
        onCreate(db);
    }
}
