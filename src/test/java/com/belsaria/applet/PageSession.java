package com.belsaria.applet;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import stubs.PageViewer;
import thinlet.AppletLauncher;

/** A page opened the way the browser's plug-in opens it; closing it closes its window. */
public class PageSession implements AutoCloseable {
    public final Frame window;
    public final RegisterApplet page;

    /** args: the page address, then its name=value parameters. */
    public PageSession(String... args) throws Exception {
        window = PageViewer.open(args);
        AppletLauncher launcher = (AppletLauncher) window.getComponent(0);
        Component[] shown = launcher.getComponents();
        // The launcher may add the page after open returns, so this polls for up to 100 × 100 ms.
        for (int i = 0; i < 100 && !(shown.length > 0 && shown[0] instanceof RegisterApplet); i++) {
            Thread.sleep(100);
            shown = launcher.getComponents();
        }
        // Throws if no page appeared in that time.
        page = (RegisterApplet) shown[0];
    }

    public String text(String name) {
        return page.getString(page.find(name), "text");
    }

    public boolean selected(String name) {
        return page.getBoolean(page.find(name), "selected");
    }

    /** Waits up to ten seconds for the field to show the text. */
    public void waitFor(String name, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(text(name)); i++) {
            Thread.sleep(100);
        }
        assertEquals(name, text, text(name));
    }

    public void close() {
        // This goes through the window's closing listener, so the page is stopped and destroyed as
        // well.
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }
}
