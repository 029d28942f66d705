/*
 * Stores messages in the firebase_message table as a file string and a time, and lets SQLite
 * assign the integer id. It can read back every message older than a given time. Table creation,
 * inserts and cursor creation all lock on BaseDao.class, like the other DAOs here.
 */
package com.cysalia.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cysalia.domain.FirebaseMessage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessageDao extends BaseDao<FirebaseMessage> {

    private static final String TABLE_NAME = "firebase_message";
    private static final String FILE = "FILE";
    private static final String TIME = "TIME";

    public FirebaseMessageDao(Context context) {
        super(context, TABLE_NAME);
    }

    /**
     * The message's own id is not written, so each call adds a new row with a freshly assigned id.
     */
    public void save(FirebaseMessage fm) {
        ContentValues cv = new ContentValues();
        cv.put(FILE, fm.getFile());
        cv.put(TIME, fm.getTime());
        synchronized (BaseDao.class) {
            save(cv);
        }
    }

    @Override
    protected void setUp() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (")
                .append(ID).append(" INTEGER PRIMARY KEY")
                .append(", ").append(FILE).append(" VARCHAR(10000)")
                .append(", ").append(TIME).append(" INTEGER")
                .append(")");
        synchronized (BaseDao.class) {
            super.executeSQL(query.toString());
        }
    }

    public List<FirebaseMessage> getMessagesByOlder(long time) {
        Cursor c;
        synchronized (BaseDao.class) {
            // The comparison is strict less-than, and no ORDER BY is given. Example: for time
            // 1000, a row with TIME 999 is returned and one with TIME 1000 is not.
            c = getCursor(null, TIME + "<" + time, null);
        }
        try {
            List<FirebaseMessage> result = new ArrayList<>();
            if (c.moveToFirst()) {
                int idIdx = c.getColumnIndex(ID);
                int timeIdx = c.getColumnIndex(TIME);
                int fileIdx = c.getColumnIndex(FILE);

                while (!c.isAfterLast()) {
                    int id = c.getInt(idIdx);
                    long mtime = c.getLong(timeIdx);
                    String f = c.getString(fileIdx);
                    // Rebuilt through the id constructor, so each result carries the row's
                    // assigned id.
                    FirebaseMessage mes = new FirebaseMessage(id, f, mtime);
                    result.add(mes);
                    c.moveToNext();
                }
            }
            return result;
        } finally {
            c.close();
        }
    }
}
