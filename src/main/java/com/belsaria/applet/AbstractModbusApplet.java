package com.belsaria.applet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.EventObject;
import java.util.Vector;

//-----------------------------------------------------------------------------
//Base class for applets exchanging data with the device. Results and
//communication errors are forwarded to listeners as property change events.
//-----------------------------------------------------------------------------

public abstract class AbstractModbusApplet implements PropertyChangeListener
{
	protected PropertyChangeSupport changeSupport;
	/**
	 * Created once per instance with this applet as its source, and reused for every poll start.
	 */
	protected EventObject sourceEvent = new EventObject(this);

	private String conf;


	//-----------------------------------------------------------------------------

	public AbstractModbusApplet()
	{
		// Listeners are notified with this applet as the event source.
		changeSupport = new PropertyChangeSupport(this);
	}

	/**
	 * Stays null until setConf is called.
	 */
	public String getConf()
	{
		return conf;
	}

	public void setConf(String _conf)
	{
		this.conf = _conf;
	}


	//-----------------------------------------------------------------------------

	public synchronized void addListener(PropertyChangeListener pcl)
	{
		changeSupport.addPropertyChangeListener(pcl);
	}

	//-----------------------------------------------------------------------------

	public abstract void connect();
	//Called when the applet should establish a new physical link
	//-----------------------------------------------------------------------------

	public abstract int sendBytes(int unitId,byte arrayOfBytes[]);
	//Sends a raw request made of the given bytes to the given unit
	//-----------------------------------------------------------------------------

	public abstract Object execute(String command,Vector commandParameters) throws Exception;
	//Synchronously sends the request named by command and returns its result
	//-----------------------------------------------------------------------------

	public abstract void startPoll(String requestType,Vector commandParameters,long pollInterval);
	//Starts polling the requested registers within the specified polling interval
	//-----------------------------------------------------------------------------

	public abstract void startRawPoll(String requestType,int unitId,byte arrayOfBytes[],long pollInterval);
	//Starts polling with a raw request made of the given bytes
	//-----------------------------------------------------------------------------

	public abstract void propertyChange(PropertyChangeEvent pce);
	//Called when the poller reports new data or a communication error
	//-----------------------------------------------------------------------------

	public abstract void stopPolling();
	//Called when the applet should cancel the current polling operation.
	//-----------------------------------------------------------------------------
}
