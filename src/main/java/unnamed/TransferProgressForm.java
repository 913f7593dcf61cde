package unnamed;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Download screen (48): a status line for the connection state and a gauge of the bytes read,
 * fed by CryptoSMS.sendConnectionState, sendTotalSize and sendProgress.
 */
public final class TransferProgressForm extends BaseForm {
	private StringItem statusItem;
	private Gauge gauge;

	/**
	 * @param initialMax gauge maximum until the total size is known
	 */
	public TransferProgressForm(CryptoSMS app, String title, ImageItem image, int initialMax) {
		super(app, title, image);

		// The request thread starts before this form is shown, so it opens on the first state.
		statusItem = new StringItem("", UiResources.getString(274));
		statusItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		append(statusItem);

		// A maximum of 0 or less becomes 1, so the gauge always starts with a positive maximum.
		gauge = new Gauge(null, false, initialMax > 0 ? initialMax : 1, 0);
		gauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		append(gauge);
	}

	/**
	 * Total size in bytes, from the Content-Length of the answer.
	 */
	public final void setTotal(int total) {
		// An unknown size of 0 or less keeps the current maximum; the gauge restarts at 0 either
		// way.
		if (total > 0) {
			gauge.setMaxValue(total);
		}
		gauge.setValue(0);
	}

	/**
	 * Bytes read so far.
	 */
	public final void updateProgress(int bytesRead) {
		int max = gauge.getMaxValue();
		// Clamped to 0..max: with max 1000, 1500 bytes read shows 1000 and -5 shows 0.
		gauge.setValue(bytesRead > max ? max : (bytesRead < 0 ? 0 : bytesRead));
	}

	/**
	 * ConnectionThread states: 5 connecting, 10 request sent / opening the answer, 12 reading
	 * the data, 20 done, 0 failed.
	 */
	public final void setStatus(int state) {
		int text;
		switch (state) {
			case 5:
				text = 274;
				break;
			case 10:
				text = 275;
				break;
			case 12:
				text = 276;
				break;
			case 20:
				text = 277;
				// Done fills the gauge, even if the bytes read never reached the maximum.
				gauge.setValue(gauge.getMaxValue());
				break;
			case 0:
				text = 278;
				break;
			default:
				// Other states leave the text as it is.
				return;
		}
		statusItem.setText(UiResources.getString(text));
	}
}
