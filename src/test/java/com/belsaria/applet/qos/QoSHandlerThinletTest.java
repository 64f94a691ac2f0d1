/*
 * Checks that the QoS page decodes the eight registers from 2003 into its fields and derives its
 * status from them.
 */
package com.belsaria.applet.qos;

import static org.junit.Assert.assertEquals;

import com.belsaria.applet.PageSession;
import org.junit.Test;
import stubs.ModbusDevice;

public class QoSHandlerThinletTest {

    @Test
    public void showsTheDecodedValuesAndTheDisabledStatusWhenAllAreZero() throws Exception {
        ModbusDevice device = new ModbusDevice(502);
        // The values fill 2003 to 2010; 0x013B at 2010 is shown as 59 in sntp_value, the value of
        // its low byte 0x3B.
        device.load("2003 55 47 43 31 27 43 27 0x013B");
        try (PageSession session = new PageSession("http://localhost/qosconf.html",
                "class=com.belsaria.applet.qos.QoSHandlerThinlet",
                "base=2000", "registerStart=0", "registerCount=11", "unitId=1")) {
            session.waitFor("qos_status", "Enabled");
            String[] fields = {"urgent_msgs_eip", "sched_msgs_eip", "hipri_msgs_eip", "lopri_msgs_eip",
                "xplicit_msgs_eip", "io_msgs_mbtcp", "xplicit_msgs_mbtcp", "sntp_value"};
            String[] shown = {"55", "47", "43", "31", "27", "43", "27", "59"};
            for (int i = 0; i < fields.length; i++) {
                assertEquals(fields[i], shown[i], session.text(fields[i]));
            }

            // With every value zero and 0x0100 leaving the low byte of 2010 at zero, the status
            // turns to Disabled.
            device.load("2003 0 0 0 0 0 0 0 0x0100");
            session.waitFor("qos_status", "Disabled");
        } finally {
            device.close();
        }
    }
}
