package com.belsaria.modbus.poller;

/**
 * Data passed to listeners of a ModbusPoller on each poll.
 *
 * This struct describes data transmitted in VALUE, COM_ERROR and
 * NO_CONNECTION events. It holds the request description and the remote unit
 * data received for it
 */
public class PollData {

	/**
	 * Set from the poller's source ID, not the remote unit.
	 */
	private int unitId;
	private int destId;

	private String requestType;
	/**
	 * Refers to the poller's shared buffer, so contents change on the next poll; null after clear.
	 */
	private long[] values;
	private int resultCount;

	private int startAddress;
	private int count;

	/**
	 * Not reset by clear, so it may still hold bytes from an earlier raw frame after an error.
	 */
	private byte[] bytes;

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public void setDestId(int destId) {
		this.destId = destId;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public long[] getValues() {
		return values;
	}

	public void setValues(long[] values) {
		this.values = values;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setStartAddress(int startAddress) {
		this.startAddress = startAddress;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Package private so only the poller in this package resets the data between events.
	 */
	void clear() {
		values = null;
		resultCount = 0;
	}
}
