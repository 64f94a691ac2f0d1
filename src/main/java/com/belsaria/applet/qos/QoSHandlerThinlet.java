/*
 * Shows the QoS configuration read from a device as nine text fields described in /qosconf.xml. A
 * "VALUE" property change carries a long array whose entries 3 to 10 each fill one field with
 * their low byte, while the first field shows enabled or disabled. Any other property change fills
 * every field with "???". Either path ends by redisplaying the values through the inherited
 * display methods.
 */
package com.belsaria.applet.qos;

import com.belsaria.applet.RegisterApplet;

import java.applet.Applet;
import java.beans.PropertyChangeEvent;
import java.util.Vector;

public class QoSHandlerThinlet extends RegisterApplet {

    /**
     * Each row pairs a field name with "tf"; row order matches the paramValues indices and the
     * order in which getParams registers the fields.
     */
    private String[][] paramDefs = {
        {"qos_status","tf"},
        {"urgent_msgs_eip","tf"},
        {"sched_msgs_eip","tf"},
        {"hipri_msgs_eip","tf"},
        {"lopri_msgs_eip","tf"},
        {"xplicit_msgs_eip","tf"},
        {"io_msgs_mbtcp","tf"},
        {"xplicit_msgs_mbtcp","tf"},
        {"sntp_value","tf"},
    };

    private String[] paramValues=new String[paramDefs.length];

    public QoSHandlerThinlet(Applet applet) {
        InitMonApplet(applet, "/qosconf.xml");
    }

    public void propertyChange(PropertyChangeEvent evt) {
      basePropertyChange(evt, paramValues);
    }

    public void displayResult() {
      baseDisplayResult(paramDefs,paramValues);
    }


    public void longArrayToStrings(long data[]) {

      boolean status=true;
      // The short cast followed by the int mask keeps only the low 8 bits, so a register value of
      // 0x0134 shows as 52; indices 3 to 10 must exist or this throws.
      paramValues[1] = String.valueOf((short)data[3] & 0xff);
      paramValues[2] = String.valueOf((short)data[4] & 0xff);
      paramValues[3] = String.valueOf((short)data[5] & 0xff);
      paramValues[4] = String.valueOf((short)data[6] & 0xff);
      paramValues[5] = String.valueOf((short)data[7] & 0xff);
      paramValues[6] = String.valueOf((short)data[8] & 0xff);
      paramValues[7] = String.valueOf((short)data[9] & 0xff);
      paramValues[8] = String.valueOf((short)data[10] & 0xff);

      // Status stays enabled as soon as any entry from index 3 to the end has a nonzero low byte,
      // and becomes disabled only when all of them are zero.
      for(int n=3; n<data.length;n++){
        if (((short)data[n] & 0xff)!=0){
          status= true;
          break;
        }
        else{status=false;}
      }
      paramValues[0] = statusString(status);
      displayResult();
    }

  // convert boolean status flag into string
  private String statusString(boolean status) {
      if (status) {
          return BUNDLE.getString("$ENABLED$");
      } else {
          return BUNDLE.getString("$DISABLED$");
      }
  }

    public boolean isValidConfiguration(){
    // Check that the configuration makes sense
     return true;
    }

  public Vector getParams() {
      addParamTextField("qos_status");
      addParamTextField("urgent_msgs_eip");
      addParamTextField("sched_msgs_eip");
      addParamTextField("hipri_msgs_eip");
      addParamTextField("lopri_msgs_eip");
      addParamTextField("xplicit_msgs_eip");
      addParamTextField("io_msgs_mbtcp");
      addParamTextField("xplicit_msgs_mbtcp");
      addParamTextField("sntp_value");
      return paramsSend;
  }


      public void basePropertyChange(PropertyChangeEvent evt, String[] paramValues) {
      if (evt.getPropertyName() == "VALUE") {
          longArrayToStrings((long[]) evt.getNewValue());
          displayResult();
      }       else {
          for (int i = 0; i < paramValues.length; i++) {
              paramValues[i] = "???";
          }
          displayResult();
    }
  }
      public void convertResult(){

      }

}
