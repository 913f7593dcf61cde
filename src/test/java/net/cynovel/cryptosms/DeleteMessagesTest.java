package net.cynovel.cryptosms;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AutoSettingsForm;
import unnamed.ConfirmForm;
import unnamed.Record;
import unnamed.RecordListScreen;
import unnamed.SelectionList;

/** Delete messages one at a time, keep only the newest N, auto-delete old ones on save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeleteMessagesTest extends MidletDriver {

	/**
	 * Also names this phone's inbox directory for deliverSms.
	 */
	private static final String NUMBER = "+420111000010";

	@BeforeClass
	public static void start() throws Exception {
		startEmulator(NUMBER);
		firstRun("rootpass1");
		waitFor(SelectionList.class);
	}

	/** Main menu, Messages, New message, Save: a draft without recipient (alert 96). */
	private static void saveDraft(String body) throws Exception {
		select(1);
		waitFor(RecordListScreen.class);
		press(text(33));
		((TextBox) waitFor(TextBox.class)).setString(body);
		press(text(21));
		waitForAlert(text(96));
		waitFor(SelectionList.class);
		// Keeps successive saves at least 5 ms apart, so no two drafts share a clock reading.
		Thread.sleep(5);
	}

	/**
	 * A snapshot, so later comparisons are against the messages as they were, not the live group.
	 */
	private static Vector messages() {
		Vector copy = new Vector();
		for (int i = 0; i < Record.getMasterGroup().size(); i++)
			copy.addElement(Record.getMasterGroup().elementAt(i));
		return copy;
	}

	@Test
	public void a_deleteOneMessageAfterConfirmation() throws Exception {
		saveDraft("first");
		saveDraft("second");
		Vector before = messages();
		assertEquals(2, before.size());

		select(1);
		List list = (List) waitFor(RecordListScreen.class);
		// The master group's row plus the two drafts.
		assertEquals(3, list.size());
		list.setSelectedIndex(2, true);
		press(text(23));
		waitFor(ConfirmForm.class);
		press(text(39));
		waitForAlert(text(95));
		waitFor(RecordListScreen.class);
		assertEquals(1, Record.getMasterGroup().size());
		// The deleted row was the second message; the first kept its place and identity.
		assertSame(before.elementAt(0), Record.getMasterGroup().elementAt(0));
		press(text(27));
		waitFor(SelectionList.class);
	}

	@Test
	public void b_keepOnlyTheNewestMessages() throws Exception {
		for (int i = 0; i < 4; i++)
			saveDraft("draft " + i);
		Vector before = messages();
		// One message left from the previous test, plus four.
		assertEquals(5, before.size());

		select(1);
		waitFor(RecordListScreen.class);
		press(text(377));
		waitFor(ConfirmForm.class);
		press(text(20));
		waitFor(RecordListScreen.class);
		// Declined, so nothing is removed.
		assertEquals(before, messages());

		press(text(377));
		Form form = (Form) waitFor(ConfirmForm.class);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		press(text(39));
		waitFor(RecordListScreen.class);
		assertEquals(before.subList(0, 3), messages());
		press(text(27));
		waitFor(SelectionList.class);
	}

	/** Settings, Auto-delete: keep all (choice 0), or delete older than gauge step 0..4. */
	private static void autoDelete(int choice, int step) throws Exception {
		// Row 2 of the main menu is Settings, and its row 1 is Auto-delete; form item 0 is the
		// choice and item 2 is the gauge.
		select(2);
		waitForTitle(text(122));
		select(1);
		Form form = (Form) waitFor(AutoSettingsForm.class);
		((ChoiceGroup) form.get(0)).setSelectedIndex(choice, true);
		((Gauge) form.get(2)).setValue(step);
		press(text(19));
		waitForTitle(text(122));
		press(text(27));
		waitForTitle(text(219));
	}

	/** An SMS sent long ago from an unknown number reaches the phone now, through the stand-in network. */
	private static void deliverSms(String from, long sent) throws Exception {
		// The inbox is sms.dir, then this phone's number, then the Default-Port from the manifest.
		File inbox = new File(new File(System.getProperty("sms.dir"), NUMBER), midlet.getAppProperty("Default-Port"));
		File tmp = new File(inbox, ".new.tmp");
		// Record layout: the sender, an int -1, the send time, the body length, then the body.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
		out.writeUTF(from);
		out.writeInt(-1);
		out.writeLong(sent);
		out.writeInt(3);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		// Written under a temporary name and then renamed, so the inbox never holds a partly
		// written .sms file; the final name starts with the send time.
		assertTrue(tmp.renameTo(new File(inbox, sent + "-0.sms")));
	}

	@Test
	public void c_autoDeleteRemovesOldMessagesOnSave() throws Exception {
		// Keeps all first, so the old SMS is stored rather than dropped.
		autoDelete(0, 2);
		long tenDaysAgo = System.currentTimeMillis() - 10 * CryptoSMS.day;
		deliverSms("+420999000001", tenDaysAgo);
		waitForAlert(text(200));
		Vector before = messages();
		// Three drafts plus the SMS, which comes last as the oldest.
		assertEquals(4, before.size());
		Record old = (Record) before.lastElement();
		assertEquals(tenDaysAgo, old.timestamp);

		// Step 2 must cover ten days but not the drafts saved moments ago; the deletion happens on
		// the save at exit.
		autoDelete(1, 2);
		exitYes();
		before.removeElement(old);
		// The SMS is already gone in memory before the restart.
		assertEquals(before, messages());

		restart();
		login("rootpass1");
		waitFor(SelectionList.class);
		assertEquals(3, Record.getMasterGroup().size());
		// Every message left is newer than the deleted SMS.
		assertTrue(((Record) Record.getMasterGroup().lastElement()).timestamp > old.timestamp);
	}
}
