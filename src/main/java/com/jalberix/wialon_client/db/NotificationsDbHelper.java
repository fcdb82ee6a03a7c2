package com.jalberix.wialon_client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalberix.wialon_client.ui.adapters.TabListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The push notifications received, per server (hash), user and unit. Times are in seconds.
 */
public class NotificationsDbHelper extends SQLiteOpenHelper {
    private static final String TABLE = "notifications";
    private static NotificationsDbHelper sInstance;
    private final Context mContext;
    private final List<NotificationsObserver> mObservers = new CopyOnWriteArrayList<>();

    /** Hears each change of the stored notifications, on the thread that made it. */
    public interface NotificationsObserver {
        void onChange();
    }

    private NotificationsDbHelper(Context context) {
        super(context, "notifications.db", null, 1);
        mContext = context;
    }

    /**
     * One helper per application (a new application, as a new test run has, gets its own).
     */
    public static synchronized NotificationsDbHelper getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new NotificationsDbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, server INTEGER, user_id INTEGER,"
                + " unit_id INTEGER, unit_name TEXT, text TEXT, time INTEGER, read INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public long addNotification(int server, long userId, long unitId, String unitName, String text, long time) {
        ContentValues values = new ContentValues();
        values.put("server", server);
        values.put("user_id", userId);
        values.put("unit_id", unitId);
        values.put("unit_name", unitName);
        values.put("text", text);
        values.put("time", time);
        long id = getWritableDatabase().insert(TABLE, null, values);
        for (NotificationsObserver observer : mObservers) {
            observer.onChange();
        }
        return id;
    }

    public void addObserver(NotificationsObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(NotificationsObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * One notification by its id, {"unit_name", "text", "time" as local date and time}; null when
     * there is none.
     */
    public Map<String, String> getNotification(long id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT unit_name, text, datetime(time, 'unixepoch', 'localtime') FROM "
                + TABLE + " WHERE _id=?", new String[]{String.valueOf(id)});
        Map<String, String> notification = null;
        if (cursor.moveToFirst()) {
            notification = new HashMap<>();
            notification.put("unit_name", cursor.getString(0));
            notification.put("text", cursor.getString(1));
            notification.put("time", cursor.getString(2));
        }
        cursor.close();
        return notification;
    }

    public int getNotificationsCount(int server, long userId, long unitId) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "server=? AND user_id=? AND unit_id=?",
                new String[]{String.valueOf(server), String.valueOf(userId), String.valueOf(unitId)});
    }

    public int getUnreadNotificationsCount(int server, long userId) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "server=? AND user_id=? AND read=0",
                new String[]{String.valueOf(server), String.valueOf(userId)});
    }

    /**
     * The units that have notifications, by name.
     */
    public List<TabListAdapter.TabListItem> getNotificationsUnits(int server, long userId) {
        List<TabListAdapter.TabListItem> units = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT unit_id, unit_name FROM " + TABLE
                + " WHERE server=? AND user_id=? GROUP BY unit_id ORDER BY unit_name",
                new String[]{String.valueOf(server), String.valueOf(userId)});
        while (cursor.moveToNext()) {
            units.add(new TabListAdapter.TabListItem(cursor.getLong(0), cursor.getString(1)));
        }
        cursor.close();
        return units;
    }

    /**
     * A unit's notifications, newest first, each {"text", "time" as local date and time}.
     */
    public List<Map<String, String>> getNotifications(int server, long userId, long unitId) {
        List<Map<String, String>> notifications = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT text, datetime(time, 'unixepoch', 'localtime') FROM " + TABLE
                + " WHERE server=? AND user_id=? AND unit_id=? ORDER BY time DESC",
                new String[]{String.valueOf(server), String.valueOf(userId), String.valueOf(unitId)});
        while (cursor.moveToNext()) {
            Map<String, String> notification = new HashMap<>();
            notification.put("text", cursor.getString(0));
            notification.put("time", cursor.getString(1));
            notifications.add(notification);
        }
        cursor.close();
        return notifications;
    }
}
