/*
 * Form that can keep one centred image item at position 0, above all other items, and exposes the
 * app to subclasses.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import net.cynovel.cryptosms.CryptoSMS;

public class BaseForm extends Form {

	private ImageItem imageItem = null;
        public CryptoSMS app;
        
	public BaseForm(CryptoSMS app, String title, ImageItem imageItem) {
		super(title);
		if (imageItem != null) {
			setImage(imageItem);
		}
                this.app = app;
	}

	public final void setImage(ImageItem imageItem) {
		if (imageItem == null) {
			return;
		}

		// remove current image
		if (this.imageItem != null && size() > 0) {
			// Index 0 is taken to hold the earlier image, because setImage always inserts it
			// there.
			delete(0);
		}

		this.imageItem = imageItem;
		this.imageItem.setLayout(ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER);

		insert(0, this.imageItem);
	}
}
