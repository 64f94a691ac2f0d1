/*
 * Decodes an NTP diagnostic register block into values, indexed in step with fieldDefs, and
 * renders it. The data arrives as the long[] payload of a VALUE property change event, which goes
 * through basePropertyChange into longArrayToStrings. Any other event fills every field with
 * "???". A disabled status clears the page and asks m_commClient to stop polling.
 */
package com.belsaria.applet.ntp;

import com.belsaria.applet.ModbusPollApplet;
import com.belsaria.applet.RegisterApplet;

import java.applet.Applet;
import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

//-----------------------------------------------------------------------------
//NtpDiagHandlerThinlet is the main class for handling all the incomming and
//outcomming informations related to the NTP Diagnostic Page.
//-----------------------------------------------------------------------------

public class NtpDiagHandlerThinlet
    extends RegisterApplet
{
  /**
   * Row order fixes the values indexes: 7 is date, 8 is time and 11 is the link_status checkbox.
   */
  private String fieldDefs[][] = {
      {"ntp_status", "tf"}, {
      "server_addr", "tf"}

      , {
      "server_type", "tf"}

      , {
      "num_requests", "tf"}

      , {
      "num_errors", "tf"}

      , {
      "num_responses", "tf"}

      , {
      "last_error", "tf"}

      , {
      "date", "tf"}

      , {
      "time", "tf"}

      , {
      "dst_status", "tf"}

      , {
      "time_zone", "tf"}

      , {
      "link_status", "ch"}
  };

  private String[] values = new String[fieldDefs.length];

  public NtpDiagHandlerThinlet(Applet applet)
  {
    //Loads the file /ntpdiag.xml
    InitMonApplet(applet, "/ntpdiag.xml");
  }

  //-----------------------------------------------------------------------------

  private void resetDisplay()
  {
    // Keeps values[0], the status text, and blanks and disables every other field. Index 11 is the
    // checkbox, so it is set to "false".
    for (int i = 1; i < values.length; i++)
    {
      values[i] = "";
      setBoolean(find(fieldDefs[i][0]), "enabled", false);
    }
    values[11] = "false";
    displayResult();
    setBoolean(find("resetbtn"), "visible", false);
  }

  //-----------------------------------------------------------------------------

  private String hexValue(int value)
  {
    // For example 26 gives "16#1A".
    return "16#" + Integer.toHexString(value).toUpperCase();
  }

  //-----------------------------------------------------------------------------

  private String statusText(int status)
  {
    //Service Status
    switch (status)
    {
      // Only code 2 counts as operational; every other code reads as disabled, which also stops
      // polling in longArrayToStrings.
      case 1:
        return BUNDLE.getString("$SERVICE_DISABLED$");
      case 2:
        return BUNDLE.getString("$OPERATIONAL$");
      default:
        return BUNDLE.getString("$SERVICE_DISABLED$");
    }
  }

  /**
   * Besides the checkbox text, colours the time field black when the link is up (code 2) and red
   * for every other code.
   */
  private String linkStatusColor(int status)
  {
    switch (status)
    {
      case 1:
        setColor(find("time"), "foreground", java.awt.Color.RED);
        return "false";
      case 2:
        setColor(find("time"), "foreground", java.awt.Color.BLACK);
        return "true";
      default:
        setColor(find("time"), "foreground", java.awt.Color.RED);
        return "false";
    }
  }

  //-----------------------------------------------------------------------------

  private String roleText(int val)
  {
    switch (val)
    {
      // Role 0 is primary and 1 is standby; other values show "???".
      case 0:
        return BUNDLE.getString("$PRIMARY$");
      case 1:
        return BUNDLE.getString("$STANDBY$");
      default:
        return "???";
    }
  }

  //-----------------------------------------------------------------------------

  private String dstText(int val)
  {
    switch (val)
    {
      // Only code 1 means DST is on; every other code shows off.
      case 1:
        return BUNDLE.getString("$ON$");
      case 2:
        return BUNDLE.getString("$OFF$");
      default:
        return BUNDLE.getString("$OFF$");
    }
  }

  //-----------------------------------------------------------------------------

  public void propertyChange(PropertyChangeEvent pce)
  {
    basePropertyChange(pce, values);
  }

  //---------------------------------------------------------------------------

  public void displayResult()
  {
    baseDisplayResult(fieldDefs, values);
  }

  //-----------------------------------------------------------------------------

  public void convertResult()
  {

  }

  //-----------------------------------------------------------------------------

  public void longArrayToStrings(long vars[])
  {
    //Service Status
    values[0] = statusText( ( (short) ( (vars[19] << 16) + vars[20] & 0xFFFF)));

    // The status computed above keeps the low 16 bits of (vars[19] << 16) + vars[20], so for
    // 16-bit registers it equals vars[20].
    if (values[0].equalsIgnoreCase(BUNDLE.getString("$SERVICE_DISABLED$")))
    {
      resetDisplay();
      m_commClient.stopPolling();
    }
    else
    {
      //Server Address
      values[1] = String.valueOf( ( (byte) (vars[23] >> 8)) & 0xFF) +
          "." +
          String.valueOf( ( (byte) vars[23]) & 0xFF) + "." +
          String.valueOf( ( (byte) (vars[24] >> 8)) & 0xFF) + "." +
          String.valueOf( ( (byte) vars[24]) & 0xFF);
      //Role
      values[2] = roleText( ( (byte) ( (vars[25] << 8) + vars[26]) & 0xFF));
      //Num Requests
      values[3] = String.valueOf( (vars[29] << 16) | vars[30]);
      //Num Errors
      values[4] = String.valueOf( (vars[31] << 16) | vars[32]);
      //Num Responses
      values[5] = String.valueOf( (vars[33] << 16) | vars[34]);
      //Last Error
      values[6] = hexValue( ( (short) vars[35]) & 0xFFFF);
      //Time
      values[8] = timeText( (vars[36] << 16) |
                           vars[37]);
      //Time Zone
      if ( (int) vars[12] >= 64097)
      {
        // vars[12] is read as a 16-bit value, and values of 64097 or more are taken as negative
        // offsets. For example 65476 - 65536 = -60 gives "UTC-01:00", while 120 gives "UTC+02:00".
        values[10] = timeZoneText( ( (int) vars[12]) - 65536);
      }
      else
      {
        values[10] = timeZoneText( ( (int) vars[12]));
      }
      //Date
      values[7] = dateText( (short) vars[38]);
      //DST
      values[9] = dstText( ( (short) ( (vars[39] << 16) + vars[40] & 0xFFFF)));
      //Status Channel

      values[11] = linkStatusColor( ( (byte) ( (vars[21] << 8) + vars[22]) &
                                    0xFF));
      // Displays only after every field, including the time colour set by linkStatusColor, has
      // been filled.
      displayResult();
    }
  }

  //-----------------------------------------------------------------------------

  private String dateText(long daysSince19720101)
  {
    // Counts from 1 Jan 1972 in the default time zone, adding whole days of 86,400,000 ms. For
    // example 0 gives "1-Jan-1972" and 31 gives "1-Feb-1972".
    Calendar cal = new GregorianCalendar(1972, 0, 1);
    cal.setTimeInMillis(cal.getTimeInMillis() +
                        daysSince19720101 * (24 * 60 * 60 * 1000));
    return String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "-"
        + monthName(cal.get(Calendar.MONTH)) + "-"
        + String.valueOf(cal.get(Calendar.YEAR));
  }

  //-----------------------------------------------------------------------------

  private String monthName(int month)
  {
    // Takes the zero-based Calendar.MONTH value; September is abbreviated "Sept".
    switch (month)
    {
      case 0:
        return "Jan";
      case 1:
        return "Feb";
      case 2:
        return "Mar";
      case 3:
        return "Apr";
      case 4:
        return "May";
      case 5:
        return "Jun";
      case 6:
        return "Jul";
      case 7:
        return "Aug";
      case 8:
        return "Sept";
      case 9:
        return "Oct";
      case 10:
        return "Nov";
      case 11:
        return "Dec";
      default:
        return "???";
    }

  }

  //-----------------------------------------------------------------------------

  private String timeText(long millisSinceMidnight)
  {
    // Each part is padded to two digits; hours are not wrapped at 24.
    String format = "%02d";
    // For example 45,296,000 ms is 45,296 s, which gives 12:34:56.
    long elapsedSeconds = millisSinceMidnight / 1000;
    long secs = elapsedSeconds % 60;
    long mins = (elapsedSeconds / 60) % 60;
    long hours = ( (elapsedSeconds / 60) / 60);
    String seconds = String.format(format, secs);
    String minutes = String.format(format, mins);
    String hourText = String.format(format, hours);
    return hourText + ":" + minutes + ":" + seconds;
  }

  //-----------------------------------------------------------------------------

  private String timeZoneText(int minutes)
  {
    // Zero offset returns just "UTC". A negative offset keeps the minus sign and formats its
    // absolute value, so -330 gives "UTC-05:30".
    String sign = "UTC";

    if (minutes > 0)
    {
      sign += "+";
    }
    else if (minutes < 0)
    {
      sign += "-";
      minutes = Math.abs(minutes);
    }
    else
    {
      return sign;
    }
    int hours = minutes / 60;
    minutes = minutes % 60;

    String hourText;

    if (hours < 10)
    {
      hourText = "0" + hours;
    }
    else
    {
      hourText = String.valueOf(hours);
    }
    String minuteText;
    if (minutes < 10)
    {
      minuteText = "0" + minutes;
    }
    else
    {
      minuteText = String.valueOf(minutes);
    }
    return sign + hourText + ":" + minuteText;
  }

  //-----------------------------------------------------------------------------

  public boolean isValidConfiguration()
  {
    // No validation is done for this page; every configuration is accepted.
    return true;
  }

  //-----------------------------------------------------------------------------

  public Vector getParams()
  {
    // Adds the fields in fieldDefs order except that link_status comes last here, matching its
    // position as index 11.
    addParamTextField("ntp_status");
    addParamTextField("server_addr");
    addParamTextField("server_type");
    addParamTextField("num_requests");
    addParamTextField("num_errors");
    addParamTextField("num_responses");
    addParamTextField("last_error");
    addParamTextField("date");
    addParamTextField("time");
    addParamTextField("dst_status");
    addParamTextField("time_zone");
    addParamCheckBox("link_status");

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

  /**
   * Uses this class's own longArrayToStrings, convertResult and displayResult, so the decoding
   * above runs for every VALUE event.
   */
  public void basePropertyChange(PropertyChangeEvent pce, String values[])
  {

    // A VALUE payload must be a long[] block laid out as longArrayToStrings reads it.
    // convertResult is empty here, so only decoding and display take effect.
    if (pce.getPropertyName() == "VALUE")
    {
      longArrayToStrings( (long[]) pce.getNewValue());
      convertResult();
    displayResult();
    }
    else
    {
      // Any non-VALUE event marks every field, status included, as unknown.
      for (int i = 0; i < values.length; i++)
      {
        values[i] = "???";
      }
      displayResult();
    }

  }

}
