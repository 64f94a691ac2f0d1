/*
 * Connects a shared Modbus TCP client and serves two paths over it: synchronous reads and writes
 * of register blocks through execute, and timer-driven polling through a ModbusPoller that this
 * class owns. Poll results come back to propertyChange, which re-fires them to this applet's own
 * listeners as "VALUE" or "ERROR" events. Since execute, sendBytes and both poll methods use
 * modbusClient, connect must run before any of them. At most one poller is held, because each
 * start method calls stopPolling before building a new one.
 */
package com.belsaria.applet;

import com.belsaria.common.poller.LiteTimer;
import com.belsaria.modbus.ModbusClient;
import com.belsaria.modbus.ModbusTcpClient;
import com.belsaria.modbus.poller.ModbusPoller;
import com.belsaria.modbus.poller.PollData;

import java.beans.PropertyChangeEvent;
import java.util.Vector;

//-----------------------------------------------------------------------------
//This applet sends and receives register data from/to the device, either
//synchronously or through a poller driven by a timer.
//Polling results and communication status are reported through events
//-----------------------------------------------------------------------------

public class ModbusPollApplet extends AbstractModbusApplet
{

	private ModbusClient modbusClient;
	private ModbusPoller poller;
	/**
	 * Copied into the request before each synchronous call and then incremented, so successive
	 * execute calls carry 0, 1, 2 and so on.
	 */
	private int transactionId = 0;
	/**
	 * Passed as the first poller argument only by startRawPoll; startPoll passes 0 there instead.
	 */
	private int sourceId;
	private long pollInterval;

	/**
	 * execute matches commands by substring through indexOf, so any command text containing
	 * "getConf" is handled as a read.
	 */
	public static String GET_CONF_COMMAND = "getConf";
	public static String SAVE_CONF_COMMAND = "saveConf";
	//-----------------------------------------------------------------------------

	public ModbusPollApplet()
	{
		sourceId = 1;
		pollInterval = 1000;
	}
	//-----------------------------------------------------------------------------

  public void connect()
  {
    // Takes the shared client and connects it to the host held in getConf(), so setConf must be
    // called before connect.
    modbusClient = ModbusTcpClient.getInstance();
    modbusClient.connectToHost(getConf());
  }


	//-----------------------------------------------------------------------------

	public void propertyChange(PropertyChangeEvent pce)
	{
		String property = pce.getPropertyName();
		// The cast assumes every event from the poller, error events included, carries a PollData
		// as its new value.
		PollData pd = (PollData) pce.getNewValue();
		int unitId = pd.getUnitId();

		// A VALUE event forwards decoded values only for a READ_REGISTERS request; a null or any
		// other request type forwards the raw bytes.
		if(property == "VALUE")
				{
          if (pd.getRequestType()==null){
            this.changeSupport.firePropertyChange("VALUE",null,pd.getBytes());
          }else if (pd.getRequestType().equalsIgnoreCase("READ_REGISTERS")){
					  this.changeSupport.firePropertyChange("VALUE",null,pd.getValues());
				  }else{
					  this.changeSupport.firePropertyChange("VALUE",null,pd.getBytes());
				  }
				}
		else
				{
					// Any property other than VALUE reaches listeners as an ERROR with no payload,
					// and the client is then asked to reconnect.
					this.changeSupport.firePropertyChange("ERROR",null,null);
					if (property == "COM_ERROR")
						System.out.println("Com Error on userId :"+unitId);
					if (property == "NO_CONNECTION")
						System.out.println("No TCP connexion");
					//Should reestablish the connection
					modbusClient.reconnect();
				}
	}

	//-----------------------------------------------------------------------------
	public synchronized Object execute(String command,Vector params) throws Exception
	{
		//Sends synchronous request
		int res = 0;

		long values[] = null;
		// Each synchronous request is preceded by a reconnect call on the client.
		modbusClient.reconnect();
		modbusClient.getProtocol().request.transactionId = transactionId++;
		// params layout shared by both the read and the write branch: index 0 unit id, 1 start
		// register, 2 register count, 3 the long[] buffer.
		if(command.indexOf(GET_CONF_COMMAND) != -1)
			{
				values = (long[])params.get(3);
				res = modbusClient.getProtocol().readHoldingRegisters(((Integer)params.get(0)).intValue(),((Integer)params.get(1)).intValue(),((Integer)params.get(2)).intValue(),values);
			}
		else
			if(command.indexOf(RegisterApplet.GETAUTH) != -1)
				{
				// The authentication command performs no request and simply yields 0.
				res = 0;
				}
			else
				if(command.indexOf(SAVE_CONF_COMMAND) != -1)
					{
					values = (long[])params.get(3);
					res = modbusClient.getProtocol().writeRegisters(((Integer)params.get(0)).intValue(),((Integer)params.get(1)).intValue(),((Integer)params.get(2)).intValue(),values);
					}
		// A non-negative result returns the same long[] taken from params for a read, or the
		// result as an Integer otherwise. A negative read throws, and a negative write returns -1.
		// A command that matches no branch leaves res at 0 and returns Integer 0.
		if(res >= 0)
			{
				if(command.indexOf(GET_CONF_COMMAND) != -1)
					return values;
				else
					return new Integer(res);
			}
		else
			{
				if(command.indexOf(GET_CONF_COMMAND) != -1)
					throw new Exception();
				else
					return new Integer(-1);
			}
	}

	//-----------------------------------------------------------------------------

	public synchronized void startPoll(String requestType,Vector commandParameters,long pollInterval)
	{
		// Detaches any previous poller so that two timers never feed propertyChange at the same
		// time.
		stopPolling();
		// Element 0 of commandParameters is the unit id; elements 1 and 2 are passed on to
		// configureRequest.
		poller = new ModbusPoller(0,((Integer)commandParameters.elementAt(0)).intValue());
		poller.configureRequest(requestType,((Integer)commandParameters.elementAt(1)).intValue(),((Integer)commandParameters.elementAt(2)).intValue());
		poller.setConnection(modbusClient.getProtocol());
		poller.addPropertyChangeListener(this);
		poller.attach(new LiteTimer(pollInterval));
		// Delivers sourceEvent to the new poller at once; startRawPoll does not make this call.
		poller.onEvent(sourceEvent);
	}

	//-----------------------------------------------------------------------------

	public synchronized void startRawPoll(String requestType,int unitId,byte arrayOfBytes[],long pollInterval)
	{
		// Raw polling uses the sourceId set in the constructor, which is 1.
		stopPolling();
		poller = new ModbusPoller(sourceId,unitId);
		//Poller is configured for Raw request support
		poller.configureDirectRequest(requestType,arrayOfBytes,arrayOfBytes.length);
		poller.setConnection(modbusClient.getProtocol());
		poller.addPropertyChangeListener(this);
		poller.attach(new LiteTimer(pollInterval));
	}

	//-----------------------------------------------------------------------------

  public int sendBytes(int unitId,byte bytes[])
  {
    // Writes the frame with a fresh 8-byte buffer and passes the protocol's return code straight
    // through.
    return modbusClient.getProtocol().writeRawFrame(unitId,bytes.length,bytes,new byte[8]);
  }
	//-----------------------------------------------------------------------------

	public synchronized void stopPolling()
	{
		// The null check lets stopPolling be called when nothing is polling. Removing the listener
		// stops a detached poller from reaching propertyChange.
		if (poller != null)
			{
				poller.detach();
				poller.removePropertyChangeListener(this);
				poller = null;
			}
	}

}
