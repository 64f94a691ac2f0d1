package com.belsaria.common.poller;

import java.util.EventObject;

/**
 * A listener that a LiteTimer calls on each tick.
 */
public interface Poller {
    /**
     * Called from the LiteTimer's own thread once the timer is started.
     */
    void onEvent(EventObject event);
}
