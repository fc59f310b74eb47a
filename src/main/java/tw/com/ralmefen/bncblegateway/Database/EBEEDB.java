/*
 * Reads and writes DBItem rows of the one table. Each public call opens the database through the
 * shared DBHelperManager, runs one insert, update, delete or category query, and closes again in a
 * finally block, so a failing statement still gives back its open. Inserts and updates stamp
 * DATETIME with the current time; updates change only DATETIME and JSONDATA. Rows are matched
 * either by CATEGORY plus MAC or by ID, and reads return one category ordered by ID.
 */
package tw.com.ralmefen.bncblegateway.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The app's store of gateways, phone info, groups and lamps: one row per DBItem, CATEGORY says
 * what JSONDATA holds and MAC is its key. Group rows of one gateway share their MAC, so they are
 * updated and deleted by ID.
 */
public class EBEEDB {

    public static final String TABLE_NAME = "ebee";
    public static final String ID = "ID";
    public static final String CATEGORY = "CATEGORY";
    public static final String MAC = "MAC";
    public static final String DATETIME = "DATETIME";
    public static final String JSONDATA = "JSONDATA";

    /**
     * AUTOINCREMENT keeps SQLite from reusing the IDs of deleted rows, so ID order is insertion
     * order. CATEGORY is NOT NULL, so an item without a category cannot be stored.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CATEGORY + " TEXT NOT NULL, " +
            MAC + " TEXT, " +
            DATETIME + " TEXT, " +
            JSONDATA + " TEXT)";

    // one manager for every EBEEDB, because its open count is shared
    private static final DBHelperManager dbHelperManager = new DBHelperManager();

    private final Context context;
    /**
     * Holds whatever the manager last returned from openDB; close() hands this same handle back.
     */
    private SQLiteDatabase db;

    public EBEEDB(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A handle is opened here already; the first open() passes it to the manager rather than
        // starting from null.
        db = DBHelper.getDatabase(this.context);
    }

    private SQLiteDatabase open() {
        db = dbHelperManager.openDB(context, db);
        return db;
    }

    private void close() {
        dbHelperManager.closeDB(db);
    }

    private static String now() {
        // Locale.US keeps the digits ASCII on any phone locale, and the fixed-width pattern makes
        // the text sort in time order.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Stores the item and returns it with ID set to the new row's ID.
     */
    public DBItem insert(DBItem item) {
        item.DATETIME = now();
        ContentValues values = new ContentValues();
        values.put(CATEGORY, item.CATEGORY);
        values.put(MAC, item.MAC);
        values.put(DATETIME, item.DATETIME);
        values.put(JSONDATA, item.JSONDATA);
        try {
            // SQLiteDatabase.insert returns -1 on failure, for example a null CATEGORY, so ID -1
            // marks an item that was not stored.
            item.ID = open().insert(TABLE_NAME, null, values);
        } finally {
            close();
        }
        return item;
    }

    /**
     * Updates the row with the item's CATEGORY and MAC.
     */
    public boolean update(DBItem item) {
        // Every row with this CATEGORY and MAC pair is changed; group rows of one gateway share
        // their MAC, so groups must go through updateById.
        return updateWhere(item, CATEGORY + "=? AND " + MAC + "=?", new String[]{item.CATEGORY, item.MAC});
    }

    public boolean updateById(DBItem item) {
        return updateWhere(item, ID + "=?", new String[]{String.valueOf(item.ID)});
    }

    private boolean updateWhere(DBItem item, String where, String[] args) {
        // The item gets the new time even when no row matches.
        item.DATETIME = now();
        ContentValues values = new ContentValues();
        values.put(DATETIME, item.DATETIME);
        values.put(JSONDATA, item.JSONDATA);
        try {
            // True when at least one row changed; false when nothing matched.
            return open().update(TABLE_NAME, values, where, args) > 0;
        } finally {
            close();
        }
    }

    public boolean delete(DBItem item) {
        // Like update, this removes every row with the pair, so for groups it would delete all of
        // one gateway's groups at once.
        return deleteWhere(CATEGORY + "=? AND " + MAC + "=?", new String[]{item.CATEGORY, item.MAC});
    }

    public boolean deleteById(DBItem item) {
        return deleteWhere(ID + "=?", new String[]{String.valueOf(item.ID)});
    }

    private boolean deleteWhere(String where, String[] args) {
        try {
            return open().delete(TABLE_NAME, where, args) > 0;
        } finally {
            close();
        }
    }

    public ArrayList<DBItem> getGateway() {
        return getByCategory(DBItem.CATEGORY_GATEWAY);
    }

    public ArrayList<DBItem> getPhoneInfo() {
        return getByCategory(DBItem.CATEGORY_PHONE);
    }

    /**
     * The groups of every gateway.
     */
    public ArrayList<DBItem> getGroupLamp() {
        return getByCategory(DBItem.CATEGORY_GROUP);
    }

    public ArrayList<DBItem> getAllLamp() {
        return getByCategory(DBItem.CATEGORY_ALL);
    }

    private ArrayList<DBItem> getByCategory(String category) {
        ArrayList<DBItem> items = new ArrayList<>();
        try {
            // The columns are listed in the order the getters below read them by index (0 ID to 4
            // JSONDATA); sorting by ID returns rows in insertion order.
            Cursor cursor = open().query(TABLE_NAME, new String[]{ID, CATEGORY, MAC, DATETIME, JSONDATA},
                    CATEGORY + "=?", new String[]{category}, null, null, ID);
            try {
                while (cursor.moveToNext()) {
                    DBItem item = new DBItem();
                    item.ID = cursor.getLong(0);
                    item.CATEGORY = cursor.getString(1);
                    item.MAC = cursor.getString(2);
                    item.DATETIME = cursor.getString(3);
                    item.JSONDATA = cursor.getString(4);
                    items.add(item);
                }
            } finally {
                // The cursor is closed before the outer finally hands the database back.
                cursor.close();
            }
        } finally {
            close();
        }
        return items;
    }
}
