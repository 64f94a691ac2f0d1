/*
 * A diagnostic page for the tests. Its DiagBuffer supplies one fixed raw request, and
 * InitDiagApplet polls it. Each reply is decoded into the single text that the base display and
 * property-change helpers show in the value field.
 */
package com.belsaria.applet;

import com.belsaria.mbdiag.DiagBuffer;
import java.applet.Applet;
import java.beans.PropertyChangeEvent;
import java.util.Vector;

/** A diagnostic page: it polls its raw request, a read of registers 4000 and 4001, and shows the first. */
public class DiagTestPage extends RegisterApplet {
    private final String[] values = {""};

    public DiagTestPage(Applet applet) {
        m_diagnostic = new DiagBuffer() {
            public byte[] getRequest() {
                // Function 3, then start address 0x0FA0 (4000) high byte first, then a register
                // count of 2.
                return new byte[] {3, 0x0F, (byte) 0xA0, 0, 2};
            }
        };
        InitDiagApplet(applet, "/diagtest.xml");
    }

    public void convertResult() {
        byte[] reply = m_diagnostic.getResponse();
        // After the function code and byte count, bytes 2 and 3 hold register 4000; the reply 3,
        // 4, 0, 5 gives 5.
        values[0] = String.valueOf((reply[2] & 0xff) << 8 | reply[3] & 0xff);
    }

    public void displayResult() {
        baseDisplayResult(new String[][] {{"value", TEXTFIELD}}, values);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        basePropertyChange(evt, values);
    }

    public void longArrayToStrings(long[] v) {
    }

    public boolean isValidConfiguration() {
        return true;
    }

    public Vector getParams() {
        return paramsSend;
    }
}
