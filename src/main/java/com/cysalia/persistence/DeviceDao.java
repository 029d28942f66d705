/*
 * Stores Device records in the device table, keyed by the device id string, with the name,
 * Bluetooth address, hardware type name and last connection time in milliseconds. Reads rebuild
 * each row as a SAVED Device with no network address. Writes and cursor creation are wrapped in a
 * lock on BaseDao.class, which the other DAOs here also take. HardType is stored by its constant
 * name, so renaming a constant stops older rows from being read.
 */
package com.cysalia.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cysalia.domain.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceDao extends BaseDao<Device> {
	private static final String NAME = "NAME";

	private static final String TABLE_NAME = "device";
	private static final String LAST_CONNECTION = "LAST_CONNECTION";
	private static final String BLUETOOTH_ADDRESS = "BLUETOOTH_ADDRESS";
	private static final String HARD_TYPE = "HARD_TYPE";

	public DeviceDao(Context context) {
		super(context, TABLE_NAME);
	}

	public List<Device> getAll() {
		Cursor c;
		synchronized (BaseDao.class) {
			// Devices connected most recently come first.
			c = getCursor(null, null, LAST_CONNECTION + " DESC");
		}

		try {
			List<Device> result = new ArrayList<>();
			if (c.moveToFirst()) {
				int idIdx = c.getColumnIndex(ID);
				int nameIdx = c.getColumnIndex(NAME);
				int addressIdx = c.getColumnIndex(BLUETOOTH_ADDRESS);
				int hardTypeIdx = c.getColumnIndex(HARD_TYPE);
				int lastConnectionIdx = c.getColumnIndex(LAST_CONNECTION);

				while (!c.isAfterLast()) {
					String id = c.getString(idIdx);
					String name = c.getString(nameIdx);
					String address = c.getString(addressIdx);
					// valueOf throws IllegalArgumentException for text that names no constant, and
					// NullPointerException for a null column.
					Device.HardType hardType = Device.HardType.valueOf(c.getString(hardTypeIdx));
					Date lastConnection = new Date(c.getLong(lastConnectionIdx));

					Device device = new Device(id, address, null, name, Device.Type.SAVED, hardType, lastConnection);
					result.add(device);
					c.moveToNext();
				}
			}
			return result;
		}
		finally {
			c.close();
		}
	}

	public Device getById(String id) {
		Cursor c;
		synchronized (BaseDao.class) {
			// LIKE matches the id as a pattern; for text without wildcards it matches the same
			// characters, ignoring ASCII case.
			c = getCursor(null, ID + " like ?", new String[] { String.valueOf(id) }, null);
		}

		try {
			if (c.moveToFirst()) {
				int idIdx = c.getColumnIndex(ID);
				int nameIdx = c.getColumnIndex(NAME);
				int addressIdx = c.getColumnIndex(BLUETOOTH_ADDRESS);
				int hardTypeIdx = c.getColumnIndex(HARD_TYPE);
				int lastConnectionIdx = c.getColumnIndex(LAST_CONNECTION);

				String address = c.getString(addressIdx);
				String name = c.getString(nameIdx);
				String deviceId = c.getString(idIdx);
				Device.HardType hardType = Device.HardType.valueOf(c.getString(hardTypeIdx));
				Date lastConnection = new Date(c.getLong(lastConnectionIdx));

				// Only the first matching row is used; when nothing matches, the method falls
				// through and returns null.
				return new Device(deviceId, address, null, name, Device.Type.SAVED, hardType, lastConnection);
			}
		}
		finally {
			c.close();
		}

		return null;
	}

	public void save(Device device) {
		ContentValues cv = new ContentValues();

		// The id is written explicitly because the key is a text column, which SQLite does not
		// fill in.
		cv.put(ID, device.getId());
		cv.put(BLUETOOTH_ADDRESS, device.getBluetoothAddress());
		cv.put(NAME, device.getName());
		// The hardware type and last connection date must be non-null, or building the values
		// throws.
		cv.put(HARD_TYPE, device.getHardType().name());
		cv.put(LAST_CONNECTION, device.getLastConnection().getTime());

		synchronized (BaseDao.class) {
			save(cv);
		}
	}

	/**
	 * Rewrites every column except the id for the rows whose id matches; when none match, nothing
	 * changes and no row is added.
	 */
	public void update(Device device) {
		ContentValues cv = new ContentValues();

		cv.put(BLUETOOTH_ADDRESS, device.getBluetoothAddress());
		cv.put(NAME, device.getName());
		cv.put(HARD_TYPE, device.getHardType().name());
		cv.put(LAST_CONNECTION, device.getLastConnection().getTime());

		synchronized (BaseDao.class) {
			update(cv, ID + " like ?", new String[] { String.valueOf(device.getId()) });
		}
	}

	@Override
	protected void setUp() {
		StringBuilder query = new StringBuilder();

		// IF NOT EXISTS turns this into a no-op when the table is already there, since it runs for
		// every new DeviceDao.
		query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (").append(ID).append(" VARCHAR(255) PRIMARY KEY").append(", ").append(NAME).append(" VARCHAR(255)")
				.append(", ").append(BLUETOOTH_ADDRESS).append(" VARCHAR(255)").append(", ").append(HARD_TYPE).append(" VARCHAR(255)").append(", ").append(LAST_CONNECTION)
				.append(" INTEGER").append(")");

		synchronized (BaseDao.class) {
			super.executeSQL(query.toString());
		}
	}
}
