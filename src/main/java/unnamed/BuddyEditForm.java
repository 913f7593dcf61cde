/*
 * Shows a contact's name, phone, email, notes and groups for editing, and on OK checks the input
 * and stores it through the Account entry. The mode value picks the behaviour: 6 adds the password
 * gate's items and reloads the entry only when the gate accepts the password, 40 saves the entry
 * and offers a forward command, and other modes store nothing. Notes are edited in a separate
 * TextBox opened from the notes item, and the text is written back to the entry as soon as that
 * box is confirmed. After a save, app.saveAllData and app.back run with runtimeForm set to this
 * form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.cynovel.cryptosms.CryptoSMS;

final public class BuddyEditForm extends BaseForm implements
		CommandListener, ItemCommandListener {
	private StringItem notesItem;
	private TextField nameField, phoneField, emailField;
	private Account entry;
	/**
	 * Compared against 6 and 40 in the constructor and in the OK handler; other values get neither
	 * the gate nor the forward command.
	 */
	private int mode;

	private ChoiceGroup groupChoice;
	private TextBox notesBox;
	/**
	 * Only appended to the form and used on OK when mode is 6; its target is set to the typed name
	 * just before submit.
	 */
	private PasswordForm2 gate;
	private ComposeForm passwordForm;
	private String groupName, notes;
	/**
	 * Static, so each new form overwrites it; the notes item and the notes TextBox both take their
	 * title from it.
	 */
	private static String notesTitle;

	/**
	 * The maxNameLength, maxPhoneLength, maxEmailLength and groupNames arguments are not read; the
	 * field limits are fixed at 30, 16 and 40.
	 */
	public BuddyEditForm(CryptoSMS app, ImageItem logoImage, int maxNameLength,
			int maxPhoneLength, int maxEmailLength, PasswordForm2 gate,
			Account entry, Vector groupNames, int mode) {
		super(app, UiResources.getString(40), logoImage);

		this.entry = entry;
		this.mode = mode;

		String fieldName = this.entry.getName();
		String fieldPhone = this.entry.getPhone();
		String fieldEmail = this.entry.getEmail();

		notesTitle = UiResources.getString(154);

		this.nameField = new TextField(UiResources.getString(150), fieldName,
				30, TextField.ANY);
		this.phoneField = new TextField(UiResources.getString(151), fieldPhone,
				16, TextField.PHONENUMBER);
		this.emailField = new TextField(UiResources.getString(152), fieldEmail, 40,
				TextField.EMAILADDR);
		this.gate = gate;

		// groupName is assigned inside the call and kept so refreshGroupChoice can rebuild the
		// choice with the same label.
		this.groupChoice = entry.buildChoiceGroup(
				groupName = UiResources.getString(153),
				Account.getGroups());

		// The notes text comes from the entry's key, and edits in the notes box are written back
		// through setNotes.
		this.notes = entry.getNotes();
		if (this.notes == null) {
			this.notes = "";
		}

		this.append(nameField);
		this.append(phoneField);
		this.append(emailField);
		// The gate's items go between the email field and the notes item, so the group choice is
		// still appended last.
		if (mode == 6) {
			gate.addTo(this);
		}
		notesItem = new StringItem(notesTitle, this.notes);
		// Activating the notes item fires sendCommand at the ItemCommandListener below, which
		// opens the notes editor.
		notesItem.setDefaultCommand(UiResources.sendCommand);
		notesItem.setItemCommandListener(this);

		this.append(notesItem);
		// The group choice must stay the last item, because refreshGroupChoice removes index
		// size() - 1 to replace it.
		this.append(groupChoice);

		addCommand(UiResources.okCommand);
		addCommand(UiResources.newGroupCommand);
		addCommand(UiResources.backCommand);

		if (mode == 40) {
			addCommand(UiResources.forwardCommand);
		}

		super.setCommandListener(this);
	}

	/**
	 * Swaps the old group choice for one built from the current Account.getGroups(), so groups
	 * added meanwhile appear; any earlier selection is rebuilt by buildChoiceGroup, not copied
	 * from the old item.
	 */
	public void refreshGroupChoice() {
		delete(size() - 1);
		groupChoice = entry.buildChoiceGroup(groupName, Account.getGroups());
		append(groupChoice);
	}

	/**
	 * Checks if the International Phone String has proper format.
	 * 
	 * @param phone
	 *            international phone number string
	 * @return true if properly formatted, otherwise false
	 */
	public static boolean isInternationalNumber(String phone) {
		// The number is trimmed before the test, so " +44123" passes. "+" and "0" fail the length
		// check, "0044123" passes the double-zero check, and "0123" returns false.
		if (phone == null)
			return false;
		phone = phone.trim();
		if (phone.length() < 2)
			return false;
		if (phone.charAt(0) == '+')
			return true;
		// number starts with "00"
		if (phone.charAt(0) == phone.charAt(1) && phone.charAt(0) == '0')
			return true;

		return false;
	}

	public void commandAction(Command c, Displayable d) {
		if (d == this) {
			if (c == UiResources.okCommand) {
				// One flag per group entry, filled from the current selection and handed to reload
				// or save.
				boolean[] groupSelected = new boolean[groupChoice
						.size()];
				groupChoice.getSelectedFlags(groupSelected);

				String fieldName = nameField.getString();
				String fieldPhone = phoneField.getString();
				String fieldEmail = emailField.getString();

				// simple checks
				if (fieldName == null) {
					app.setAlert(55, 0);
					return;
				}
				fieldName = fieldName.trim();
				if (fieldName.equals("")) {
					app.setAlert(55, 0);
					return;
				}
				if (fieldPhone == null) {
					app.setAlert(56, 0);
					return;
				}
				fieldPhone = fieldPhone.trim();
				if (fieldPhone.equals("")) {
					app.setAlert(56, 0);
					return;
				}
				// international format checks
				if (isInternationalNumber(fieldPhone) == false) {
					// The field is rewritten with a prefix but the method returns, so the user
					// must check the number and press OK again before anything is stored.
					app.setAlert(57, 0);// improper format
					try {
						// If the prefixed text is refused by the phone field's constraints, the
						// fixed "+420" prefix is tried instead, when the result fits the field.
						phoneField.setString(app.getPrefix() + fieldPhone);
					} catch (IllegalArgumentException e) {
						// default country
						if (fieldPhone.length() + 4 <= phoneField.getMaxSize())
							phoneField.setString("+420" + fieldPhone);
					}
					return;
				}

				// if account with that phone exists
				Account isExists = entry.findAccount(fieldPhone);
				// A match on the phone blocks the save, and the existing contact's name is
				// appended to the alert text when both are available.
				if (isExists != null) {
					Alert ex = app.setAlert(76, 0);
					if (ex != null && isExists.getName() != null)
						ex.setString(ex.getString() + isExists.getName());
					return;
				}

				// In mode 6 a name already in Account.nameIndex is refused; otherwise the entry is
				// reloaded only if gate.submit() returns true, and a false result leaves the form
				// open with nothing saved.
				if (mode == 6) {
					if (Account.nameIndex.containsKey(fieldName)) {
						app.setAlert(54, 0);
						return;
					} else {
						gate.setTarget(fieldName);
						if (gate.submit()) {
							entry.reload(fieldName, fieldPhone, fieldEmail,
									groupSelected, notes, (byte) 4);
						} else
							return;
					}

				} else if (mode == 40) {
					if (entry.isNameRegistered(fieldName)) {
						app.setAlert(54, 0);
						return; // do not save
					} else {
						entry.save(fieldName, fieldPhone, fieldEmail,
								groupSelected, notes, (byte) 4);
					}
				}

				// Reached in every mode once the checks pass. The form is emptied and its commands
				// removed, then saveAllData and back run while runtimeForm points at this form,
				// and runtimeForm is set back to null after them.
				try {
					deleteAll();
					removeCommand(UiResources.okCommand);
					removeCommand(UiResources.backCommand);
					removeCommand(UiResources.newGroupCommand);
					removeCommand(UiResources.forwardCommand);
					CryptoSMS.runtimeForm = this;

					app.saveAllData();
					app.back();
					CryptoSMS.runtimeForm = null;
				} catch (Exception e) {
					System.err.println("BS.sEx " + e);
				}
			}

			// Reached after a successful OK as well, so backCommand is only matched when the user
			// pressed it.
			if (c == UiResources.backCommand) {
				app.back();
			} else if (c == UiResources.newGroupCommand) {
				app.newGroup(12, 10);
			} else if (c == UiResources.forwardCommand) {
				// Opens the change-password form for the entry's current name and gives it the
				// shared back command, assigned into its backCommand field as well.
				passwordForm = app.getChangeBuddyPassword(entry.getName(), this);
				passwordForm
						.addCommand(passwordForm.backCommand = UiResources.backCommand);
				CryptoSMS.disp.setCurrent(passwordForm);
			}
		}
		// Events from the notes editor: OK copies the text into notes, into the entry and into the
		// notes item before returning to this form, while back returns without keeping the edit.
		if (d == notesBox) {
			if (c == UiResources.okCommand) {
				notes = notesBox.getString();
				entry.setNotes(notes);
				notesItem.setText(notes);
				CryptoSMS.disp.setCurrent(this);
				return;
			}
			if (c == UiResources.backCommand) {
				CryptoSMS.disp.setCurrent(this);
				return;
			}
		}
	}

	// opens the notes editor
	public void commandAction(Command c, Item item) {
		if (item == notesItem && c == UiResources.sendCommand) {
			// A new box is built on each open, prefilled with the current notes and limited to 150
			// characters.
			notesBox = new TextBox(notesTitle, notes, 150, TextField.ANY);
			notesBox.setCommandListener(this);
			notesBox.addCommand(UiResources.okCommand);
			notesBox.addCommand(UiResources.backCommand);
			CryptoSMS.disp.setCurrent(notesBox);
		}
	}
}
