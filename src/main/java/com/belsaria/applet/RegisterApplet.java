/*
 * Base class for Thinlet applets that read and write a block of Modbus registers on the host that
 * served the page, and show the values in a GUI loaded from an XML page. One of the Init methods
 * runs first: it picks a resource bundle from the Language parameter, creates a ModbusPollApplet
 * client for the document host, adds the page, connects, and reads layout parameters such as base,
 * registerStart and registerCount. Subclasses use the abstract convert and display hooks, helped
 * by the matrix-driven base methods, to turn register words or received name=value strings into
 * display strings and back. Edits are checked by the verify methods, applied by read-modify-write,
 * and optionally saved to flash. Outcomes appear in one dialog per kind, held in the m_dialogBox
 * fields.
 */
package com.belsaria.applet;

import com.belsaria.mbdiag.DiagBuffer;
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import thinlet.Thinlet;

public abstract class RegisterApplet extends Thinlet implements
		PropertyChangeListener {
	/**
	 * Name of the root component whose properties hold the read, write and reset method names and
	 * the poll rate.
	 */
	public static final String ROOT = "main";
	public static String ErrorMsg;
	public static final String RATE = "rate";
	public static final String METHOD_WRITE = "writemethod";
	public static final String METHOD_READ = "readmethod";
	public static final String METHOD_RESET = "resetmethod";
	/**
	 * Type codes used in column 1 of the matrix rows that baseDisplayResult reads.
	 */
	public static final String TEXTFIELD = "tf";
	public static final String CHECKBOX = "ch";
	public static final String COMBOBOX = "cb";
	public static final String TEXT = "text";

	/**
	 * These fields hold the dialogs on screen and are null while a dialog is closed; for the four
	 * kinds handled here, the display methods close the old dialog before loading a new one, so at
	 * most one of each kind is shown.
	 */
	public Object m_dialogBoxW;
	public Object m_dialogBoxE;
	public Object m_dialogBoxS;
	public Object m_dialogBoxOkC;
	public Object m_dialogBoxYesNo;

	public PropertyChangeSupport m_changeEvent;

	public static final int USERS_SIZE = 10;

	public AbstractModbusApplet m_commClient = null;
	/**
	 * Both hold name=value strings: readFromHost fills paramsReceived and baseConvertResult
	 * empties it, while the addParam methods build paramsSend and actionOk empties it.
	 */
	public Vector paramsReceived = new Vector();
	public Vector paramsSend = new Vector();

	public Applet aApplet = new Applet();

	public static String GETAUTH = "gateway.getauth";
	public static String NONE = "None";
	public static String TRUE = "true";
	public static String FALSE = "false";

	private static int defaultVendorId = 23;
	public static String AMPERSAND = "&";
	public static String CGI = "/cgi-bin/";
	public static String HTTP = "http://";

	/**
	 * Register layout set from applet parameters by getPersonalityParams; registerStart already
	 * includes base.
	 */
	public int unitId = 1;
	public int base;
	public int registerStart;
	public int registerCount;
	public int vendorId;
	public int options;

	public DiagBuffer m_diagnostic;

	private static int defaultRate = 3000;

	public ResourceBundle BUNDLE;

	/**
	 * Block that follows the configured registers, set only by InitLidoEmailApplet.
	 */
	public int excessStart;
	public int excessCount;

	public RegisterApplet() {
	}

	public void closeDialogBoxYesNo() {
		if (m_dialogBoxYesNo != null) {
			remove(m_dialogBoxYesNo);
		}

		m_dialogBoxYesNo = null;
	}

	public void closeDialogBoxW() {
		if (m_dialogBoxW != null) {
			remove(m_dialogBoxW);
		}

		m_dialogBoxW = null;
	}

	public void closeDialogBoxS() {
		if (m_dialogBoxS != null) {
			remove(m_dialogBoxS);
		}
		m_dialogBoxS = null;
	}

	public void closeDialogBoxE() {
		if (m_dialogBoxE != null) {
			remove(m_dialogBoxE);
		}
		m_dialogBoxE = null;
	}

	/**
	 * Each display method closes any dialog of the same kind, parses its XML page and puts the
	 * message into that page's message label.
	 */
	public void displayYesNoBox(String Message) {
		closeDialogBoxYesNo();
		loadYesNoDialog("/yesnodialog.xml");
		setString(find("dialogmsg"), "text", Message);
	}

	public void displayWarningBox(String Message) {
		closeDialogBoxW();
		loadWarningDialog("/warning.xml");
		setString(find("errormsg"), "text", Message);
	}

	public void displayErrorBox(String Message) {
		closeDialogBoxE();
		loadErrorDialog("/error.xml");
		setString(find("errormsg"), "text", Message);
	}

	public void displaySuccessBox(String Message) {
		closeDialogBoxS();
		loadSuccessDialog("/success.xml");
		setString(find("errormsg"), "text", Message);
	}

	/**
	 * Each confirm action only closes its own dialog.
	 */
	public synchronized void actionConfirmYesNo() {
		closeDialogBoxYesNo();
	}

	public synchronized void actionConfirmWarning() {
		closeDialogBoxW();
	}

	public synchronized void actionConfirmError() {
		closeDialogBoxE();
	}

	public synchronized void actionConfirmSuccess() {
		closeDialogBoxS();
	}

	public String getReadMethod() {
		// The method names come from properties of the root component, so the page decides which
		// client method is used to read, write and reset.
		return getProperty(find(ROOT), METHOD_READ).toString();
	}

	public String getResetMethod() {
		return getProperty(find(ROOT), METHOD_RESET).toString();
	}

	public String getWriteMethod() {
		return getProperty(find(ROOT), METHOD_WRITE).toString();
	}

	/**
	 * Falls back to defaultRate when the root has no rate property; a value that is not an integer
	 * throws NumberFormatException to the caller.
	 */
	public long getRate() {
		String s = (String) getProperty(find(ROOT), RATE);
		if (s == null) {
			return defaultRate;
		}
		return Integer.parseInt(s);
	}

	public synchronized void verifyDigit(Object Component, int LowerValue,
			int UpperValue) {
		// The colour is reset first, so an earlier error mark goes away once the text is valid
		// again.
		setDefaultColor(Component);
		int lc = 0;
		String s = getString(Component, TEXT);
		// l is the number of digits in UpperValue, and longer text is cut to l+1 characters; e.g.
		// UpperValue 255 gives l 3, so '12345' becomes '1234'.
		int l = String.valueOf(UpperValue).length();
		if (s.length() > l) {
			s = s.substring(0, l + 1);
		}

		Pattern pat = Pattern.compile("[^0-9]+");
		Matcher match = pat.matcher(s);
		// Only the first three characters are checked; the first non-digit among them is removed
		// and the method returns without a range check, e.g. '1a5' becomes '15'.
		if (match.find()) {
			lc = s.length();
			match = pat.matcher(s.substring(0, 1));
			if (match.find()) {
				if (lc > 1)
					setString(Component, TEXT, s.substring(1, lc));
				else
					setString(Component, TEXT, "");
				return;
			}
			match = pat.matcher(s.substring(1, 2));
			if (match.find()) {
				if (s.length() > 2)
					setString(Component, TEXT, s.substring(0, 1)
							+ s.substring(2, lc));
				else
					setString(Component, TEXT, s.substring(0, 1));
				return;
			}
			match = pat.matcher(s.substring(2, 3));
			if (match.find()) {
				if (s.length() > 3)
					setString(Component, TEXT, s.substring(0, 2)
							+ s.substring(3, s.length()));
				else
					setString(Component, TEXT, s.substring(0, 2));
				return;
			}
		}

		// The text is cut to three characters whatever UpperValue is, so with l 3 a fourth
		// character, digit or not, is dropped here.
		if (s.length() > 3)
			s = s.substring(0, 3);
		setString(Component, TEXT, s);
		if ((s != null) && (!s.equalsIgnoreCase(""))) {

			try {
				// A number outside the bounds is kept but shown in red, e.g. '300' with bounds 0
				// and 255.
				int value = Integer.parseInt(s);
				if ((value < LowerValue) || (value > UpperValue)) {
					setErrorColor(Component);
					setString(Component, TEXT, s);
				}

			} catch (NumberFormatException nfe) {
				setErrorColor(Component);
				setString(Component, TEXT, s);
			}
		}
	}

	public synchronized void verifySpinBox(Object Component, int LowerValue,
			int UpperValue) {
		String s = getString(Component, TEXT);
		if (s == null)
			return;
		try {
			// Values out of range are clamped to the nearer bound and unparsable text is replaced
			// by LowerValue, both shown in red; e.g. bounds 1 and 247 turn '300' into '247' and
			// 'x' into '1'.
			int value = Integer.parseInt(s);
			if (value < LowerValue) {
				setErrorColor(Component);
				setString(Component, TEXT, Integer.toString(LowerValue));
			} else if (value > UpperValue) {
				setErrorColor(Component);
				setString(Component, TEXT, Integer.toString(UpperValue));
			} else {
				setDefaultColor(Component);
			}
		} catch (NumberFormatException nfe) {
			setErrorColor(Component);
			setString(Component, TEXT, Integer.toString(LowerValue));
		}

	}

	public synchronized void verifyLength(Object Component, int MaxLength) {
		String s = getString(Component, TEXT);

		// Text longer than MaxLength is cut to MaxLength and shown in red.
		if (s.length() > MaxLength) {
			setErrorColor(Component);
			setString(Component, TEXT, s.substring(0, MaxLength));
		} else {
			setDefaultColor(Component);
		}
	}

	public synchronized void verifyIP(Object Component) {
		try {
			String s = getString(Component, TEXT);
			// patterns for parsing IP of form xx.xx.xx.xx or x.x.x.x
			if (!s.equals("")) {
				int i1 = s.indexOf(".");
				int i2 = s.indexOf(".", i1 + 1);
				int i3 = s.indexOf(".", i2 + 1);
				String p1 = s.substring(0, i1);
				String p2 = s.substring(i1 + 1, i2);
				String p3 = s.substring(i2 + 1, i3);
				String p4 = s.substring(i3 + 1);
				int Num_p1 = Integer.parseInt(p1);
				int Num_p2 = Integer.parseInt(p2);
				int Num_p3 = Integer.parseInt(p3);
				int Num_p4 = Integer.parseInt(p4);
				if ((Num_p1 < 0) || (Num_p1 > 255)
						|| (Num_p2 < 0) || (Num_p2 > 255)
						|| (Num_p3 < 0) || (Num_p3 > 255)
						|| (Num_p4 < 0) || (Num_p4 > 255)) {
					setString(Component, TEXT, "");
				}
			}
		} catch (Exception e) {
			setString(Component, TEXT, "");
		}
	}

	public synchronized void verifyNameDns(Object Component, int MaxLength) {
		String s = getString(Component, TEXT);
		int lenString = s.length();
		int posChar = s.indexOf(" ");
		// e.g. with MaxLength 8, 'ab cd' is cut to 'ab' and 'abcdefghij' to 'abcdefgh', both shown
		// in red.
		if ((lenString <= MaxLength) && (posChar < 0)) {
			setDefaultColor(Component);
		} else {
			setErrorColor(Component);
			// A text with no space has posChar -1, so the text is cut to MaxLength; when a space
			// exists it is cut at the space.
			if (lenString > posChar)
				setString(Component, TEXT, s.substring(0,
						(posChar < 0) ? MaxLength : posChar));
		}
	}

	public synchronized boolean verifyIPAddress(String Ip1, String Ip2,
			String Ip3, String Ip4) {
		boolean retour = true;
		try {
			// All four parts empty counts as valid, so an unset address passes.
			if ((Ip1.equals("")) & (Ip2.equals("")) & (Ip3.equals(""))
					& (Ip4.equals("")))
				return true;
			int I1 = Integer.parseInt(Ip1);
			int I2 = Integer.parseInt(Ip2);
			int I3 = Integer.parseInt(Ip3);
			int I4 = Integer.parseInt(Ip4);
			// First bytes 0, 127 and above 223 are refused, and so are negative parts.
			if ((I1 == 127) || (I1 == 0) || (I1 > 223) || (I2 > 255)
					|| (I3 > 255) || (I4 > 255) || (I1 < 0) || (I2 < 0)
					|| (I3 < 0) || (I4 < 0))
				retour = false;
			if ((I1 == 0) & (I2 == 0) & (I3 == 0) & (I4 == 0))
				retour = true;

		} catch (Exception e) {
			retour = false;
		}
		return retour;
	}

	public void displayCheckBox(String Component, String value) {
		try {
			if (value == null) {
				setBoolean(find(Component), "selected", false);
				return;
			}
			// Only the exact string 'true' selects the box; null and any other value clear it.
			if (value.equals(TRUE))
				setBoolean(find(Component), "selected", true);
			else
				setBoolean(find(Component), "selected", false);
		} catch (Exception parseException) {
			System.out.println("CheckBox = " + Component + " error");
		}

	}

	public void displayComboBox(String Component, String value) {
		try {
			// The list selection is cleared first, so the combo shows value as its text.
			setInteger(find(Component), "selected", -1);
			setString(find(Component), TEXT, value);
		} catch (Exception parseException) {
			System.out.println("Parameter = " + Component + " error");
		}

	}

	public void displayTextField(String Component, String value) {
		try {
			setString(find(Component), TEXT, value);
		} catch (Exception parseException) {
			System.out.println("Parameter = " + Component + " error");
		}
	}

	public void displayTableCell(String Component, String value) {
		try {
			setString(find(Component), TEXT, value);
		} catch (Exception parseException) {
			System.out.println("Parameter = " + Component + " error");
		}
	}

	public void DiplayComponentApplet(String Component, boolean value) {
		setBoolean(find(Component), "visible", value);
	}

	public synchronized void setDefaultColor(Object Component) {
		setColor(Component, "foreground", Color.BLACK);
	}

	public synchronized void setErrorColor(Object Component) {
		setColor(Component, "foreground", Color.RED);
	}

	private void loadYesNoDialog(String Page) {
		try {
			// On IOException the error is only printed, and the field keeps the null set by the
			// close called before, so no dialog is added.
			m_dialogBoxYesNo = parse(Page);
			if (m_dialogBoxYesNo != null) {
				add(m_dialogBoxYesNo);
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void loadWarningDialog(String Page) {
		try {
			m_dialogBoxW = parse(Page);
			if (m_dialogBoxW != null) {
				add(m_dialogBoxW);
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void loadErrorDialog(String Page) {
		try {
			m_dialogBoxE = parse(Page);
			if (m_dialogBoxE != null) {
				add(m_dialogBoxE);
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void loadSuccessDialog(String Page) {
		try {
			m_dialogBoxS = parse(Page);
			if (m_dialogBoxS != null) {
				add(m_dialogBoxS);
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	public void InitApplet(Applet applet, String strPage) {

		String Language = "en";

		try {
			// Language
			this.aApplet = applet;
			// A missing Language parameter falls back to English; the bundle named applets then
			// supplies the messages this class shows.
			Language = applet.getParameter("Language");
			if (Language == null || Language == "")
				Language = "en";
			BUNDLE = ResourceBundle.getBundle("applets", new Locale(Language,
					""));
			this.setResourceBundle(BUNDLE);

			// Any exception stops the remaining steps and is only printed, which leaves the applet
			// partly set up.
			m_changeEvent = new PropertyChangeSupport(this);
			m_commClient = new ModbusPollApplet();
			m_commClient.setConf(this.aApplet.getDocumentBase().getHost());

			initGUI(strPage);
			init(m_commClient);
			getPersonalityParams(this.aApplet);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	public void InitConfApplet(Applet applet, String strPage) {

		String Language = "en";

		try {
			// Language
			this.aApplet = applet;
			Language = applet.getParameter("Language");
			if (Language == null || Language == "")
				Language = "en";
			BUNDLE = ResourceBundle.getBundle("applets", new Locale(Language,
					""));
			this.setResourceBundle(BUNDLE);

			// Unlike InitApplet, this method does not create m_changeEvent, and it ends with
			// start, which reads the register block once and fills the GUI.
			m_commClient = new ModbusPollApplet();
			m_commClient.setConf(this.aApplet.getDocumentBase().getHost());
			initGUI(strPage);
			init(m_commClient);
			getPersonalityParams(this.aApplet);
			start(m_commClient);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

	}

	public void InitDiagApplet(Applet applet, String strPage) {

		String Language = "en";

		try {
			// Language
			this.aApplet = applet;
			Language = applet.getParameter("Language");
			if (Language == null || Language == "")
				Language = "en";
			BUNDLE = ResourceBundle.getBundle("applets", new Locale(Language,
					""));
			this.setResourceBundle(BUNDLE);

			m_changeEvent = new PropertyChangeSupport(this);
			m_commClient = new ModbusPollApplet();
			m_commClient.setConf(applet.getDocumentBase().getHost());
			initGUI(strPage);
			// getPersonalityParams must run before setStatus, which takes the vendorId it sets;
			// m_diagnostic must already hold a DiagBuffer here, or the NullPointerException ends
			// setup.
			getPersonalityParams(applet);

			m_diagnostic.setStatus(vendorId);
			init(m_commClient);
			// startPeriodic registers this applet as a listener, so raw responses then reach
			// propertyChange.
			startPeriodic(m_commClient);

		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	// ****************Monitoring applet*****************************************
	public void InitMonApplet(Applet applet, String strPage) {
		String Language = "en";

		try {
			// Language
			this.aApplet = applet;
			Language = applet.getParameter("Language");
			if (Language == null || Language == "")
				Language = "en";
			BUNDLE = ResourceBundle.getBundle("applets", new Locale(Language,
					""));
			this.setResourceBundle(BUNDLE);

			m_changeEvent = new PropertyChangeSupport(this);
			m_commClient = new ModbusPollApplet();
			m_commClient.setConf(applet.getDocumentBase().getHost());
			initGUI(strPage);
			getPersonalityParams(applet);

			init(m_commClient);
			m_commClient.addListener(this);
			// The poll request is unitId, registerStart and registerCount, in the same order that
			// start and write use.
			Vector p = new Vector();
			p.add(0, new Integer(unitId));
			p.add(1, new Integer(registerStart));
			p.add(2, new Integer(registerCount));
			m_commClient.startPoll(getReadMethod(), p, getRate());

		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	public boolean InitLidoEmailApplet(Applet applet, String strPage) {

		String Language = "en";

		try {
			// Language
			this.aApplet = applet;
			Language = applet.getParameter("Language");
			if (Language == null || Language == "")
				Language = "en";
			BUNDLE = ResourceBundle.getBundle("applets", new Locale(Language,
					""));
			setResourceBundle(BUNDLE);

			m_changeEvent = new PropertyChangeSupport(this);
			m_commClient = new ModbusPollApplet();
			m_commClient.setConf(applet.getDocumentBase().getHost());
			initGUI(strPage);
			getPersonalityParams(applet);
			// The excess registers follow right after the configured register block
			excessStart = registerStart + registerCount;
			// excessCount must be present and numeric: a missing parameter makes parseInt throw,
			// and the method returns false.
			excessCount = Integer.parseInt(applet.getParameter("excessCount"));
			init(m_commClient);
			m_commClient.addListener(this);

			return true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	// ******************************************************************************

	public void initGUI(String strPage) {
		try {
			// doLayout runs even when parsing or adding the page failed.
			add(this.parse(strPage));
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		doLayout();
	}

	public synchronized void init(AbstractModbusApplet client) {
		// Connects the client; every Init method calls this after initGUI.
		client.connect();
	}

	public abstract void convertResult();

	public abstract void displayResult();

	public abstract void longArrayToStrings(long[] v);

	public synchronized void start(AbstractModbusApplet client) {
		// The default cursor is set back in finally, even when the read fails.
		Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR); // pour cacher le wait cursor
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {

			// The request is unitId, registerStart, registerCount and a zeroed buffer of
			// registerCount words; the read returns the filled long array, which
			// longArrayToStrings converts before displayResult shows it.
			Vector p = new Vector();
			p.add(0, new Integer(unitId));
			p.add(1, new Integer(registerStart));
			p.add(2, new Integer(registerCount));

			p.add(3, new long[registerCount]);
			longArrayToStrings((long[]) client
					.execute(getReadMethod(), p));

			displayResult();
			// The apply button, when the page has one, is enabled after a successful read and
			// disabled after a failed one.
			if (this.find("apply") != null)
				setBoolean(find("apply"), "enabled", true);
		} catch (Exception e) {

			displayErrorBox(BUNDLE.getString("ERROR_COMM"));
			if (this.find("apply") != null)
				setBoolean(find("apply"), "enabled", false);
			e.printStackTrace();

		} finally {
			setCursor(defaultCursor);

		}
	}

	public synchronized void startPeriodic(AbstractModbusApplet client) {
		// The listener is added before polling starts; the request bytes come from m_diagnostic.
		client.addListener(this);
		client.startRawPoll(getReadMethod(), unitId,
				m_diagnostic.getRequest(), getRate());
	}

	public abstract boolean isValidConfiguration();

	public synchronized void actionApply() {
		Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR); // pour cacher le wait cursor
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// Invalid input shows the bundle message keyed by ErrorMsg, which must name an existing
		// key, or getString throws MissingResourceException.
		if (isValidConfiguration()) {
			try {
				actionOk();
			} catch (Exception ex) {
				ex.printStackTrace();
				displayErrorBox(BUNDLE.getString("ERROR_COMM"));
				if (this.find("apply") != null)
					setBoolean(find("apply"), "enabled", false);
				setCursor(defaultCursor);

			}
		} else {
			displayErrorBox(BUNDLE.getString(ErrorMsg));
		}
		// The cursor is reset here on every path.
		setCursor(defaultCursor);
	}

	public synchronized void actionCancel() {
	}

	/**
	 * Reads the current configuration from the gateway again and updates the
	 * applet GUI.
	 */
	public synchronized void actionUndo() {
		start(m_commClient);
	}

	/**
	 * Stops polling, sends the diagnostic buffer to the device, reports the
	 * result and restarts polling.
	 */
	public synchronized void actionReset() {
		Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR); // pour cacher le wait cursor
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		m_commClient.stopPolling();
		// A non-negative result from sendBytes counts as success; raw polling restarts with the
		// same request either way.
		if (0 <= m_commClient.sendBytes(unitId, m_diagnostic.getResponse()))
			displaySuccessBox(BUNDLE.getString("SUCCESS_UPDATE"));
		else
			displayErrorBox(BUNDLE.getString("ERROR_RESET"));

		// Update the display
		m_commClient.startRawPoll(getReadMethod(), unitId,
				m_diagnostic.getRequest(), getRate());
		setCursor(defaultCursor);
	}

	public abstract Vector getParams();

	/**
	 * Returns the diagnostic parameters of the applet; empty by default.
	 * 
	 * @return Vector diagnostic parameters of the applet.
	 */
	public Vector getDiagParams(AbstractModbusApplet client) {
		Vector params = new Vector();
		return params;
	}

	public synchronized void actionOk() throws Exception {
		Integer i;
		// write returns a non-negative Integer on success, and only then is the configuration
		// saved to flash. saveToFlash shows its own error box on failure, so the success box
		// appears only when both steps worked; paramsSend is cleared whatever the result.
		i = write();
		paramsSend.removeAllElements();
		if ((i != null) && (i.intValue() >= 0)) {
			if (saveToFlash()) {
				displaySuccessBox(BUNDLE.getString("SUCCESS_UPDATE"));
			}
		} else
			displayErrorBox(BUNDLE.getString("ERROR_WRITE"));

	}

	public void unlockRegisters() {
		try {
			Vector p = new Vector();
			// unlock_reg carries over from one optional parameter to the next, so a missing
			// parameter takes the previous value; e.g. no unlock_unitId, unlock_regStart '10' and
			// no unlock_regValue give unit 255, register 10 and value 10.
			int unlock_reg = 255;
			String strUnitId;
			String strValue;
			long[] value = new long[1];
			strValue = aApplet.getParameter("unlock_on");
			// Unlocking happens only when unlock_on is 1; otherwise nothing is sent.
			if (strValue != null
					&& Integer.parseInt(strValue) == 1) {
				strUnitId = aApplet.getParameter("unlock_unitId");
				if (strUnitId != null) {
					unlock_reg = Integer.parseInt(strUnitId);
				}
				p.add(0, new Integer(unlock_reg));
				strUnitId = aApplet.getParameter("unlock_regStart");
				if (strUnitId != null)
					unlock_reg = Integer.parseInt(strUnitId);
				p.add(1, new Integer(unlock_reg));
				p.add(2, new Integer(1));
				strValue = aApplet.getParameter("unlock_regValue");
				if (strValue != null)
					unlock_reg = Integer.parseInt(strValue);
				value[0] = unlock_reg;
				p.add(3, value);
				// A single register is written; a negative result or any parse error ends in the
				// unlock error box, and no exception leaves the method.
				if (((Integer) m_commClient.execute(
						ModbusPollApplet.SAVE_CONF_COMMAND, p)).intValue() < 0)
					throw new Exception();
			}
		} catch (Exception ex) {
			displayErrorBox(BUNDLE.getString("ERROR_UNLOCK"));
		}
	}

	public boolean saveToFlash() {
		try {

			String strActionRegister = aApplet
					.getParameter("deviceActionRegister");
			// Without deviceActionRegister nothing is written and true is returned; without
			// deviceActionRegisterCount only the unlock is sent.
			if (strActionRegister != null) {
				unlockRegisters();
				int actionRegister = Integer
						.parseInt(strActionRegister);
				long[] buffer;
				Vector p = new Vector();
				strActionRegister = aApplet
						.getParameter("deviceActionRegisterCount");
				if (strActionRegister != null) {
					int actionRegisterCount = Integer
							.parseInt(strActionRegister);
					buffer = new long[actionRegisterCount];

					p.add(0, new Integer(unitId));
					p.add(1, new Integer(actionRegister));
					p.add(2, new Integer(actionRegisterCount));
					p.add(3, buffer);
					buffer = (long[]) m_commClient.execute(
							ModbusPollApplet.GET_CONF_COMMAND, p);
					// The action block is read, bit 0 of its first word is set, and the block is
					// written back with its other bits as read.
					buffer[0] |= 1;
					p.add(3, buffer);
					if (((Integer) m_commClient.execute(
							ModbusPollApplet.SAVE_CONF_COMMAND, p)).intValue() < 0)
						throw new Exception();
				}
			}
			return true;
		} catch (Exception ex) {
			displayErrorBox(BUNDLE.getString("ERROR_SAVETOFLASH"));
		}
		return false;
	}

	public Integer write() throws Exception {
		try {
			// unlockRegisters catches its own errors, so the write goes ahead even when unlocking
			// failed.
			unlockRegisters();
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		Vector p = new Vector();
		p.add(0, new Integer(unitId));
		p.add(1, new Integer(registerStart));
		p.add(2, new Integer(registerCount));
		p.add(3, new long[registerCount]);

		// Read-modify-write: the current block is read and passed through stringsToLongArray,
		// which subclasses can override to merge the edited values; the default returns the array
		// unchanged.
		p.add(3, stringsToLongArray((long[]) m_commClient
				.execute(getReadMethod(), p)));
		return (Integer) m_commClient.execute(getWriteMethod(), p);

	}

	public long[] stringsToLongArray(long[] v) {
		return v;
	}

	public String ExtractParamValue(String p) {
		try {
			if (p.length() <= (p.indexOf("=") + 1))
				return "";
			else
				return p.substring(p.indexOf("=") + 1);
		} catch (Exception e) {
			return "";
		}
	}

	public void addParamTextField(String Component) {
		try {
			// Any exception is swallowed and the parameter is left out.
			paramsSend.addElement(Component + "="
					+ getString(find(Component), TEXT));
		} catch (Exception e) {
		}
	}

	public void addParamCheckBox(String Component) {
		// Appends 'name=true' or 'name=false' from the selected state.
		paramsSend.addElement(Component + "="
				+ getBoolean(find(Component), "selected"));
	}

	public void addParamConst(String Component, String value) {
		paramsSend.addElement(Component + "=" + value);
	}

	/**
	 * Copies the value of each received parameter into <b>stringArray</b>, at
	 * the index of the <b>matrix</b> row whose name matches the parameter name.
	 */
	public void baseConvertResult(String[][] matrix, String[] stringArray) {
		int i = 0, j;
		String param;
		String row;

		// Every slot is reset to '' first, so names that were not received show empty.
		for (i = 0; i < stringArray.length; i++)
			stringArray[i] = "";
		for (j = 0; j < paramsReceived.size(); j++)
			try {
				param = (String) paramsReceived.elementAt(j);
				// A string without '=' throws here and is skipped after printing. With matrix
				// {{'ip','tf'},{'dhcp','ch'}}, 'dhcp=true' puts 'true' into stringArray[1];
				// stringArray must be at least as long as matrix.
				row = param.substring(0, param.indexOf("="));
				for (i = 0; i < matrix.length; i++) {
					if (row.equals(matrix[i][0])) {
						stringArray[i] = ExtractParamValue(param);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		// The received list is emptied, so each response is converted once.
		paramsReceived.removeAllElements();
	}

	/**
	 * Shows each value of <b>stringArray</b> in the component named in the
	 * matching <b>matrix</b> row, according to the component type given in
	 * that row.
	 */
	public void baseDisplayResult(String[][] matrix, String[] stringArray) {
		try {
			// Rows with any other type code are skipped; an exception, for example a matrix
			// shorter than stringArray, silently ends the loop.
			for (int j = 0; j < stringArray.length; j++)
				if (matrix[j][1].equals(TEXTFIELD))
					displayTextField(matrix[j][0], stringArray[j]);
				else if (matrix[j][1].equals(CHECKBOX))
					displayCheckBox(matrix[j][0], stringArray[j]);
				else if (matrix[j][1].equals(COMBOBOX))
					displayComboBox(matrix[j][0], stringArray[j]);
		} catch (Exception E) {
		}
	}

	public void basePropertyChange(PropertyChangeEvent evt, String[] stringArray) {
		// For the VALUE event, the raw response is stored in m_diagnostic, the host is queried for
		// name=value strings, and the subclass converts and shows them; any other event marks
		// every value '???'.
		if (evt.getPropertyName() == "VALUE") {
			m_diagnostic.setResponse((byte[]) evt.getNewValue());
			paramsReceived = readFromHost(null);
			convertResult();
			displayResult();
		} else {
			for (int i = 0; i < stringArray.length; i++) {
				stringArray[i] = "???";
			}
			displayResult();
		}
	}

	@Override
	public boolean destroy() {
		// Polling is stopped before Thinlet's own destroy runs.
		if (m_commClient != null) {
			m_commClient.stopPolling();
		}
		return super.destroy();
	}

	public void getPersonalityParams(Applet applet) {
		String strValue;
		// base is read first because registerStart adds it; e.g. base 400 and registerStart '10'
		// give 410. A missing parameter keeps the field's current value, so without registerStart
		// the field does not include base.
		strValue = applet.getParameter("base");
		if (strValue != null) {
			base = Integer.parseInt(strValue);
		}

		// registerStart is relative to the base register
		strValue = applet.getParameter("registerStart");
		if (strValue != null) {
			registerStart = base + Integer.parseInt(strValue);
		}

		strValue = applet.getParameter("registerCount");
		if (strValue != null) {
			registerCount = Integer.parseInt(strValue);
		}

		strValue = applet.getParameter("unitId");
		if (strValue != null) {
			unitId = Integer.parseInt(strValue);
		}

		strValue = applet.getParameter("vendorId");
		if (strValue != null) {
			vendorId = Integer.parseInt(strValue);
		} else {
			// A missing vendorId falls back to defaultVendorId, 23.
			vendorId = defaultVendorId;
		}
		// LCEByteLow is read in base 2, e.g. '00000101' gives options 5.
		if (applet.getParameter("LCEByteLow") != null)
			options = Integer.parseInt(applet.getParameter("LCEByteLow"), 2);
	}

	public int getRegisterStart(int numSlot) {
		// For each case 0 to 5, every shifted term is 0 because numSlot is below 8, so
		// registerStart becomes base; the new value is also stored in the field.
		switch (numSlot) {
		case 0:
			registerStart = base + ((numSlot & 0xff00) >> 8 & 0x16);
			break;
		case 1:
			// registerStart is left unchanged for numSlot outside 0 to 5.
			registerStart = base + ((numSlot & 0xff00) >> 8 & 0x16) + (numSlot
					>> 7 & 6);
			break;
		case 2:
			registerStart = base + ((numSlot & 0xff00) >> 8 & 0x16) + (numSlot
					>> 7 & 6) + (numSlot >> 6 & 12);
			break;
		case 3:
			registerStart = base + ((numSlot & 0xff00) >> 8 & 0x16) + (numSlot
					>> 7 & 6) + (numSlot >> 6 & 12) + (numSlot >> 5 & 4);
			break;
		case 4:
			registerStart = base + ((numSlot & 0xff00) >> 8 & 0x16) + (numSlot
					>> 7 & 6) + (numSlot >> 6 & 12) + (numSlot >> 5 & 4) + (numSlot
					>> 4 & 7);
			break;
		case 5:
			registerStart = base + ((numSlot & 0xff00) >> 8 & 0x16) + (numSlot
					>> 7 & 6) + (numSlot >> 6 & 12) + (numSlot >> 5 & 4) + (numSlot
					>> 4 & 7) + (numSlot >> 3 & 3);
			break;
		}
		return registerStart;
	}

	/**
	 * Requests the given CGI script from the applet's host and returns the
	 * '&'-separated tokens of the answer, without the first one.
	 */
	public Vector readFromHost(String extraParam) {
		// Provide the Url to connect
		String s = null;
		URL url;
		InputStream is = null;
		StringTokenizer lineanalyser;
		String token;
		Vector returnVector = new Vector();

		try {
			s = HTTP + aApplet.getDocumentBase().getHost()
					+ CGI + extraParam;
			url = new URL(s);
			System.out.println("SENT=" + s);
		} catch (Exception e) {
			System.out.println("s=" + s);
			return returnVector;
		}

		try {
			is = url.openStream(); // throws an IOException

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			while (((line = br.readLine()) != null)) {
				System.out.println("received=" + line);
				if (line.indexOf(AMPERSAND) > 0) {
					System.out.println("RECEIVED=" + line);

					int pos = line.indexOf("</");
					if (pos > 0)
						lineanalyser = new StringTokenizer(line.substring(0,
								pos) + AMPERSAND, AMPERSAND);
					else
						lineanalyser = new StringTokenizer(line + AMPERSAND,
								AMPERSAND);

					while (lineanalyser.hasMoreElements()) {
						token = (String) lineanalyser.nextElement();
						System.out.println("VECTOR=" + token);
						returnVector.addElement(token);

					}
				}
			}

			// Tokens from all matching lines are collected, and only the first token overall is
			// dropped. With no tokens, remove throws, which is caught and leaves the vector empty.
			returnVector.remove(0);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ioe) {
			}
		}
		return returnVector;
	}

}
