/*
 * Opens the e-mail diagnostic page against a device preloaded with its status block. It checks how
 * each register group is decoded into the page's fields and changes one value to see polling
 * follow it. It then closes the page and checks that polling has stopped.
 */
package com.belsaria.applet.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsaria.applet.PageSession;
import org.junit.Test;
import stubs.ModbusDevice;

public class EmailDiagHandlerThinletTest {

    @Test
    public void showsTheDecodedRegistersAndStopsReadingOnceClosed() throws Exception {
        ModbusDevice device = new ModbusDevice(502);
        // Counters are high/low word pairs, so 3006-3007 holding 0 42 shows 42 sent. The
        // last-error pair 0x0001 0x00A0 shows as 16#100A0, and 0xFFFF 0xFFFF at 3126 shows the
        // no-mail text rather than a count.
        device.load("3000 0xC000 0x0219 0 2 0 2 0 42 0 40 0 2 0x0001 0x00A0\n"
                + "3014 \"gateway@example.com\"\n3046 \"operator@example.com\"\n3110 \"Alarm #3\"\n"
                + "3126 0xFFFF 0xFFFF 0 1");
        // registerCount=14 covers 3000 to 3013, and excessCount=116 covers 3014 to 3129, which
        // reach the text blocks and the four registers from 3126.
        PageSession session = new PageSession("http://localhost/emaildiag.html",
                "class=com.belsaria.applet.email.EmailDiagHandlerThinlet",
                "base=3000", "registerStart=0", "registerCount=14", "unitId=1", "excessCount=116");
        try {
            session.waitFor("email_status", "Operational");
            assertTrue(session.selected("link_status"));
            assertEquals("192.0.2.25", session.text("server_addr"));
            assertEquals("42", session.text("num_sent"));
            assertEquals("40", session.text("num_resp"));
            assertEquals("2", session.text("num_errors"));
            assertEquals("16#100A0", session.text("last_errors"));
            session.waitFor("num_seconds", "No e-mail sent");
            assertEquals("1", session.text("num_link_down"));
            assertEquals("gateway@example.com", session.text("send_addr"));
            assertEquals("operator@example.com", session.text("recv_addr"));
            assertEquals("Alarm #3", session.text("mail_subject"));

            device.load("3126 0 125");
            session.waitFor("num_seconds", "125");

            // After close, 3006-3007 changes to 43; 3.5 seconds later the field must still show
            // 42, so no poll outlived the window.
            session.close();
            device.load("3006 0 43");
            Thread.sleep(3500);
            assertEquals("42", session.text("num_sent"));
        } finally {
            session.close();
            device.close();
        }
    }
}
