package net.cynovel.cryptosms;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AutoSettingsForm;
import unnamed.AutostartForm;
import unnamed.ConfirmForm;
import unnamed.InfoForm;
import unnamed.MemoryInfoForm;
import unnamed.PasswordForm;
import unnamed.PrefixForm;
import unnamed.TwoFieldForm;

/** Settings, help pages, and the exit question answered no. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends MidletDriver {

	/**
	 * Methods run in name order, and each of a_ to d_ ends on the main menu, where the next one
	 * begins. d_ relies on the prefix c_ stored, and e_ checks the settings c_ left.
	 */
	@BeforeClass
	public static void start() throws Exception {
		startEmulator("+420111000011");
		firstRun("rootpass1");
		waitForTitle(text(219));
	}

	/** Main menu, Settings, then the row of this setting. */
	private static Form setting(int row, Class form) throws Exception {
		// Call this only from the main menu. The row counts from 0 in the Settings list.
		select(2);
		waitForTitle(text(122));
		select(row);
		return (Form) waitFor(form);
	}

	/**
	 * Reads the first record the enumeration gives. openRecordStore with false throws if the store
	 * does not exist. ISO-8859-1 maps each byte to one char, so "\0\1\0" matches the bytes 0, 1,
	 * 0.
	 */
	private static String store(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, false);
		String s = new String(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()), "ISO-8859-1");
		rs.closeRecordStore();
		return s;
	}

	/**
	 * Joins the StringItem texts, each followed by '|', and skips other items: "A" and "B" give
	 * "A|B|".
	 */
	private static String texts(Form form) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof StringItem)
				b.append(((StringItem) form.get(i)).getText()).append('|');
		return b.toString();
	}

	private static void backToMainMenu() throws Exception {
		waitForTitle(text(122));
		press(text(27));
		waitForTitle(text(219));
	}

	@Test
	public void a_helpShowsFivePages() throws Exception {
		select(3);
		waitForTitle(text(123));
		for (int i = 0; i < 5; i++) {
			select(i);
			Form page = (Form) waitFor(InfoForm.class);
			assertEquals(text(140 + i), page.getTitle());
			assertEquals(text(180 + i), page.get(1).getLabel());
			press(text(27));
			waitForTitle(text(123));
		}
		press(text(27));
		waitForTitle(text(219));
	}

	@Test
	public void b_exitAnsweredNoReturnsToMainMenu() throws Exception {
		select(4);
		waitFor(ConfirmForm.class);
		press(text(20));
		List menu = (List) waitForTitle(text(219));
		assertEquals(5, menu.size());
		select(3);
		waitForTitle(text(123));
		press(text(27));
		waitForTitle(text(219));
	}

	@Test
	public void c_settingsAreShownAndStored() throws Exception {
		select(2);
		waitForTitle(text(122));
		select(4);
		waitForAlert(text(92) + " (" + midlet.key + ")");
		press(text(27));
		waitForTitle(text(219));

		String memory = texts(setting(2, MemoryInfoForm.class));
		assertTrue(memory, memory.startsWith(text(120) + "|" + text(388) + "0|" + text(121) + "|" + text(388) + "0|" + text(389)));
		press(text(27));
		backToMainMenu();

		Form autostart = setting(3, AutostartForm.class);
		((ChoiceGroup) autostart.get(2)).setSelectedIndex(0, false);
		press(text(19));
		backToMainMenu();
		assertEquals("\0\1\0", store("CPMSA"));

		Form prefix = setting(5, PrefixForm.class);
		TextField field = (TextField) prefix.get(2);
		assertEquals("+420", field.getString());
		field.setString("+421");
		// LCDUI tells no listener about a setString made by the application, so the edit is
		// reported here as if it were typed.
		changed(field);
		press(text(19));
		backToMainMenu();
		assertEquals("+421", store("CPMSPREF"));

		Form autoDelete = setting(1, AutoSettingsForm.class);
		((ChoiceGroup) autoDelete.get(0)).setSelectedIndex(0, true);
		press(text(19));
		backToMainMenu();
	}

	@Test
	public void d_prefixMustBeInternationalDigits() throws Exception {
		Form form = setting(5, PrefixForm.class);
		TextField field = (TextField) form.get(2);
		StringItem status = (StringItem) form.get(3);
		String[] prefixes = { "", "+", "421", "+4*2", "00421" };
		// Each status text sits at the same index as its prefix. Only "00421" gets the save
		// command.
		int[] texts = { 561, 563, 562, 564, 560 };
		for (int i = 0; i < prefixes.length; i++) {
			field.setString(prefixes[i]);
			changed(field);
			assertEquals(prefixes[i], text(texts[i]), status.getText());
			assertEquals(prefixes[i], i == 4, command(text(19)) != null);
		}
		// Back, so the stored prefix is still the one c_ saved.
		press(text(27));
		backToMainMenu();
		assertEquals("+421", store("CPMSPREF"));
	}

	@Test
	public void e_rootPasswordChangeNeedsTheOldOne() throws Exception {
		setting(0, TwoFieldForm.class);
		type(new String[] { "rootpass2", "newroot12", "newroot12" });
		press(text(19));
		// A wrong old password is refused, and the form comes back for another try.
		waitForAlert(text(50));
		waitFor(TwoFieldForm.class);
		type(new String[] { "rootpass1", "newroot12", "newroot12" });
		press(text(19));
		backToMainMenu();
		exitYes();

		restart();
		login("rootpass1");
		waitForAlert(text(50));
		waitFor(PasswordForm.class);
		type(new String[] { "newroot12" });
		press(text(19));
		waitForTitle(text(219));

		// the settings of c_ came back from CPMST, CPMSA and CPMSPREF
		assertEquals(0, ((ChoiceGroup) setting(1, AutoSettingsForm.class).get(0)).getSelectedIndex());
		press(text(27));
		backToMainMenu();
		// getSelectedFlags needs an array at least as long as the group, which has two choices.
		boolean[] signals = new boolean[2];
		((ChoiceGroup) setting(3, AutostartForm.class).get(2)).getSelectedFlags(signals);
		assertFalse(signals[0]);
		assertTrue(signals[1]);
		press(text(27));
		backToMainMenu();
		assertEquals("+421", ((TextField) setting(5, PrefixForm.class).get(2)).getString());
	}
}
