/*
 * Stores events in one SQLite table and tracks the upload status of each row.
 * getNonUploadedRecords and the count methods read rows at 0. markUploadingRecords moves rows to
 * 1, and markUploadSuccessfulRecords moves rows to 2, which deleteUploadedRecords then removes.
 * markUnUploadedRecordsAsNew puts rows at 1 back to 0. Every method gets the database from
 * SQLiteOpenHelper on each call.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalteza.zapr.basesdk.event.datamodels.EventDataDBModel;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager extends SQLiteOpenHelper {

    /* upload status of a stored event */
    private static final int STATUS_NEW = 0;
    private static final int STATUS_UPLOADING = 1;
    private static final int STATUS_UPLOADED = 2;

    private static final String TABLE = "events";

    public DatabaseManager(Context context) {
        // Database file name and schema version 1; raising the version runs onUpgrade, which
        // leaves the table as it is.
        super(context, "zapr_events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so each event id can be stored once.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, severity TEXT, uploadStatus INTEGER, "
                + "eventType TEXT, timestamp INTEGER, eventJSONData TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertRecord(EventDataDBModel record) {
        ContentValues values = new ContentValues();
        values.put("id", record.getId());
        values.put("severity", record.getSeverity());
        values.put("uploadStatus", record.getUploadStatus());
        values.put("eventType", record.getEventType());
        values.put("timestamp", record.getTimestamp());
        values.put("eventJSONData", record.getEventJSONData());
        // For an id that already exists, insert adds no row and returns -1 instead of throwing.
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Inserts one row at a time without a transaction, so a failure part way leaves the earlier
     * rows stored.
     */
    public void insertRecordList(List<EventDataDBModel> records) {
        for (EventDataDBModel record : records) {
            insertRecord(record);
        }
    }

    /**
     * Returns only rows at 0 of the given type, oldest timestamp first, and at most limit rows.
     * For example, limit 20 with 35 new crash rows returns the 20 oldest.
     */
    public List<EventDataDBModel> getNonUploadedRecords(int limit, String eventType) {
        List<EventDataDBModel> records = new ArrayList<EventDataDBModel>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, "uploadStatus = ? AND eventType = ?",
                new String[]{String.valueOf(STATUS_NEW), eventType}, null, null, "timestamp", String.valueOf(limit));
        while (cursor.moveToNext()) {
            EventDataDBModel record = new EventDataDBModel();
            record.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            record.setSeverity(cursor.getString(cursor.getColumnIndexOrThrow("severity")));
            record.setUploadStatus(cursor.getInt(cursor.getColumnIndexOrThrow("uploadStatus")));
            record.setEventType(cursor.getString(cursor.getColumnIndexOrThrow("eventType")));
            record.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
            record.setEventJSONData(cursor.getString(cursor.getColumnIndexOrThrow("eventJSONData")));
            records.add(record);
        }
        cursor.close();
        return records;
    }

    // Events of the type that wait to be uploaded
    public int getCountOfRecords(String eventType) {
        return count("uploadStatus = ? AND eventType = ?", String.valueOf(STATUS_NEW), eventType);
    }

    // Fatal crashes of an earlier run that wait to be uploaded
    public int getCountOfUnhandledCrashRecords() {
        return count("uploadStatus = ? AND eventType = ? AND severity = ?", String.valueOf(STATUS_NEW), "crash", "fatal");
    }

    /**
     * Moves each listed row to 1, so a later getNonUploadedRecords call skips it.
     */
    public void markUploadingRecords(List<EventDataDBModel> records) {
        for (EventDataDBModel record : records) {
            setStatus(STATUS_UPLOADING, "id = ?", record.getId());
        }
    }

    /**
     * Takes ids rather than models; an unknown id updates nothing.
     */
    public void markUploadSuccessfulRecords(List<String> ids) {
        for (String id : ids) {
            setStatus(STATUS_UPLOADED, "id = ?", id);
        }
    }

    /**
     * Removes every row at 2; rows at 0 or 1 stay.
     */
    public void deleteUploadedRecords() {
        getWritableDatabase().delete(TABLE, "uploadStatus = ?", new String[]{String.valueOf(STATUS_UPLOADED)});
    }

    /**
     * Puts every row at 1 back to 0, so getNonUploadedRecords returns those rows again.
     */
    public void markUnUploadedRecordsAsNew() {
        setStatus(STATUS_NEW, "uploadStatus = ?", String.valueOf(STATUS_UPLOADING));
    }

    /**
     * COUNT(*) always yields one row, so moveToFirst succeeds and an empty match gives 0.
     */
    private int count(String selection, String... selectionArgs) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"COUNT(*)"}, selection, selectionArgs,
                null, null, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Issues one update per call, and the selection must contain exactly one placeholder.
     */
    private void setStatus(int status, String selection, String selectionArg) {
        ContentValues values = new ContentValues();
        values.put("uploadStatus", status);
        getWritableDatabase().update(TABLE, values, selection, new String[]{selectionArg});
    }
}
