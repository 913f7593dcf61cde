package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Read screen (31): the message's label and its deciphered text, or the four fields of a
 * contact card (flag 0x08).
 */
public final class MessageDetailForm extends BaseForm implements CommandListener {
	/** Labels of the contact card fields, in the order packContactFields writes them. */
	private static final int[] cardLabels = {150, 151, 152, 154};

	/**
	 * args as openMessageEditor builds them: 1 the list type (Integer), 2 the Record, 6 its
	 * group, 7 its index in the group (Integer), 8 its row in the list (Integer).
	 */
	private Object[] args;
	private Record record;

	public MessageDetailForm(CryptoSMS app, int screen, String title, Object[] args) {
		super(app, title, null);
		this.args = args;
		// args[2] must be a Record, or the cast throws here.
		record = (Record) args[2];

		StringItem item = new StringItem("", record.getLabel());
		item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		append(item);

		byte[] text = record.getAttachment();
		// Bit 0x08 of flags2 marks a contact card; any other record is shown as text.
		if ((record.flags2 & 0x08) != 0) {
			item = new StringItem("", UiResources.getString(250));
			item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			append(item);
			// The card is four length-prefixed strings: name, phone, third field, notes.
			ByteArrayInputStream in = new ByteArrayInputStream(text != null ? text : new byte[0]);
			for (int i = 0; i < cardLabels.length; i++) {
				String value;
				try {
					// Once the data runs out the remaining fields are empty; a read error empties
					// only that field, and all four labels are still appended.
					value = in.available() > 0 ? Contact.readString(in) : "";
				} catch (IOException e) {
					value = "";
				}
				item = new StringItem(UiResources.getString(cardLabels[i]), value);
				item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
				append(item);
			}
		} else {
			append(new StringItem("", CryptoSMS.setText(text)));
		}

		addCommand(UiResources.backCommand);
		addCommand(UiResources.deleteCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable disp) {
		// Only commands from this form are acted on.
		if (disp != this) {
			return;
		}
		if (cmd == UiResources.backCommand) {
			// back() case 31 selects this row of the message list again
			app.setReturnIndex(((Integer) args[8]).intValue());
			app.back();
		} else if (cmd == UiResources.deleteCommand) {
			// args[1] and args[7] must be Integers and args[6] a RecordGroup, as openMessageEditor
			// builds them.
			app.askForRecordDeletion(((Integer) args[1]).intValue(), record,
					((Integer) args[7]).intValue(), (RecordGroup) args[6], false);
		}
	}
}
