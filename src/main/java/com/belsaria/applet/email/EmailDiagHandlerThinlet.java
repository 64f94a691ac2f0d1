/*
 * Shows email diagnostics by reading two register blocks through m_commClient every 3 seconds on a
 * Timer thread and decoding them into values. Each values[i] is drawn as the field named in
 * fieldDefs[i]. When the service status decodes as disabled, the fields are cleared and the timer
 * is cancelled, so reading stops. resetCounters writes a single zero register at registerStart.
 */
package com.belsaria.applet.email;

import com.belsaria.applet.ModbusPollApplet;
import com.belsaria.applet.RegisterApplet;

import java.applet.Applet;
import java.beans.PropertyChangeEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

//-----------------------------------------------------------------------------
//EmailDiagHandlerThinlet is the main class for handling all the incomming and
//outcomming informations related to the Email Diagnostic Page.
//-----------------------------------------------------------------------------

public class EmailDiagHandlerThinlet extends RegisterApplet
{

  /**
   * Each row holds a field name and its widget kind, "tf" or "ch". The row order fixes which
   * values index each decoded register lands in.
   */
  private String fieldDefs[][] = { { "email_status", "tf" }, { "link_status", "ch" },
      { "server_addr", "tf" }, { "num_sent", "tf" }, { "num_resp", "tf" },
      { "num_errors", "tf" }, { "last_errors", "tf" }, { "num_seconds", "tf" },
      { "num_link_down", "tf" }, { "send_addr", "tf" }, { "recv_addr", "tf" },
      { "mail_subject", "tf" } };

  /**
   * One display string per fieldDefs row, 12 in all.
   */
  private String[] values = new String[fieldDefs.length];

  //Stores the arguments to send to the applet
  private Vector requestArgs = new Vector();

  private Timer timer;
  /**
   * Sized from registerCount, passed to execute as the read buffer, and then replaced by the array
   * execute returns.
   */
  private long registerValues[];
  private long excessValues[];

  //-----------------------------------------------------------------------------

  public EmailDiagHandlerThinlet(Applet applet)
  {
    // Loads the file /emaildiag.xml
    boolean initOK = InitLidoEmailApplet(applet, "/emaildiag.xml");
    // On a failed init the constructor returns before the buffers and the timer exist, so no
    // reading is ever scheduled.
    if (!initOK)
    {
      return;
    }
    registerValues = new long[registerCount];
    excessValues = new long[excessCount];

    // readData runs at once and then every 3000 ms. Exceptions are caught inside run so that the
    // Timer thread keeps running.
    timer = new Timer();
    timer.schedule(new TimerTask()
    {
      public void run()
      {
        try
        {
          readData();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }, 0, 3000);
  }

  //-----------------------------------------------------------------------------
  private void resetDisplay()
  {
    // Starts at 1 so the status text in values[0] stays visible while every other field is blanked
    // and disabled.
    for (int i = 1; i < values.length; i++)
    {
      values[i] = "";

      setBoolean(find(fieldDefs[i][0]), "enabled", false);
    }

    // Index 1 is the link_status checkbox, so it gets "false" instead of an empty string.
    values[1] = "false";

    displayResult();
    setBoolean(find("resetbtn"), "visible", false);
  }

  //-----------------------------------------------------------------------------
  public synchronized boolean destroy()
  {
    if (timer != null)
    {
      timer.cancel();
      timer = null;
    }

    return super.destroy();
  }

  //-----------------------------------------------------------------------------

  private String serviceStatus(int status)
  {
    // Status codes 1 to 3 map to localized texts; any other code shows "???".
    switch (status)
    {
      case 1:
        return BUNDLE.getString("$SERVICE_DISABLED$");
      case 2:
        return BUNDLE.getString("$OPERATIONAL$");
      case 3:
        return BUNDLE.getString("$STOPPED$");
      default:
        return "???";
    }
  }

  //-----------------------------------------------------------------------------

  public synchronized void readData()
  {
    pollRegisters();

    // The check compares against the localized disabled text that pollRegisters stored in
    // values[0].
    if (BUNDLE.getString("$SERVICE_DISABLED$").equalsIgnoreCase(values[0]))
    {
      timer.cancel();
      timer = null;
    }
    else
    {
      pollExcess();
      displayResult();
    }
  }

  //-----------------------------------------------------------------------------
  private String linkStatus(int status)
  {
    // Only code 2 marks the link as up; every other code gives "false".
    switch (status)
    {
      case 1:
        return "false";
      case 2:
        return "true";
      default:
        return "false";
    }
  }

  //-----------------------------------------------------------------------------

    public void propertyChange(PropertyChangeEvent pce)
    {
      basePropertyChange(pce, values);
    }

    //-------------------------------------------------------------------------------

    public void convertResult()
    {
      baseConvertResult(fieldDefs, values);
    }

    //-----------------------------------------------------------------------------

    public void displayResult()
    {
      baseDisplayResult(fieldDefs, values);
    }

  //-----------------------------------------------------------------------------

  private synchronized void pollRegisters()
  {
    // requestArgs is shared, so it is cleared before the four positional entries execute expects
    // are added.
    requestArgs.clear();
    requestArgs.add(0, new Integer(unitId));
    requestArgs.add(1, new Integer(registerStart));
    requestArgs.add(2, new Integer(registerCount));
    requestArgs.add(3, registerValues);
    try
    {
      registerValues = (long[]) m_commClient.execute(
        ModbusPollApplet.GET_CONF_COMMAND, requestArgs);
      // Status is ((r2 << 8) + r3) & 0xFF. For example r2=0 and r3=2 gives 2, which maps to
      // operational.
      values[0] = serviceStatus( ( (int) ( (registerValues[2] << 8)
                                           + registerValues[3]) & 0xFF));

      if (values[0].equalsIgnoreCase(BUNDLE.getString("$SERVICE_DISABLED$") ) )
      {
        resetDisplay();
      }
      else
      {
        //Status Channel
        values[1] = linkStatus( ( (int) ( (registerValues[4] << 8)
                                          + registerValues[5]) & 0xFF));
        //Server Address
        values[2] = String.valueOf( ( (byte) (registerValues[0] >> 8)) &
                                   0xFF)
            + "." +
            String.valueOf( ( (byte) registerValues[0]) & 0xFF) + "." +
            String.valueOf( ( (byte) (registerValues[1] >> 8)) & 0xFF) +
            "." +
            String.valueOf( ( (byte) (registerValues[1])) & 0xFF);
        //Numb Sent
        values[3] = String.valueOf( (registerValues[6] << 16) | registerValues[7]);
        //Num Resp
        values[4] = String.valueOf( (registerValues[8] << 16) | registerValues[9]);
        //Num Errors
        values[5] = String.valueOf( (registerValues[10] << 16) |
                                   registerValues[11]);

        // For example r12=0 and r13=0x1A shows as "16#1A".
        values[6] = "16#" + Integer.toHexString( ( (int) registerValues[12] << 16) |
                                             (int) registerValues[13]).toUpperCase();

      }

    }
    catch (Exception e)
    {
      // On failure the exception is printed and values keeps what the previous cycle decoded.
      e.printStackTrace();
    }
  }

  //-----------------------------------------------------------------------------
  private synchronized void pollExcess()
  {
    requestArgs.clear();
    requestArgs.add(0, new Integer(unitId));
    requestArgs.add(1, new Integer(excessStart));
    requestArgs.add(2, new Integer(excessCount));
    requestArgs.add(3, excessValues);

    try
    {
      excessValues = (long[]) m_commClient.execute(
        ModbusPollApplet.GET_CONF_COMMAND, requestArgs);

      //Number of seconds
      values[7] = String.valueOf( ( (int) excessValues[112] << 16) |
                                 (int) excessValues[113]);
      if (values[7] != null)
      {
        if (values[7].equalsIgnoreCase("-1") )
        {
          values[7] = BUNDLE.getString("$NOEMAILSENT$");
        }
      }

      //Num transitions
      values[8] = String.valueOf( (excessValues[114] << 16) |
                                 excessValues[115]);

      // One index runs through all three loops: registers 0–31 give the sender, 32–95 the receiver
      // and 96–111 the subject. Each register yields two characters, high byte first, so the
      // fields hold at most 64, 128 and 32 characters.
      int i = 0;
      //Sender Address
      for (values[9] = ""; i < 32; i++)
      {
        values[9] = values[9] +
            String.valueOf( (char) (excessValues[i] >> 8 & 0xFF)) +
            String.valueOf( (char) (excessValues[i] & 0xFF));
      }

      // trim strips leading and trailing characters up to a space, which includes NUL padding.
      values[9] = values[9].trim();

      //Receiver Address
      for (values[10] = ""; i < 96; i++)
      {
        values[10] = values[10] +
            String.valueOf( (char) (excessValues[i] >> 8 & 0xFF)) +
            String.valueOf( (char) (excessValues[i] & 0xFF));
      }

      values[10] = values[10].trim();

      //Email Subject
      for (values[11] = ""; i < 112; i++)
      {
        values[11] = values[11] +
            String.valueOf( (char) (excessValues[i] >> 8 & 0xFF)) +
            String.valueOf( (char) (excessValues[i] & 0xFF));
      }

      values[11] = values[11].trim();

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  //-----------------------------------------------------------------------------

  public boolean isValidConfiguration()
  {
    // No validation is done for this page; every configuration is accepted.
    return true;
  }

  //-----------------------------------------------------------------------------

  public void longArrayToStrings(long vars[])
  {
  }

  //-----------------------------------------------------------------------------

  public Vector getParams()
  {
    // Adds the fields in fieldDefs order, with link_status added as a checkbox like its "ch" row.
    addParamTextField("email_status");
    addParamCheckBox("link_status");
    addParamTextField("server_addr");
    addParamTextField("num_sent");
    addParamTextField("num_resp");
    addParamTextField("num_errors");
    addParamTextField("last_errors");
    addParamTextField("num_seconds");
    addParamTextField("num_link_down");
    addParamTextField("send_addr");
    addParamTextField("recv_addr");
    addParamTextField("mail_subject");

    return paramsSend;
  }

  //-----------------------------------------------------------------------------
  public synchronized void resetCounters()
  {
    // Writes one register holding 0 at registerStart; a failure is only printed.
    Vector vars = new Vector();

    long regs[] = new long[1];
    regs[0] = 0;

    vars.add(0, new Integer(unitId));
    vars.add(1, new Integer(registerStart));
    vars.add(2, new Integer(1));
    vars.add(3, regs);
    try
    {
      m_commClient.execute(ModbusPollApplet.SAVE_CONF_COMMAND, vars);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

  }

  //-----------------------------------------------------------------------------

}
