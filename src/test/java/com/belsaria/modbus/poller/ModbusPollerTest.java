/*
 * Tests ModbusPoller and LiteTimer. It checks how a tick becomes a property change that names the
 * link state, and that the poller acts only once attached to a timer. It also checks that
 * restarting a timer during a dispatch leaves one firing thread.
 */
package com.belsaria.modbus.poller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsaria.common.poller.LiteTimer;
import com.belsaria.modbus.ModbusProtocol;
import com.belsaria.modbus.ModbusProtocolTest.ScriptedTransport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

public class ModbusPollerTest {
    /**
     * Listener calls can arrive from a timer thread, so the list is synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final ModbusPoller poller = new ModbusPoller(0, 1);
    private final EventObject tick = new EventObject(this);

    public ModbusPollerTest() {
        poller.addPropertyChangeListener(evt -> events.add(evt.getPropertyName()));
        // Set for every test; the request-type name must match a known one exactly, as the next
        // test shows.
        poller.configureRequest("READ_REGISTERS", 0, 2);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownRequestTypeIsRefused() {
        poller.configureRequest("READ_HOLDING_REGISTERS", 0, 2);
    }

    @Test
    public void ticksReportTheLinkStateOnlyOnceAttached() {
        poller.onEvent(tick);
        assertTrue(events.isEmpty());

        poller.attach(new LiteTimer());
        // Attached but with no connection, the tick reports NO_CONNECTION. Next, a send error of
        // -2, not the lost-link -1, reports COM_ERROR.
        poller.onEvent(tick);

        ScriptedTransport failing = new ScriptedTransport();
        failing.error = -2;
        poller.setConnection(new ModbusProtocol(failing));
        poller.onEvent(tick);

        assertEquals(java.util.Arrays.asList("NO_CONNECTION", "COM_ERROR"), events);
    }

    @Test
    public void aStartedTimerDispatchesToTheAttachedPoller() throws InterruptedException {
        poller.attach(new LiteTimer(10));
        // Waits up to two seconds for the first tick from the timer thread.
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(10);
        }
        poller.detach();

        assertEquals("NO_CONNECTION", events.get(0));
    }

    @Test
    public void aTimerRestartedDuringADispatchKeepsOneThread() throws InterruptedException {
        CountDownLatch dispatching = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        List<Thread> firing = Collections.synchronizedList(new ArrayList<Thread>());
        LiteTimer timer = new LiteTimer();
        timer.setInterval(10);
        timer.addListener(event -> {
            if (dispatching.getCount() > 0) {
                dispatching.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            } else {
                firing.add(Thread.currentThread());
            }
        });
        timer.start();
        dispatching.await();
        // The timer is stopped and started while the first dispatch is blocked in the listener.
        // After release, every later tick must come from one thread, so the restart left no second
        // loop running.
        timer.stop();
        timer.start();
        release.countDown();
        Thread.sleep(300);
        timer.stop();

        assertEquals(1, new java.util.HashSet<Thread>(firing).size());
    }
}
