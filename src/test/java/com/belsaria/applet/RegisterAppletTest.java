/*
 * Drives RegisterApplet pages end to end. Each test opens a page through PageSession while a
 * ModbusDevice serves port 502, waits for the first poll to fill a field, then checks registers on
 * the device and texts on the page.
 */
package com.belsaria.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.ModbusDevice;
import thinlet.Thinlet;

/** Apply runs first: its one read needs a live link, while a polling page reconnects by itself. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterAppletTest {

    /** Runs the action of the dialog's item at the index, as a click on that button does. */
    private static void press(RegisterApplet page, Object dialog, int index) throws Exception {
        // setAccessible lets the call reach Thinlet's invoke whatever access it declares, so the
        // item's action handler runs as it does from a click.
        Method invoke = Thinlet.class.getDeclaredMethod("invoke", Object.class, Object.class, String.class);
        invoke.setAccessible(true);
        invoke.invoke(page, page.getItem(dialog, index), null, "action");
    }

    @Test
    public void applyWritesTheRegistersAndReportsTheOutcomeInDialogs() throws Exception {
        ModbusDevice device = new ModbusDevice(502);
        device.load("4000 5 6\n4100 0x10");
        try (PageSession session = new PageSession("http://localhost/config.html",
                "class=com.belsaria.applet.ApplyTestPage", "base=4000", "registerStart=0",
                "registerCount=2", "unitId=1", "deviceActionRegister=4100", "deviceActionRegisterCount=1")) {
            RegisterApplet page = session.page;
            session.waitFor("value", "5");

            page.setString(page.find("value"), "text", "9");
            page.actionApply();
            assertEquals(9, device.registers[4000]);
            // Only register 4000 is a field, so 4001 must come back unchanged at 6 even though
            // registerCount=2 covers it.
            assertEquals(6, device.registers[4001]);
            // The action register held 0x10 and now holds 0x11: the low bit was set and the
            // existing 0x10 bit kept.
            assertEquals(0x11, device.registers[4100]);
            assertEquals(page.BUNDLE.getString("SUCCESS_UPDATE"), session.text("errormsg"));
            // Pressing item 1 of the success dialog must dispose of it and clear m_dialogBoxS.
            press(page, page.m_dialogBoxS, 1);
            assertNull(page.m_dialogBoxS);

            // With the device closed the write cannot reach it, so the same apply reports
            // ERROR_COMM in the error dialog instead.
            device.close();
            page.actionApply();
            assertEquals(page.BUNDLE.getString("ERROR_COMM"), session.text("errormsg"));
            press(page, page.m_dialogBoxE, 1);
            assertNull(page.m_dialogBoxE);

            page.displayWarningBox("Check the values.");
            assertEquals("Check the values.", session.text("errormsg"));
            press(page, page.m_dialogBoxW, 1);
            assertNull(page.m_dialogBoxW);

            page.displayYesNoBox("Apply?");
            assertEquals("Apply?", session.text("dialogmsg"));
            // The yes/no box is pressed at item 2, one further than the single-button boxes;
            // either way its reference is cleared.
            press(page, page.m_dialogBoxYesNo, 2);
            assertNull(page.m_dialogBoxYesNo);
        } finally {
            device.close();
        }
    }

    @Test
    public void diagnosticPageKeepsTheDevicesReplyToItsRequest() throws Exception {
        ModbusDevice device = new ModbusDevice(502);
        device.load("4000 5 6");
        try (PageSession session = new PageSession("http://localhost/diag.html",
                "class=com.belsaria.applet.DiagTestPage", "unitId=1")) {
            RegisterApplet page = session.page;
            session.waitFor("value", "5");
            // Function 3, byte count 4, then registers 4000 and 4001 as 0x0005 and 0x0006; only
            // the first six bytes are compared.
            assertArrayEquals(new byte[] {3, 4, 0, 5, 0, 6}, Arrays.copyOf(page.m_diagnostic.getResponse(), 6));

            // a poll started again over a running one, then stopped: no poller is left running
            page.m_commClient.startRawPoll(page.getReadMethod(), 1, page.m_diagnostic.getRequest(), 50);
            page.m_commClient.stopPolling();
            // stopPolling must end both the page's own poll and the one just started. After a 100
            // ms settle, a listener added now must see no event in 700 ms, many times the 50 ms
            // interval.
            Thread.sleep(100);
            List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
            page.m_commClient.addListener(events::add);
            Thread.sleep(700);
            assertTrue(events.isEmpty());
        } finally {
            device.close();
        }
    }

    @Test
    public void fieldRulesCutANameAtItsSpaceAndCountSlotsFromTheBase() throws Exception {
        // No device runs in this test; both checks touch only the page's fields and its
        // parameters.
        try (PageSession session = new PageSession("http://localhost/config.html",
                "class=com.belsaria.applet.ApplyTestPage", "base=4000", "registerStart=0", "registerCount=2")) {
            RegisterApplet page = session.page;
            page.setString(page.find("value"), "text", "ab c");
            // The text is cut at its first space, so ab c becomes ab.
            page.verifyNameDns(page.find("value"), 10);
            assertEquals("ab", session.text("value"));

            assertEquals(4000, page.getRegisterStart(3));
        }
    }
}
