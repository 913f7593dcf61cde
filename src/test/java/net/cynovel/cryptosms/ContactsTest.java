package net.cynovel.cryptosms;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.BuddyEditForm;
import unnamed.ComposeForm;
import unnamed.ConfirmForm;
import unnamed.MessageBox;
import unnamed.MessageDetailForm;
import unnamed.RecipientForm;
import unnamed.RecordListScreen;
import unnamed.SelectionList;
import unnamed.YesNoForm;

/** Add contacts, edit one and change its password, delete, call, send as a card. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest extends MidletDriver {

	/**
	 * Used both as this emulator's own number and as the number of the contact "Me", so a card
	 * sent to that contact arrives back here.
	 */
	private static final String OWN_NUMBER = "+420111000004";

	@BeforeClass
	public static void start() throws Exception {
		startEmulator(OWN_NUMBER);
		firstRun("secret12");
		waitFor(SelectionList.class);
		select(0);
		waitFor(RecordListScreen.class);
	}

	@Test
	public void a_addTwoContacts() throws Exception {
		// Alice gets notes and an email; both are checked again on the received card and after the
		// restart.
		add(new String[] { "Alice", "+420777000001", "alice@example.org", "alice1", "alice1" }, "met at work");
		// A number in 00 form and an empty email are both accepted.
		add(new String[] { "Bob", "00420777000002", "", "bob123", "bob123" }, null);
		assertEquals("All|Alice|Bob", rows());
		// The password is stored under the contact's name as the SHA-256 of its ISO-8859-1 bytes.
		assertArrayEquals(sha("bob123"), (byte[]) CryptoSMS.passwords.get("Bob"));
	}

	@Test
	public void b_contactFormRefusesBadEntries() throws Exception {
		press(text(31));
		waitFor(BuddyEditForm.class);
		// Each refusal leaves the form open with what was typed, and the next call types over the
		// same fields.
		refused(new String[] { "", "+420777000003", "", "carol1", "carol1" }, text(55));
		refused(new String[] { "Carol", "", "", "carol1", "carol1" }, text(56));
		refused(new String[] { "Carol", "7770001112223334", "", "carol1", "carol1" }, text(57));
		// Nine digits are refused with the same alert as sixteen.
		refused(new String[] { "Carol", "777000003", "", "carol1", "carol1" }, text(57));
		// The refused nine-digit number is left in the field with +420 in front.
		assertEquals("+420777000003", ((TextField) item(text(151))).getString());
		// A number already held by Alice is refused, and the alert ends with her name.
		refused(new String[] { "Carol", "+420777000001", "", "carol1", "carol1" }, text(76) + "Alice");
		refused(new String[] { "Alice", "+420777000003", "", "carol1", "carol1" }, text(54));
		// A five-character password is refused, and the alert ends with 6.
		refused(new String[] { "Carol", "+420777000003", "", "carol", "carol" }, text(15) + "6");
		refused(new String[] { "Carol", "+420777000003", "", "carol1", "carol2" }, text(16));
		// Leaving the form adds no contact, so the rows are as before.
		press(text(27));
		waitFor(RecordListScreen.class);
		assertEquals("All|Alice|Bob", rows());

		// the edit form refuses the name or the number of another contact
		pressOn("Bob", text(25));
		waitFor(BuddyEditForm.class);
		// Only the name field is typed; the other fields keep Bob's values.
		refused(new String[] { "Alice" }, text(54));
		refused(new String[] { "Bob", "+420777000001" }, text(76) + "Alice");
		press(text(27));
		waitFor(RecordListScreen.class);
	}

	@Test
	public void c_editContactAndChangeItsPassword() throws Exception {
		pressOn("Alice", text(25));
		waitFor(BuddyEditForm.class);
		// renamed before the password change, which stays with the contact
		type(new String[] { "Alicia", "+420777000011" });
		press(text(22));
		assertEquals(text(11) + " Alice", waitFor(ComposeForm.class).getTitle());
		type(new String[] { "alice22", "alice22" });
		// The first press returns to the contact form, and the second saves it.
		press(text(19));
		waitFor(BuddyEditForm.class);
		press(text(19));
		waitFor(RecordListScreen.class);
		assertEquals("All|Alicia|Bob", rows());
		// The password moved with the rename, and none is left under the old name.
		assertNull(CryptoSMS.passwords.get("Alice"));
		assertArrayEquals(sha("alice22"), (byte[]) CryptoSMS.passwords.get("Alicia"));
	}

	@Test
	public void d_deleteContactAfterConfirmation() throws Exception {
		pressOn("Bob", text(23));
		Form confirm = (Form) waitFor(ConfirmForm.class);
		assertEquals(text(1) + "Bob" + text(8) + text(9), ((StringItem) confirm.get(1)).getText());
		// Declined, so the contact stays.
		press(text(20));
		waitFor(RecordListScreen.class);
		assertEquals("All|Alicia|Bob", rows());

		pressOn("Bob", text(23));
		waitFor(ConfirmForm.class);
		press(text(39));
		waitForAlert(text(95));
		waitFor(RecordListScreen.class);
		assertEquals("All|Alicia", rows());
		assertNull(CryptoSMS.passwords.get("Bob"));
	}

	@Test
	public void e_callContactAsksThePhoneToDial() throws Exception {
		// Collects the texts that MicroEmulator shows through its message listener, and the dial
		// request is expected among them.
		final Vector requests = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.addElement(text);
			}
		});
		pressOn("Alicia", text(43));
		// Waits at most 100 × 20 ms = 2 s for the first message.
		for (int i = 0; i < 100 && requests.isEmpty(); i++)
			Thread.sleep(20);
		// Exactly one request, carrying the number as edited in the previous test.
		assertTrue(requests.toString(), requests.size() == 1 && ((String) requests.elementAt(0)).endsWith(" tel:+420777000011"));
		assertTrue(current() instanceof RecordListScreen);
		// a select on the group's row after the call folds the group
		select(0);
		assertEquals("All", rows());
		// Opens the group again, so the next test finds its contacts as rows.
		select(0);
	}

	/** The card goes to a contact with this instance's own number, so it comes back. */
	@Test
	public void f_sendContactAsCard() throws Exception {
		add(new String[] { "Me", OWN_NUMBER, "", "mepass", "mepass" }, null);
		// The group row is not a contact, so alert 75 comes instead of a card.
		pressOn("All", text(37));
		waitForAlert(text(75));
		pressOn("Alicia", text(37));
		assertEquals(text(250) + " (Alicia)", ((TextBox) waitFor(MessageBox.class)).getString());
		press(text(169));
		waitFor(RecipientForm.class);
		// Leads to the contacts list to choose the recipient.
		press(text(383));
		waitFor(RecordListScreen.class);
		select(row("Me"));
		waitFor(MessageBox.class);
		press(text(11));
		waitFor(YesNoForm.class);
		// The card comes back at once: as in SmsMessagesTest, alert 94 goes before 93 comes.
		synchronized (midlet) {
			pressHoldingSms(text(39));
			waitForAlert(text(94));
		}
		// Alert 200 comes with the card that arrived.
		waitForAlert(text(200));

		waitFor(SelectionList.class);
		// Row 1 of the main menu opens the messages.
		select(1);
		waitFor(RecordListScreen.class);
		assertEquals(3, rows().split("\\|").length);
		// Row 2 opens the card that came back.
		select(2);
		waitFor(MessageDetailForm.class);
		// The card carries more than the name: the edited number, the email and the notes.
		assertEquals(text(250), ((StringItem) ((Form) current()).get(1)).getText());
		assertEquals("Alicia", ((StringItem) item(text(150))).getText());
		assertEquals("+420777000011", ((StringItem) item(text(151))).getText());
		assertEquals("alice@example.org", ((StringItem) item(text(152))).getText());
		assertEquals("met at work", ((StringItem) item(text(154))).getText());
	}

	@Test
	public void g_contactsAreKeptAfterRestart() throws Exception {
		// Back twice to the main menu, where exitYes picks its row.
		press(text(27));
		waitFor(RecordListScreen.class);
		press(text(27));
		waitFor(SelectionList.class);
		exitYes();
		restart();
		login("secret12");
		waitFor(SelectionList.class);
		select(0);
		waitFor(RecordListScreen.class);
		assertEquals("All|Alicia|Me", rows());
		// The password hash survives the restart under the new name.
		assertArrayEquals(sha("alice22"), (byte[]) CryptoSMS.passwords.get("Alicia"));
		pressOn("Alicia", text(25));
		waitFor(BuddyEditForm.class);
		assertEquals("+420777000011", ((TextField) item(text(151))).getString());
		assertEquals("alice@example.org", ((TextField) item(text(152))).getString());
		// The notes show as a StringItem here, not a TextField, which is why add() fills them in
		// their own text box.
		assertEquals("met at work", ((StringItem) item(text(154))).getText());
	}

	/** Adds a contact through the form, typing its notes in their own box. */
	private static void add(String[] fields, String notes) throws Exception {
		press(text(31));
		waitFor(BuddyEditForm.class);
		type(fields);
		if (notes != null) {
			// Notes are not a TextField, so type() skips them; activating the item opens a text
			// box for them.
			activate(item(text(154)));
			((TextBox) waitFor(TextBox.class)).setString(notes);
			press(text(19));
			waitFor(BuddyEditForm.class);
		}
		// Saves the contact; the earlier press only closed the notes box.
		press(text(19));
		waitFor(RecordListScreen.class);
	}

	/**
	 * Types the values, saves, expects this alert, and checks that the form is shown again.
	 */
	private static void refused(String[] fields, String alert) throws Exception {
		type(fields);
		press(text(19));
		waitForAlert(alert);
		waitFor(BuddyEditForm.class);
	}

	/** Dismisses alerts, in whatever order they come, until each of these has been seen. */
	private static byte[] sha(String password) throws Exception {
		// Gives 32 bytes, compared with what the application keeps in CryptoSMS.passwords.
		return MessageDigest.getInstance("SHA-256").digest(password.getBytes("ISO-8859-1"));
	}
}
