package net.cynovel.cryptosms;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.UiResources;

/**
 * Starts CryptoSMS in MicroEmulator in this JVM and presses what a user presses.
 */
public abstract class MidletDriver {

	/**
	 * Replaced by restart(), so it must be read after each restart.
	 */
	protected static CryptoSMS midlet;

	/** Starts MicroEmulator with the MIDlet; each test class runs in a JVM of its own. */
	protected static void startEmulator(String number) throws Exception {
		// Gives a fresh, unique path: the temp file only reserves the name and is then deleted.
		File dir = File.createTempFile("sms", "");
		dir.delete();
		// Set before the MIDlet starts.
		System.setProperty("sms.dir", dir.getPath());
		System.setProperty("sms.number", number);
		// With the system class loader the MIDlet's classes are this test's own, so the cast below
		// works and tests can read statics such as CryptoSMS.passwords.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
				"../src/main/resources/META-INF/MANIFEST.MF", CryptoSMS.class.getName() });
		midlet = (CryptoSMS) MIDletBridge.getCurrentMIDlet();
		waitFor(unnamed.SplashCanvas.class);
		pastSplash();
	}

	/** Starts the ended MIDlet again on the same record stores, as the phone's menu does. */
	protected static void restart() throws Exception {
		// MicroEmulator's Common instance is reached by reflection to start the MIDlet again.
		Field f = org.microemu.app.Common.class.getDeclaredField("instance");
		f.setAccessible(true);
		Object common = f.get(null);
		common.getClass().getMethod("initMIDlet", new Class[] { boolean.class }).invoke(common, new Object[] { Boolean.TRUE });
		// Waits up to 10 s for a new instance; on timeout the old one stays and the following
		// waitFor fails.
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end)
			Thread.sleep(20);
		midlet = (CryptoSMS) MIDletBridge.getCurrentMIDlet();
		waitFor(unnamed.SplashCanvas.class);
		pastSplash();
	}

	private static void pastSplash() throws InterruptedException {
		// Polls with no time limit.
		while (command(UiResources.okCommand.getLabel()) == null)
			Thread.sleep(20);
		press(UiResources.okCommand.getLabel());
		waitFor(Form.class);
	}

	protected static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	protected static String text(int id) {
		return UiResources.getString(id);
	}

	/** Waits until a screen of this class is shown, past any alert. */
	protected static Displayable waitFor(Class type) throws InterruptedException {
		// 10 s limit, polled every 20 ms; fail() throws, so null is never returned.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (type.isInstance(d))
				return d;
			Thread.sleep(20);
		}
		fail("expected " + type.getName() + " but " + current() + " is shown");
		return null;
	}

	/** Waits for an alert whose text starts with this, and dismisses it. */
	protected static Alert waitForAlert(String expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		String seen = null;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (d instanceof Alert) {
				seen = ((Alert) d).getString();
				// A prefix match, since some alerts have a name or number appended; other alerts
				// are left showing while polling goes on.
				if (seen != null && seen.startsWith(expected)) {
					((CommandListener) call(d, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, d);
					// Allows a fresh 10 s for the alert to be replaced.
					end = System.currentTimeMillis() + 10000;
					while (current() == d && System.currentTimeMillis() < end)
						Thread.sleep(10);
					return (Alert) d;
				}
			}
			Thread.sleep(10);
		}
		fail("expected alert '" + expected + "', last alert seen: " + seen + ", shown: " + current());
		return null;
	}

	protected static Command command(String label) {
		Vector commands = (Vector) call(current(), "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			// The first command with the label wins.
			if (c.getLabel().equals(label))
				return c;
		}
		return null;
	}

	/** Presses the command with this label on the shown screen. */
	protected static void press(String label) {
		Displayable d = current();
		Command c = command(label);
		// fail() throws, so a null command never reaches the listener.
		if (c == null)
			fail("no command '" + label + "' on " + d);
		((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
	}

	/** Selects a row of the shown list. */
	protected static void select(int index) {
		List list = (List) current();
		// Selected before the listener runs, since the listener reads the selection.
		list.setSelectedIndex(index, true);
		((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
	}

	protected static int row(String label) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).indexOf(label) >= 0)
				return i;
		fail("no row '" + label + "' in " + list.getTitle());
		return -1;
	}

	/** Types into the fields of the shown form, in their order. */
	protected static void type(String[] values) {
		Form form = (Form) current();
		int v = 0;
		// Only TextFields take values, in form order; fields past the values keep their contents,
		// and values past the fields are ignored.
		for (int i = 0; i < form.size() && v < values.length; i++) {
			Item item = form.get(i);
			if (item instanceof TextField)
				((TextField) item).setString(values[v++]);
		}
	}

	private static Object call(Object target, String name) {
		try {
			// Looked up on Displayable, so only its own no-argument methods can be reached.
			Method m = Displayable.class.getDeclaredMethod(name, new Class[0]);
			m.setAccessible(true);
			return m.invoke(target, new Object[0]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The rows of the shown list, joined with '|'. */
	protected static String rows() {
		List list = (List) current();
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			rows.append(i == 0 ? "" : "|").append(list.getString(i));
		return rows.toString();
	}

	/** Highlights the first row of the shown list that holds this label, and presses a command. */
	protected static void pressOn(String row, String command) {
		((List) current()).setSelectedIndex(row(row), true);
		press(command);
	}

	/** The item of the shown form with this label. */
	protected static Item item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				return form.get(i);
		fail("no item '" + label + "' on " + form.getTitle());
		return null;
	}

	/** Selects an item of the shown form, which fires its default command. */
	protected static void activate(Item item) throws Exception {
		// MIDP gives no way to fire an item's default command, so Item's fields are read by
		// reflection.
		Field command = Item.class.getDeclaredField("defaultCommand");
		Field listener = Item.class.getDeclaredField("commandListener");
		command.setAccessible(true);
		listener.setAccessible(true);
		((ItemCommandListener) listener.get(item)).commandAction((Command) command.get(item), item);
	}
	/** Tells the shown form that the user changed this item, as typing or choosing does. */
	protected static void changed(Item item) throws Exception {
		// MIDP does not call the ItemStateListener for changes the application makes, so the
		// form's own notifier is invoked.
		Method m = Form.class.getDeclaredMethod("fireItemStateListener", new Class[] { Item.class });
		m.setAccessible(true);
		m.invoke(current(), new Object[] { item });
	}

	/** Waits until a screen with this title is shown, past any alert. */
	protected static Displayable waitForTitle(String title) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			// Alerts are skipped even if their title matches.
			if (!(d instanceof Alert) && title.equals(d.getTitle()))
				return d;
			Thread.sleep(20);
		}
		fail("expected '" + title + "' but " + current() + " is shown");
		return null;
	}

	/**
	 * Presses and holds the SMS worker until the next screen is shown, so that a message the press
	 * queues goes out after that, as on a phone, where sending takes seconds; the stand-in sends
	 * at once, and its alert (94 or 59) would race with that screen.
	 */
	protected static void pressHoldingSms(String label) throws Exception {
		Field f = CryptoSMS.class.getDeclaredField("connectionManager");
		f.setAccessible(true);
		// The lock is the static connectionManager, held until the screen changes or for at most
		// 10 s.
		synchronized (f.get(null)) {
			Displayable d = current();
			press(label);
			long end = System.currentTimeMillis() + 10000;
			while (current() == d && System.currentTimeMillis() < end)
				Thread.sleep(10);
		}
	}

	/** Sets the root password on the first-run screen. */
	protected static void firstRun(String password) {
		// The same password goes into the password field and its confirmation.
		type(new String[] { password, password });
		press(text(19));
	}

	/** Types the root password on the login screen. */
	protected static void login(String password) throws InterruptedException {
		waitFor(unnamed.PasswordForm.class);
		type(new String[] { password });
		press(text(19));
	}

	/** Main menu, Exit, Yes: saves all and ends the MIDlet. */
	protected static void exitYes() throws InterruptedException {
		// Row 4 of the main menu is Exit, and text(39) answers yes.
		select(4);
		waitFor(unnamed.ConfirmForm.class);
		press(text(39));
	}
}
