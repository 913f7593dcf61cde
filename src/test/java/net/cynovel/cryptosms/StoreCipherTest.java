package net.cynovel.cryptosms;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.SelectionList;

/** Jobs 1 to 3: splash, first run and login, through the enciphered main store CPMST. */
public class StoreCipherTest extends MidletDriver {

	@BeforeClass
	public static void start() throws Exception {
		startEmulator("+420111000001");
	}

	@Test
	public void firstRunSetsRootPasswordAndLoginOpensStore() throws Exception {
		Form setup = (Form) current();
		assertEquals(text(11), setup.getTitle());

		type(new String[] { "secret12", "secret13" });
		press(text(19));
		waitForAlert(text(16));
		type(new String[] { "short", "short" });
		press(text(19));
		waitForAlert(text(15) + "8");

		firstRun("secret12");
		waitFor(SelectionList.class);
		exitYes();
		byte[] store = RecordStore.openRecordStore("CPMST", false).getRecord(1);
		assertFalse(new String(store, "ISO-8859-1").indexOf("ROOT") >= 0);

		restart();
		login("secret13");
		waitForAlert(text(50));
		login("secret12");
		waitFor(SelectionList.class);
	}
}
