/*
 * Shows a fixed message and the SMS service centre address taken from a system property, and exits
 * through CryptoSMS when the user confirms with OK.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

public final class ForbiddenForm extends Form implements CommandListener {

	private CryptoSMS sms;

	/**
	 * Class constructor.
	 * @param app Main component of the software.
	 * @param title Form's title.
	 */
	public ForbiddenForm(CryptoSMS app, String title)	{
		super(title);
		sms =app;
		StringItem si =new StringItem("", 
			UiResources.getString(399));
		System.out.println( "Start forbidden screen: " 
			+ UiResources.getString(399));
		si.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		append(si);
		// System.getProperty returns null when the platform does not define this property.
		si = new StringItem("", 
			System.getProperty("wireless.messaging.sms.smsc"));
		si.setLayout(Item.LAYOUT_NEWLINE_AFTER);		
		append(si);
		addCommand(UiResources.okCommand);
		setCommandListener(this);
	}

	// CommandListener implementation
	public final void commandAction(Command c, Displayable d)	{
		// Only OK is added and any other command is ignored; the form is its own listener.
		if (c ==UiResources.okCommand) {
			sms.exitAfterNo();
		}
	}

}
