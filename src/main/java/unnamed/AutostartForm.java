package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Show autostart form to configure autostart options for the application.
 * 
 * 
 */

public final class AutostartForm extends BaseForm implements Runnable, CommandListener, ItemCommandListener, PlayerListener {
	// The options shown to user
	private ChoiceGroup options;

	// CryptoSMS handle
	private CryptoSMS cryptoSms;

	// Hint item, not used
	private StringItem hintItem = null;

	/*=========================================================================*\
	 ** Constructors
	 \*=========================================================================*/
	/**
	 * Show autoruntime options menu.
	 * 
	 * @param app Application reference.
	 * @param label Label that is shown on the form.
	 * @param formImage Image to be shown on screen.
	 */
	public AutostartForm(CryptoSMS app, String label, ImageItem formImage) {
		super(app, label, formImage);

		this.cryptoSms = app;

		append(new StringItem("", UiResources.getString(392)));

		options = new ChoiceGroup("", Choice.MULTIPLE);
		options.append(UiResources.getString(393), null);
		options.append(UiResources.getString(394), null);

		// A nonzero stored value means enabled; the boxes start matching the current settings.
		if (CryptoSMS.ringUponAutoStart != 0) {
			options.setSelectedIndex(0, true);
		}
		if (CryptoSMS.vibrateUponAutoStart != 0) {
			options.setSelectedIndex(1, true);
		}

		append(options);

		addCommand(UiResources.okCommand);
		addCommand(UiResources.backCommand);
		setCommandListener(this);
	}

	/*=========================================================================*\
	 ** Other methods
	 \*=========================================================================*/
	public final void run() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.ItemCommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Item)
	 */
	public final void commandAction(Command c, Item item) {
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == this) {
			// Handle MIDP2.0 form commands
			if (c == UiResources.okCommand) {
				// The flags array is sized from the group, which holds two entries, so flags[0]
				// and flags[1] always exist and the third argument is false.
				boolean[] flags = new boolean[options.size()];
				options.getSelectedFlags(flags);
				// Commands are removed before saving so a repeated OK cannot apply the settings
				// twice.
				removeCommand(UiResources.okCommand);
				removeCommand(UiResources.backCommand);
				cryptoSms.setAutostartup(flags[0], flags[1], (flags.length > 2 ? flags[2] : false));
			}
			// Any command other than OK returns without changing the autostart settings.
			cryptoSms.back();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.media.PlayerListener#playerUpdate(javax.microedition.media.Player, java.lang.String, java.lang.Object)
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
	}
}
