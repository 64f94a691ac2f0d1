// Stand-in for the browser's Java plug-in: shows one page's applet in a window, the way the
// plug-in does for a gateway's web page. It creates thinlet.AppletLauncher with an AppletStub
// whose document base is the page address and whose parameters come from the command line.
package stubs;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import thinlet.AppletLauncher;

public class PageViewer implements AppletStub {
    private final URL page;
    private final Map<String, String> parameters = new HashMap<String, String>();

    private PageViewer(String[] args) throws MalformedURLException {
        page = new URL(args[0]);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
    }

    /**
     * Opens the page args[0] (for example http://localhost/ntpdiag.html) with the name=value
     * parameters that follow, and calls init and start; closing the window calls stop and
     * destroy.
     */
    public static Frame open(String[] args) throws MalformedURLException {
        final AppletLauncher launcher = new AppletLauncher();
        launcher.setStub(new PageViewer(args));
        final Frame window = new Frame(args[0]);
        window.add(launcher);
        window.setSize(640, 520);
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                launcher.stop();
                launcher.destroy();
                window.dispose();
            }
        });
        window.setVisible(true);
        launcher.init();
        launcher.start();
        return window;
    }

    /** Usage: PageViewer PAGE-URL name=value ... */
    public static void main(String[] args) throws MalformedURLException {
        open(args).addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                System.exit(0);
            }
        });
    }

    /**
     * Always true in this stub; with the plug-in an applet is active only between start and stop.
     */
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return page;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Null in this stub, while the plug-in supplies a context.
     */
    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
