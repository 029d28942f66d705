/*
 * Holds what is known about one peer or local device: its id, Bluetooth and network addresses,
 * names, client count, connection state and signal strength. Nested enums give the link kind and
 * where the record came from. Equality and hashing are inherited from the id alone, so two records
 * with the same id match even when every other field differs.
 */
package com.cysalia.domain;

import java.net.InetAddress;
import java.util.Date;

public class Device extends AbstractDomainObject<String> implements IDomainObject<String> {

	private static final long serialVersionUID = 9162708086012399420L;

	private String bluetoothAddress;
	private InetAddress inetAddress;
	private String name;
	/**
	 * The name reported by the device's own Bluetooth adapter, set apart from the display name.
	 */
	private String nativeName;
	private Integer clientCount;
	private HardType hardType;
	private Type type;
	private Date lastConnection;
	/**
	 * Boxed so it stays null until a reading is set.
	 */
	private Integer RSSI;
	private boolean host = false;
	private boolean onLine = false;

	/**
	 * nativeName, clientCount and RSSI start as null, and host and onLine start as false. Callers
	 * set those afterwards.
	 */
	public Device(String id, String bluetoothAddress, InetAddress inetAddress, String name, Type type, HardType hardType, Date lastConnection) {
		this.id = id;
		this.bluetoothAddress = bluetoothAddress;
		this.inetAddress = inetAddress;
		this.name = name;
		this.type = type;
		this.hardType = hardType;
		this.lastConnection = lastConnection;
	}

	public String getBluetoothAddress() {
		return bluetoothAddress;
	}

	public Integer getClientCount() {
		return clientCount;
	}

	public HardType getHardType() {
		return hardType;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public Date getLastConnection() {
		return lastConnection;
	}

	public String getName() {
		return name;
	}

	public String getNativeName() {
		return nativeName;
	}

	public Integer getRSSI() {
		return RSSI;
	}

	public Type getType() {
		return type;
	}

	public boolean isHost() {
		return host;
	}

	public boolean isOnLine() {
		return onLine;
	}

	public void setBluetoothAddress(String bluetoothAddress) {
		this.bluetoothAddress = bluetoothAddress;
	}

	public void setClientCount(Integer clientCount) {
		this.clientCount = clientCount;
	}

	public void setHardType(HardType hardType) {
		this.hardType = hardType;
	}

	public void setHost(boolean host) {
		this.host = host;
	}

	public void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public void setLastConnection(Date lastConnection) {
		this.lastConnection = lastConnection;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNativeName(String nativeName) {
		this.nativeName = nativeName;
	}

	public void setOnLine(boolean onLine) {
		this.onLine = onLine;
	}

	/**
	 * Takes a primitive int, so this setter can store a reading but can never clear it back to
	 * null.
	 */
	public void setRSSI(int RSSI) {
		this.RSSI = RSSI;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Leaves out lastConnection, RSSI, clientCount and onLine.
		return "Device [id=" + id + ", name=" + name + ", nativeName=" + nativeName + ", address=" + bluetoothAddress + ", inetAddress=" + inetAddress + ", type=" + type + ", hardType="
				+ hardType + ", host=" + host + "]";
	}

	/**
	 * The link kind; getTitle gives the display label for each constant.
	 */
	public enum HardType {
		BLUETOOTH("Bluetooth"), WIFI("Wi-Fi");

		private String title;

		private HardType(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

	}

	/**
	 * Where a record came from: DeviceDao marks every row it reads as SAVED, and the local device
	 * built at app start is MY.
	 */
	public enum Type {
		SAVED,
		FOUND,
		MY
	}
}
