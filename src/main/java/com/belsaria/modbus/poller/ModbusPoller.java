package com.belsaria.modbus.poller;

import com.belsaria.common.poller.LiteTimer;
import com.belsaria.common.poller.Poller;
import com.belsaria.modbus.ModbusProtocol;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.EventObject;

/**
 * Generic Modbus poller. Queries data from the Modbus device using the Modbus
 * protocol. Timings must be supplied by LiteTimer. Requests synchronize on the
 * ModbusProtocol to avoid collisions with requests of other modules. PollData
 * is the object passed to listeners with the request description and the
 * received data. Clients register as PropertyChangeListeners to receive
 * messages about received data.
 */
public class ModbusPoller implements Poller {

	/**
	 * Reference to the protocol. Null - not attached
	 */
	protected ModbusProtocol connection;

	/**
	 * Link to the current clock. If null - this poller is not attached
	 */
	protected LiteTimer timer;

	/**
	 * Poller pause flag. When paused, it still receives ticks, but does not
	 * disturb the protocol
	 */
	private boolean paused;

	/**
	 * Listeners support used to send events outside the class
	 */
	private PropertyChangeSupport changeSupport;

	/**
	 * Remote unit ID, limited to 0..255
	 */
	protected int destId;

	/**
	 * Local unit ID, reported as the unit ID in the poll data
	 */
	protected int sourceId;

	/**
	 * Stores current request type
	 */
	private String requestType;

	/**
	 * Internal code chosen from the request type string; onEvent dispatches on it, and a value
	 * outside the handled cases leaves the result at -1.
	 */
	private int functionCode;

	/**
	 * start address of data to read
	 */
	protected int startAddress;

	/**
	 * Count of items to read, use 1 for single register
	 */
	protected int count;

	/**
	 * Shared buffer for read results and write sources; it exists only after configureRequest, so
	 * ticks before that pass a null array.
	 */
	protected long[] values;

	/**
	 * The poller data to be sent to all listeners when receiving
	 */
	protected PollData data;

	/**
	 * Raw request and response buffers used for direct requests
	 */
	protected byte[] requestBytes, responseBytes;

	/**
	 * Poller is paused and has no connection initially.
	 */
	public ModbusPoller() {
		// Both IDs are 0, which passes the range check on the destination ID.
		this(0, 0);
	}

	/**
	 * Constructs a poller for the given source and destination unit IDs
	 */
	public ModbusPoller(final int sourceId, final int destId) throws IllegalArgumentException {

		// Only the destination ID is range checked; the source ID is accepted as given.
		if (destId > 255)
			throw new IllegalArgumentException("dest ID is out of range of 8 bit UINT");

		if (destId < 0)
			throw new IllegalArgumentException("dest ID is out of range of 8 bit UINT");

		this.destId = destId;
		this.sourceId = sourceId; 

		changeSupport = new PropertyChangeSupport(this);
		data = new PollData();
		data.setUnitId(sourceId);
		data.setDestId(destId);
		// Starts paused so ticks are ignored until attach is called, even if a connection is
		// already set.
		paused = true;
	}

	/**
	 * Sets Modbus protocol for this poller. The protocol must be attached to
	 * the remote device or should be set to null if poller must not run. Can
	 * also be called when a poller is active, the value will be altered during
	 * runtime. A null value makes each tick report NO_CONNECTION
	 */
	public void setConnection(final ModbusProtocol conn) {
		connection = conn;
	}

	/**
	 * Configures absolutely raw request. Beware, no checks; the response is
	 * stored in a 256 byte buffer
	 */
	public void configureDirectRequest(final String type, final byte[] bytes, final int count) {
		// Only the single literal type is accepted; any other string, including one differing in
		// case, throws. A null type throws NullPointerException.
		if (type.equals("DIRECT_REQUEST")) {
			functionCode = 6;
			requestBytes = bytes;
			responseBytes = new byte[256];
			this.count = count;
		} else
			throw new IllegalArgumentException();
	}

	/**
	 * Configures this poller to reading a range of registers from the remote
	 * device. Supply a valid string describing a request type. Please make sure
	 * that all requirements are observed relative to the start address and the
	 * number of items.
	 */
	public void configureRequest(final String type, final int start, final int count) {

		if (type.equals("READ_REGISTERS"))
			functionCode = 1;
		else if (type.equals("READ_INT32"))
			functionCode = 7;
		else if (type.equals("READ_INT32_SWAP"))
			functionCode = 8;
		else if (type.equals("READ_INPUT_REGISTERS"))
			functionCode = 2;
		else if (type.equals("READ_COILS"))
			functionCode = 3;
		else if (type.equals("READ_DISCRETE_INPUTS"))
			functionCode = 4;
		else if (type.equals("WRITE_REGISTERS"))
			functionCode = 10;
		else
			throw new IllegalArgumentException("Type not supported: " + type);

		// State is assigned only after the type was accepted, so an unknown type leaves the
		// previous configuration intact.
		requestType = type;
		startAddress = start;
		this.count = count;
		// One shared 256 slot buffer is reused on every tick and handed to listeners as is, so a
		// later poll overwrites values a listener kept; a count above 256 does not fit it.
		values = new long[256];

		data.setRequestType(type);
		data.setStartAddress(start);
		data.setCount(count);
	}

	/**
	 * Sets the poller to a clock, detaching from any previous one, and
	 * unpauses the poller
	 */
	public synchronized void attach(final LiteTimer timer) {
		// Detaching first removes this listener from any earlier timer, so a poller never receives
		// ticks from two clocks.
		detach();
		this.timer = timer;
		this.timer.addListener(this);
		paused = false;
	}

	/**
	 * Disconnects from the clock and stops it
	 */
	public synchronized void detach() {
		if (timer != null) {
			timer.removeListener(this);
			// Detach also stops the timer itself, which affects any other listeners sharing that
			// timer.
			timer.stop();
			timer = null;
		}
	}

	/**
	 * Adds a property change listener for some external listening to these
	 * events. This poller fires "VALUE" for received data, "COM_ERROR" for
	 * communication errors and "NO_CONNECTION" when no connection is available
	 */
	public synchronized void addPropertyChangeListener(final PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Remove a property change listener from the list
	 */
	public synchronized void removePropertyChangeListener(final PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Fire events (property change event) using correct type
	 */
	protected void fireEvent(final String name, final Object oldValue, final Object newValue) {
		changeSupport.firePropertyChange(name, oldValue, newValue);
	}

	/**
	 * This is called when the timer event occurs to receive data and notify
	 * listeners. This is a synchronous callback
	 */
	@Override
	public void onEvent(EventObject event) {

		// Skip if polling is currently paused
		if (paused)
			return;

		// Direct connection null reference information to listeners
		if (connection == null) {
			// clear drops values and the result count but keeps the request description, so
			// listeners still see which request failed.
			data.clear();
			fireEvent("NO_CONNECTION", null, data);
			return;
		}

		try {
			// -1 is the failure marker; a function code matching no case keeps it and is reported
			// as COM_ERROR.
			int result = -1;
			// Synchronize on the protocol so requests of other modules
			// do not overlap with this one
			synchronized (connection) {

				// Run the request configured for this poller
				switch (functionCode) {
				case 1:
					result = connection.readHoldingRegisters(destId, startAddress, count, values);
					break;
				case 7:
				case 8:
					// Codes 7 and 8 share one call and differ only in the swap flag.
					boolean swap = functionCode == 8;
					result = connection.readHoldingRegistersInt(destId, startAddress, count, values, swap);
					break;
				case 2:
					result = connection.readInputRegisters(destId, startAddress, count, values);
					break;
				case 3:
					result = connection.readCoils(destId, startAddress, count, values);
					break;
				case 4:
					result = connection.readDiscreteInputs(destId, startAddress, count, values);
					break;
				case 6:
					result = connection.writeRawFrame(destId, count, requestBytes, responseBytes);
					break;
				case 10:
					result = connection.writeRegisters(destId, startAddress, count, values);
					break;
				}
			}

			// Fill the poll data block and indicate that data is ready
			// When the request fails, report a communication error
			if (result != -1) {
				// For raw frames the result count also becomes the reported item count, with start
				// address 0.
				if (functionCode == 6) {
					data.setBytes(responseBytes);
					data.setResultCount(result);
					data.setStartAddress(0);
					data.setCount(result);
				} else {
					data.setValues(values);
					data.setResultCount(result);
				}
				fireEvent("VALUE", null, data);
			} else {
				// Clearing prevents listeners from reading the previous successful values
				// alongside a COM_ERROR.
				data.clear();
				fireEvent("COM_ERROR", null, data);
			}
		} catch (Exception ex) {
			// Any exception during the request is reported as no connection
			data.clear();
			fireEvent("NO_CONNECTION", null, data);
		}
	}

}
