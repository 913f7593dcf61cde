package net.cynovel.cryptosms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Contact;
import unnamed.SelectionList;

/** Splash, first run and login, through the enciphered main store CPMST. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreCipherTest extends MidletDriver {

	@BeforeClass
	public static void start() throws Exception {
		startEmulator("+420111000001");
	}

	@Test
	public void firstRunSetsRootPasswordAndLoginOpensStore() throws Exception {
		Form setup = (Form) current();
		assertEquals(text(11), setup.getTitle());

		// Two different passwords are refused.
		type(new String[] { "secret12", "secret13" });
		press(text(19));
		waitForAlert(text(16));
		// Five characters are refused, while the eight of secret12 pass.
		type(new String[] { "short", "short" });
		press(text(19));
		waitForAlert(text(15) + "8");

		firstRun("secret12");
		waitFor(SelectionList.class);
		exitYes();
		// The root name must not show as plain text in the enciphered store.
		byte[] store = RecordStore.openRecordStore("CPMST", false).getRecord(1);
		assertFalse(new String(store, "ISO-8859-1").indexOf("ROOT") >= 0);

		restart();
		login("secret13");
		waitForAlert(text(50));
		login("secret12");
		waitFor(SelectionList.class);
	}

	/** An old install keeps its passwords in CPMSP and has no CPMST: login moves them to CPMST. */
	@Test
	public void oldPasswordStoreIsMovedToTheMainStore() throws Exception {
		waitFor(SelectionList.class);
		exitYes();
		// Builds an old CPMSP record: count 1, the root entry and the SHA-256 of its password,
		// enciphered through the MIDlet's private method.
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		Contact.writeInt(table, 1);
		Contact.writeString(table, CryptoSMS.ROOT);
		Contact.writeBytes(table, MessageDigest.getInstance("SHA-256").digest("secret12".getBytes()));
		Method crypt = CryptoSMS.class.getDeclaredMethod("cryptWithPassword",
				new Class[] { int.class, int.class, byte[].class, int.class, String.class, String.class });
		crypt.setAccessible(true);
		byte[] old = (byte[]) crypt.invoke(midlet, new Object[] { new Integer(4), new Integer(0), table.toByteArray(),
				new Integer(1), null, "secret12" });
		RecordStore.openRecordStore("CPMST", false).closeRecordStore();
		RecordStore.deleteRecordStore("CPMST");
		RecordStore.openRecordStore("CPMSP", true).addRecord(old, 0, old.length);

		restart();
		login("secret12");
		waitFor(SelectionList.class);
		// The second restart checks that login still works after the move.
		restart();
		login("secret12");
		waitFor(SelectionList.class);
	}
}
