package net.cynovel.cryptosms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BuddyEditForm;
import unnamed.ConfirmForm;
import unnamed.MessageBox;
import unnamed.MessageDetailForm;
import unnamed.PasswordForm;
import unnamed.RecipientForm;
import unnamed.Record;
import unnamed.RecordListScreen;
import unnamed.SelectionList;
import unnamed.YesNoForm;

/**
 * Send an enciphered SMS, receive it (logged in, or before login through CPMSI) and
 * read it. The MIDlet's contact "Self" has the MIDlet's own number, so what it sends to Self
 * comes back to it through SmsTransport and the stand-in network.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsMessagesTest extends MidletDriver {
	static final String OWN = "+420111000101";
	static final String OTHER = "+420111000102";

	@BeforeClass
	public static void start() throws Exception {
		startEmulator(OWN);
		firstRun("rootpass1");
		waitFor(SelectionList.class);
		select(0);
		addContact("Self", OWN, "selfpass1");
		addContact("Other", OTHER, "otherpass1");
		press(text(27));
		waitFor(SelectionList.class);
	}

	/**
	 * The fields in order: name, number, an empty third one, the password and its repeat.
	 */
	private static void addContact(String name, String number, String password) throws Exception {
		waitFor(RecordListScreen.class);
		press(text(31));
		waitFor(BuddyEditForm.class);
		type(new String[] { name, number, "", password, password });
		press(text(19));
		waitFor(RecordListScreen.class);
	}

	/** From the main menu: picks the contact in the contacts list and confirms the text. */
	private static void compose(String contact, String message) throws Exception {
		select(0);
		waitFor(RecordListScreen.class);
		select(row(contact));
		((TextBox) waitFor(MessageBox.class)).setString(message);
	}

	private static void confirmSend() throws Exception {
		press(text(11));
		waitFor(YesNoForm.class);
		pressHoldingSms(text(39));
	}

	/** The list row of the first message of this type in the master group (row 0). */
	private static int rowOf(int type) {
		// Rows count from 1, since list row 0 is the master group. Gives -1 when no message has
		// the type.
		Vector all = (Vector) Record.getMasterGroup().handleOperation(2, null, -1);
		for (int i = 0; i < all.size(); i++)
			if (((Record) all.elementAt(i)).getType() == type)
				return i + 1;
		return -1;
	}

	private static String shownText() throws Exception {
		// The detail form holds the message text in its last item.
		Form f = (Form) waitFor(MessageDetailForm.class);
		return ((StringItem) f.get(f.size() - 1)).getText();
	}

	@Test
	public void step1_sentToContactArrivesAndOpensWithItsPassword() throws Exception {
		compose("Self", "Hello there");
		// The message comes back at once: the MIDlet's lock holds its filing until 94 is gone,
		// since in MicroEmulator an alert shown over another one returns to it for ever.
		synchronized (midlet) {
			confirmSend();
			waitForAlert(text(94));
		}
		waitForAlert(text(200));

		waitFor(SelectionList.class);
		select(1);
		List list = (List) waitFor(RecordListScreen.class);
		int row = rowOf(8);
		assertTrue(row > 0);
		assertTrue(list.getString(row).startsWith("Self - "));
		select(row);
		assertEquals("Hello there", shownText());
		press(text(27));
		list = (List) waitFor(RecordListScreen.class);
		// Coming back from a message keeps that message selected in the list.
		assertEquals(row, list.getSelectedIndex());
		press(text(27));
		waitFor(SelectionList.class);
	}

	@Test
	public void step2_draftTypedNumberAndRefusedNumber() throws Exception {
		compose("Self", "Draft text");
		press(text(21));
		waitForAlert(text(96));
		assertTrue(rowOf(10) > 0);

		// The first number is accepted and sent, and the bare "+" is refused. alerts pairs each
		// number with its alert.
		String[] numbers = { "+420111000199", "+" };
		int[] alerts = { 94, 59 };
		for (int i = 0; i < numbers.length; i++) {
			waitFor(SelectionList.class);
			select(1);
			waitFor(RecordListScreen.class);
			press(text(33));
			((TextBox) waitFor(MessageBox.class)).setString("To a number");
			press(text(169));
			Form form = (Form) waitFor(RecipientForm.class);
			((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
			// too long for the field with a prefix: refused, the field keeps it
			type(new String[] { "777000111222333" });
			press(text(383));
			waitForAlert(text(57));
			type(new String[] { numbers[i] });
			press(text(383));
			waitFor(MessageBox.class);
			confirmSend();
			waitFor(PasswordForm.class);
			type(new String[] { "typedpass1" });
			pressHoldingSms(text(19));
			waitForAlert(text(alerts[i]));
		}
		waitFor(RecordListScreen.class);
		press(text(27));
	}

	@Test
	public void step3_messagesBeforeLoginAreFiledAfterLoginAndNeedTheRightPassword() throws Exception {
		waitFor(SelectionList.class);
		compose("Other", "Early one");
		confirmSend();
		waitForAlert(text(94));
		waitFor(SelectionList.class);
		compose("Other", "Early two");
		confirmSend();
		waitForAlert(text(94));
		waitFor(SelectionList.class);
		exitYes();

		// The same phone comes back with Other's number: the two messages wait for it.
		System.setProperty("sms.number", OTHER);
		restart();
		waitFor(PasswordForm.class);
		// Allows up to 10 seconds, polling every 50 ms, for both messages to reach CPMSI before
		// login.
		long end = System.currentTimeMillis() + 10000;
		while (waitingInCpmsi() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(2, waitingInCpmsi());
		type(new String[] { "rootpass1" });
		press(text(19));
		waitForAlert(text(201) + 2 + text(202));

		// Sent by Self's number but enciphered with Other's password.
		waitFor(SelectionList.class);
		select(1);
		waitFor(RecordListScreen.class);
		int row = rowOf(8);
		select(row);
		waitFor(PasswordForm.class);
		type(new String[] { "selfpass1" });
		press(text(19));
		waitForAlert(text(50));
		waitFor(PasswordForm.class);
		type(new String[] { "otherpass1" });
		press(text(19));
		assertTrue(shownText().startsWith("Early "));
		// row - 1, since the list's row 0 is the master group.
		Record opened = (Record) ((Vector) Record.getMasterGroup().handleOperation(2, null, -1)).elementAt(row - 1);
		press(text(23));
		waitFor(ConfirmForm.class);
		press(text(39));
		waitForAlert(text(95));
		assertFalse(Record.getMasterGroup().contains(opened));
	}

	/**
	 * Counts the records stored back to back in the first record of CPMSI. The store is created if
	 * missing, and no record or an empty one gives 0.
	 */
	private static int waitingInCpmsi() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("CPMSI", true);
		byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()) : null;
		rs.closeRecordStore();
		int n = 0;
		for (ByteArrayInputStream in = new ByteArrayInputStream(data != null ? data : new byte[0]); in.available() > 0; n++)
			new Record().read(in);
		return n;
	}
}
