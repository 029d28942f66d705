/*
 * Stores rooms in the room table with the name, nick and last connection time in milliseconds, and
 * lets SQLite assign the integer id on insert. getAll lists rooms newest connection first, and
 * getByName returns the first room whose name matches. save copies the assigned id back onto the
 * room it was given. Description and member count are not stored, so rooms read back have a null
 * description and zero members.
 */
package com.cysalia.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cysalia.domain.FirebaseRoom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FirebaseRoomDao extends BaseDao<FirebaseRoom> {
	private static final String NAME = "NAME";
	private static final String NICK = "NICK";

	private static final String TABLE_NAME = "room";
	private static final String LAST_CONNECTION = "LAST_CONNECTION";

	public FirebaseRoomDao(Context context) {
		super(context, TABLE_NAME);
	}

	public List<FirebaseRoom> getAll() {
		Cursor c;
		synchronized (BaseDao.class) {
			// Rooms connected most recently come first.
			c = getCursor(null, null, LAST_CONNECTION + " DESC");
		}

		try {
			List<FirebaseRoom> result = new ArrayList<>();
			if (c.moveToFirst()) {
				int idIdx = c.getColumnIndex(ID);
				int nameIdx = c.getColumnIndex(NAME);
				int nickIdx = c.getColumnIndex(NICK);
				int lastConnectionIdx = c.getColumnIndex(LAST_CONNECTION);

				while (!c.isAfterLast()) {
					int id = c.getInt(idIdx);
					String name = c.getString(nameIdx);
					String nick = c.getString(nickIdx);
					Date lastConnection = new Date(c.getLong(lastConnectionIdx));

					// Uses the four-argument constructor, so the description stays null and
					// membersCount stays zero.
					FirebaseRoom room = new FirebaseRoom(id, name, nick, lastConnection);
					result.add(room);
					c.moveToNext();
				}
			}
			return result;
		}
		finally {
			c.close();
		}
	}

	public FirebaseRoom save(FirebaseRoom room) {
		ContentValues cv = new ContentValues();

		cv.put(NAME, room.getName());
		cv.put(NICK, room.getNick());
		// Throws when the room has no last connection date.
		cv.put(LAST_CONNECTION, room.getLastConnection().getTime());

		Long id;
		synchronized (BaseDao.class) {
			// insert returns the new row id, or -1 when the insert fails. The value is narrowed to
			// int and set on the room in either case.
			id = save(cv);
		}

		room.setId(id.intValue());
		return room;
	}

	public void update(FirebaseRoom r) {
		ContentValues cv = new ContentValues();

		cv.put(NAME, r.getName());
		cv.put(NICK, r.getNick());
		cv.put(LAST_CONNECTION, r.getLastConnection().getTime());

		synchronized (BaseDao.class) {
			// The id is concatenated straight into the filter, so the room must already carry the
			// id given by save or read from the table.
			update(cv, ID+"=" + r.getId());
		}
	}

	@Override
	protected void setUp() {
		StringBuilder query = new StringBuilder();

		query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (")
                .append(ID).append(" INTEGER PRIMARY KEY")
				.append(", ").append(NAME).append(" VARCHAR(255)")
                .append(", ").append(NICK).append(" VARCHAR(255)")
                .append(", ").append(LAST_CONNECTION).append(" INTEGER")
                .append(")");

		synchronized (BaseDao.class) {
			super.executeSQL(query.toString());
		}
	}

    public FirebaseRoom getByName(String name) {
        Cursor c;
        synchronized (BaseDao.class) {
            // LIKE matches the name as a pattern, ignoring ASCII case. Only the first matching row
            // is read, and the method returns null when there is none.
            c = getCursor(null, NAME + " like ?", new String[] { String.valueOf(name) }, null);
        }

        try {
            if (c.moveToFirst()) {
                int idIdx = c.getColumnIndex(ID);
                int nameIdx = c.getColumnIndex(NAME);
                int nickIdx = c.getColumnIndex(NICK);
                int lastConnectionIdx = c.getColumnIndex(LAST_CONNECTION);

                int id = c.getInt(idIdx);
                String roomName = c.getString(nameIdx);
                String nick = c.getString(nickIdx);
                Date lastConnection = new Date(c.getLong(lastConnectionIdx));

                return new FirebaseRoom(id, roomName, nick, lastConnection);
            }
        }
        finally {
            c.close();
        }

        return null;
    }

}
