/*
 * Runs the NTP diagnostic page against a device in three states. In the first, a running service's
 * registers decode into every field and later polls follow them. The second has a disabled
 * service, and the third no device at all.
 */
package com.belsaria.applet.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsaria.applet.PageSession;
import org.junit.Test;
import stubs.ModbusDevice;

public class NtpDiagHandlerThinletTest {
    /**
     * base=1000 with registerStart=5 starts the read at 1005, and 41 registers reach 1045, the
     * last register loaded in the first test.
     */
    private static final String[] PAGE = {"http://localhost/ntpdiag.html",
        "class=com.belsaria.applet.ntp.NtpDiagHandlerThinlet",
        "base=1000", "registerStart=5", "registerCount=41", "unitId=1"};

    @Test
    public void showsTheDecodedRegistersAndFollowsThem() throws Exception {
        ModbusDevice device = new ModbusDevice(502);
        // 0xFFC4 at 1017 is -60 as a signed 16-bit value, shown as UTC-01:00. The pair 0 2 at 1024
        // gives Operational. Counters are word pairs from 1034: requests 1234, errors 3, responses
        // 1231.
        device.load("1005 7\n1017 0xFFC4\n1024 0 2 0 2 0xC000 0x020A 0 1\n1034 0 1234 0 3 0 1231 0x1F"
                + " 0x02B3 0x2980 20069 0 1");
        try (PageSession session = new PageSession(PAGE)) {
            session.waitFor("ntp_status", "Operational");
            assertEquals("192.0.2.10", session.text("server_addr"));
            assertEquals("Standby", session.text("server_type"));
            assertEquals("1234", session.text("num_requests"));
            assertEquals("3", session.text("num_errors"));
            assertEquals("1231", session.text("num_responses"));
            assertEquals("16#1F", session.text("last_error"));
            assertEquals("12-Dec-2026", session.text("date"));
            assertEquals("12:34:56", session.text("time"));
            assertEquals("On", session.text("dst_status"));
            assertEquals("UTC-01:00", session.text("time_zone"));
            assertTrue(session.selected("link_status"));

            // 1035 is the low word of the request counter, so 2000 replaces 1234 on a later poll.
            device.load("1035 2000");
            session.waitFor("num_requests", "2000");

            ((NtpDiagHandlerThinlet) session.page).resetCounters();
            // resetCounters writes 0 to register 1005, which was loaded with 7.
            assertEquals(0, device.registers[1005]);
        } finally {
            device.close();
        }
    }

    @Test
    public void aDisabledServiceClearsTheFieldsAndStopsPolling() throws Exception {
        ModbusDevice device = new ModbusDevice(502);
        device.load("1024 0 1\n1028 0xC000 0x020A");
        try (PageSession session = new PageSession(PAGE)) {
            session.waitFor("ntp_status", "Service disabled");
            assertEquals("", session.text("server_addr"));

            // Turning the status back to 2 changes nothing after 1.5 s, so a disabled service is
            // not polled again.
            device.load("1024 0 2");
            Thread.sleep(1500);
            assertEquals("Service disabled", session.text("ntp_status"));
        } finally {
            device.close();
        }
    }

    @Test
    public void withoutADeviceTheFieldsShowQuestionMarks() throws Exception {
        try (PageSession session = new PageSession(PAGE)) {
            // No device serves port 502 here, so every field shows ??? and the link box stays
            // clear.
            session.waitFor("ntp_status", "???");
            assertEquals("???", session.text("time"));
            assertFalse(session.selected("link_status"));
        }
    }
}
