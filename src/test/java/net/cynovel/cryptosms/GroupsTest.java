package net.cynovel.cryptosms;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BuddyEditForm;
import unnamed.ConfirmForm;
import unnamed.RecordListScreen;
import unnamed.SelectionList;
import unnamed.TextInputForm;

/** Groups of contacts and of messages, and a contact's groups chosen in its form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupsTest extends MidletDriver {

	@BeforeClass
	public static void start() throws Exception {
		startEmulator("+420111000006");
		firstRun("secret12");
		waitFor(SelectionList.class);
		select(0);
		waitFor(RecordListScreen.class);
	}

	@Test
	public void a_createRenameAndDeleteContactGroups() throws Exception {
		newGroup("Friends");
		newGroup("Work");
		// There are no contacts yet, so only group rows follow All.
		assertEquals("All|Friends|Work", rows());
		pressOn("Work", text(25));
		waitFor(TextInputForm.class);
		type(new String[] { "Job" });
		press(text(19));
		waitFor(RecordListScreen.class);
		assertEquals("All|Friends|Job", rows());
		deleteGroup("Job");
		assertEquals("All|Friends", rows());
	}

	@Test
	public void b_chooseContactGroupsInItsForm() throws Exception {
		press(text(31));
		waitFor(BuddyEditForm.class);
		// A group can be made from inside the contact form, and the form offers it at once.
		press(text(24));
		waitFor(TextInputForm.class);
		type(new String[] { "Family" });
		press(text(19));
		waitFor(BuddyEditForm.class);
		ChoiceGroup groups = (ChoiceGroup) item(text(153));
		// The new group is choice 0, ahead of Friends.
		assertEquals("Family", groups.getString(0));
		// One flag per group, so Alice joins both.
		groups.setSelectedFlags(new boolean[] { true, true });
		// type() touches only TextFields, so the chosen groups stay.
		type(new String[] { "Alice", "+420777000001", "", "alice1", "alice1" });
		press(text(19));
		waitFor(RecordListScreen.class);

		press(text(31));
		waitFor(BuddyEditForm.class);
		((ChoiceGroup) item(text(153))).setSelectedIndex(1, true);
		type(new String[] { "Bob", "+420777000002", "", "bob123", "bob123" });
		press(text(19));
		waitFor(RecordListScreen.class);
		// Contacts are listed under All, and the groups follow, closed.
		assertEquals("All|Alice|Bob|Family|Friends", rows());
	}

	@Test
	public void c_openAndCloseGroups() throws Exception {
		select(row("Friends"));
		// Selecting a closed group lists its members beneath it.
		assertEquals("All|Alice|Bob|Family|Friends|Alice|Bob", rows());
		select(row("Family"));
		assertEquals("All|Alice|Bob|Family|Alice|Friends|Alice|Bob", rows());
		// Row 0 folds All, which hides its contacts.
		select(0);
		assertEquals("All|Family|Alice|Friends|Alice|Bob", rows());
		select(row("Friends"));
		// Leaves All folded and Family open for the next test.
		assertEquals("All|Family|Alice|Friends", rows());
	}

	/** The master group cannot be deleted, a used name is refused, a member can leave one group. */
	@Test
	public void d_groupRules() throws Exception {
		pressOn("All", text(23));
		// The master group is not deleted, and the rows stay the same.
		waitForAlert(text(72));
		assertEquals("All|Family|Alice|Friends", rows());

		press(text(24));
		waitFor(TextInputForm.class);
		type(new String[] { "Friends" });
		press(text(19));
		// A group name in use is refused with the same alert as a contact name in use.
		waitForAlert(text(54));
		press(text(27));
		waitFor(RecordListScreen.class);

		select(row("Friends"));
		((javax.microedition.lcdui.List) current()).setSelectedIndex(row("Friends") + 2, true);
		press(text(23));
		Form confirm = (Form) waitFor(ConfirmForm.class);
		// Deleting a member row only takes that member out of the group.
		assertEquals(text(1) + "Bob" + text(207) + "Friends" + text(8), ((StringItem) confirm.get(1)).getText());
		press(text(39));
		waitForAlert(text(95));
		waitFor(RecordListScreen.class);
		select(0);
		// Bob is still a contact, and Friends now holds only Alice.
		assertEquals("All|Alice|Bob|Family|Alice|Friends|Alice", rows());

		pressOn("Alice", text(25));
		waitFor(BuddyEditForm.class);
		((ChoiceGroup) item(text(153))).setSelectedIndex(0, false);
		press(text(19));
		waitFor(RecordListScreen.class);
		assertEquals("All|Alice|Bob|Family|Friends|Alice", rows());
	}

	/** Two empty groups are still two: the one named is deleted, and a used name is refused. */
	@Test
	public void e_messageGroups() throws Exception {
		// Main menu, then row 1, for the message groups.
		press(text(27));
		waitFor(SelectionList.class);
		select(1);
		waitFor(RecordListScreen.class);
		newGroup("Kept");
		newGroup("Old");
		assertEquals("All|Kept|Old", rows());
		pressOn("Kept", text(25));
		waitFor(TextInputForm.class);
		type(new String[] { "Old" });
		press(text(19));
		// The form stays open after the refusal, so the new name is typed into it.
		waitForAlert(text(54));
		type(new String[] { "Saved" });
		press(text(19));
		waitFor(RecordListScreen.class);
		// Both groups are empty, and only the one named goes.
		deleteGroup("Old");
		assertEquals("All|Saved", rows());
		pressOn("All", text(23));
		waitForAlert(text(72));
	}

	@Test
	public void f_groupsAreKeptAfterRestart() throws Exception {
		// The comparison includes which groups show their members.
		String messageGroups = rows();
		press(text(27));
		waitFor(SelectionList.class);
		select(0);
		waitFor(RecordListScreen.class);
		String contactGroups = rows();
		press(text(27));
		waitFor(SelectionList.class);
		exitYes();
		restart();
		login("secret12");
		waitFor(SelectionList.class);
		select(0);
		waitFor(RecordListScreen.class);
		assertEquals(contactGroups, rows());
		press(text(27));
		waitFor(SelectionList.class);
		select(1);
		waitFor(RecordListScreen.class);
		assertEquals(messageGroups, rows());
	}

	private static void newGroup(String name) throws Exception {
		press(text(24));
		waitFor(TextInputForm.class);
		type(new String[] { name });
		press(text(19));
		waitFor(RecordListScreen.class);
	}

	private static void deleteGroup(String name) throws Exception {
		pressOn(name, text(23));
		Form confirm = (Form) waitFor(ConfirmForm.class);
		assertEquals(text(206) + name + text(8) + text(208), ((StringItem) confirm.get(1)).getText());
		press(text(39));
		waitForAlert(text(95));
		waitFor(RecordListScreen.class);
	}
}
