/*
 * Draws a startup splash: an image centred on the screen with an optional bold caption centred in
 * the space above it. Positions are worked out once in the constructor from the canvas size. run
 * repaints and adds the OK command, and OK starts the app's startup through performStartup(false).
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Image and text canvas for startup splash.
 */
final public class SplashCanvas extends Canvas implements Runnable,
		CommandListener {
	private Image image;
	private String caption;
	private int imageX, imageY, captionY;
	private Font captionFont;

	private CryptoSMS app;

	public SplashCanvas(CryptoSMS app, Image image, String caption) {
		super();
		this.app = app;
		this.caption = caption;
		this.image = image;
		// The image must be non-null. For a 240x320 canvas and a 200x100 image, imageX is 20 and
		// imageY is 110; an image larger than the canvas is pinned at 0.
		int h = getHeight(), w = getWidth();
		int imageHeight = image.getHeight();
		// center
		imageX = (w - image.getWidth()) / 2;
		if (imageX < 0)
			imageX = 0;
		imageY = (h - imageHeight) / 2;
		if (imageY < 0)
			imageY = 0;
		Font defaultFont = Font.getDefaultFont();
		captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE);

		if (captionFont == null)
			captionFont = defaultFont;
		// caption centered above the image
		if (caption != null)
			captionY = (imageY - captionFont.getHeight()) / 2;
		super.setCommandListener(this);
	}

	protected final void paint(Graphics g) {
		if (this.caption != null && captionFont != null) {
			g.setFont(captionFont);
			g.drawString(caption, getWidth() / 2, captionY, Graphics.HCENTER
					| Graphics.TOP);
		}
		g.drawImage(image, imageX, imageY, 0);
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == this && c == UiResources.okCommand) {
			this.app.performStartup(false);
		}
	}

	public final void run() {
		repaint();
		// OK appears only once run has been called, so startup cannot be triggered before that.
		addCommand(UiResources.okCommand);
	}
}
