package com.belsaria.applet;

import java.applet.Applet;
import java.beans.PropertyChangeEvent;
import java.util.Vector;

/** A configuration page with one field: it shows the first register of its block and applies it. */
public class ApplyTestPage extends RegisterApplet {

    public ApplyTestPage(Applet applet) {
        // The layout comes from /applytest.xml, which must define a field named value.
        InitConfApplet(applet, "/applytest.xml");
    }

    public void longArrayToStrings(long[] v) {
        displayTextField("value", String.valueOf(v[0]));
    }

    public long[] stringsToLongArray(long[] v) {
        // Throws NumberFormatException if the field does not hold a whole number.
        v[0] = Long.parseLong(getString(find("value"), TEXT));
        return v;
    }

    public boolean isValidConfiguration() {
        return true;
    }

    public Vector getParams() {
        return paramsSend;
    }

    public void convertResult() {
    }

    public void displayResult() {
    }

    public void propertyChange(PropertyChangeEvent evt) {
    }
}
