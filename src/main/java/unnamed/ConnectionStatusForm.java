package unnamed;

import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Bluetooth send screen: shows the search for the backup service on the selected device
 * (action 6), then the sending steps of action 10. Its commands go to the device list.
 */
public final class ConnectionStatusForm extends Form implements BtListener {
	private CryptoSMS app;
	private Command stopCommand;
	private StringItem statusItem;
	private StringItem sendItem = null;
	/**
	 * Set only by onServiceStateChanged for the backup service; onSearchComplete reads it to
	 * decide whether sending follows.
	 */
	private boolean serviceFound = false;
	/** 1 while the search or the sending runs, 0 once it has ended. */
	private int state = 1;

	public ConnectionStatusForm(CryptoSMS app, String title, CommandListener cl,
			Command backCommand, Command stopCommand) {
		super(title);
		this.app = app;
		this.stopCommand = stopCommand;
		addCommand(backCommand);
		addCommand(stopCommand);
		setCommandListener(cl);

		// No earlier search may leave the service marked available for this device.
		app.setCtBackupAvailable(false);

		statusItem = new StringItem("", app.getTextResource(10011));
		statusItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		append(statusItem);
	}

	public final int getState() {
		return state;
	}

	/**
	 * Ends the run: getState turns 0 and the stop command goes, so only the back command is left.
	 */
	private void finish() {
		state = 0;
		removeCommand(stopCommand);
	}

	//---- implementation of BtListener ----

	public final void onSearchStarted() {}

	public final void onDeviceFound(String deviceName) {}

	public final void onInquiryCompleted(int discType) {}

	public final void onServiceStateChanged(UUID service, boolean found) {
		// Compares references, not UUID contents, so only the BluetoothConnector.serviceUuid
		// instance itself matches.
		if (service == BluetoothConnector.serviceUuid) {
			serviceFound = found;
			app.setCtBackupAvailable(found);
		}
	}

	/**
	 * The connector goes on to send (action 10) only after a completed or terminated search
	 * that found the service; any other result ends here.
	 */
	public final void onSearchComplete(int respCode) {
		// The search result is shown for every code, including those after which sending goes on.
		DeviceConnectForm.showSearchStatus(respCode, this, statusItem, app, serviceFound);
		if (!(serviceFound && (respCode == DiscoveryListener.SERVICE_SEARCH_COMPLETED
				|| respCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED))) {
			finish();
		}
	}

	/**
	 * Sending steps: 100 start, 120 service address known, 140 connecting, 160 connected and
	 * writing, 180 written, 260 closed, 270 sent (end). Failures (end): 200 I/O error and 240
	 * any other error, both with the exception class, 220 no service address.
	 */
	public final void onError(int code, String description) {
		int text;
		String extra = "";
		switch (code) {
			case 100: text = 10013; break;
			case 120: text = 10014; break;
			case 140: text = 10015; break;
			case 160: text = 10016; break;
			case 180: text = 10017; break;
			case 260: text = 10006; break;
			case 270: text = 10052; finish(); break;
			case 200:
			case 240:
				text = 10018;
				if (description != null) {
					// The exception class is appended right after the text, with no separator.
					extra = description;
				}
				finish();
				break;
			case 220: text = 10019; finish(); break;
			// Unknown codes change neither the text nor the state, so the run stays open.
			default: return;
		}
		// One send line is made on the first known code and then rewritten, so each step replaces
		// the one before.
		if (sendItem == null) {
			sendItem = new StringItem("", "");
			sendItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
			append(sendItem);
		}
		sendItem.setText(app.getTextResource(text) + extra);
	}

	public final void onMessage(int code, String data) {}
}
