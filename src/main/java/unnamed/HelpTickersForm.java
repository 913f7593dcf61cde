package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Help tickers form.
 * 
 */
public final class HelpTickersForm extends BaseForm implements CommandListener {
	/**
	 * Lets the user switch the help tickers on or off.
	 * 
	 * @param app The CryptoSMS singleton.
	 * @param title Title text for screen.
	 * @param background Background image.
	 */
	public HelpTickersForm(CryptoSMS app, String title, ImageItem background) {
		super(app, title, background);

		addCommand(UiResources.okCommand);
		addCommand(UiResources.backCommand);

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		StringItem si = new StringItem("", UiResources.getString(715));
		si.setLayout(ImageItem.LAYOUT_NEWLINE_AFTER);
		si.setFont(font);

		StringItem si2 = new StringItem("", UiResources.getString(716));
		si2.setLayout(ImageItem.LAYOUT_NEWLINE_AFTER);

		append(si);
		append(si2);

		tickerChoice = new ChoiceGroup("", Choice.EXCLUSIVE);
		tickerChoice.append(UiResources.getString(39), null);
		tickerChoice.append(UiResources.getString(20), null);

		// The stored value is inverted relative to the choice index: helpTickersAllowed 1 selects
		// index 0 and 0 selects index 1. Any other value leaves the platform's default selection.
		if (CryptoSMS.helpTickersAllowed == 0) {
			tickerChoice.setSelectedIndex(1, true);
		} else if (CryptoSMS.helpTickersAllowed == 1) {
			tickerChoice.setSelectedIndex(0, true);
		}

		append(tickerChoice);

		append(new StringItem("", UiResources.getString(717)));
		setCommandListener(this);
	}

	/** Should ticker be shown. */
	private ChoiceGroup tickerChoice = null;

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command c, Displayable d) {
		if (d == this) {
			// Handle MIDP2.0 form commands; only OK stores the choice
			if (c == UiResources.okCommand) {
				// Both commands are removed before leaving so a repeated key press on this screen
				// cannot save twice.
				removeCommand(UiResources.okCommand);
				removeCommand(UiResources.backCommand);

				if (tickerChoice != null) {
					// Index 0 is the first appended entry, so selecting it stores 1; every other
					// index stores 0.
					int idx = tickerChoice.getSelectedIndex();	// 0 => yes, 1 => no
					if (idx == 0) {
						CryptoSMS.helpTickersAllowed = 1;
					} else {
						CryptoSMS.helpTickersAllowed = 0;
					}
					// The new value is persisted only on OK; any other command just goes back
					// without saving.
					app.saveHelpStatus();
				}
			}
			app.back();
		}
	}

}
