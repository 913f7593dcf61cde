/*
 * Builds a read-only form from the array returned by app.getMemoryInfo(): a heading with entry 0,
 * a second heading with entry 3, then a line with used and available memory in kilobytes. Each
 * value line is added only when its entries are non-null, and a null array leaves only the back
 * command. Back returns through app.back().
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

final public class MemoryInfoForm extends BaseForm implements CommandListener {

    /**
     * This form keeps its own reference to the app for the back command.
     */
    private CryptoSMS app;
    private Object[] memoryInfo;

    public MemoryInfoForm(final CryptoSMS app, final String title, final ImageItem bgImage) {

        super(app, title, bgImage);
        // field with all of memory information
        this.app = app;
	// Layout used below: index 0 and 3 are shown as text, index 1 is used memory and index 2 is
	// available memory, both Integer byte counts.
	this.memoryInfo = app.getMemoryInfo();
        addCommand(UiResources.backCommand);
        setCommandListener(this);

        // With no memory information the form shows no items, only the back command.
        if (memoryInfo != null) {
            // fonts
	    final Font HEADING_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	    final Font ITEM_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // static part
            StringItem heading = new StringItem("", UiResources.getString(120));
	    heading.setFont(HEADING_FONT);
            heading.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            append(heading);

            if (memoryInfo[0] != null) {
		StringItem thisItem = new StringItem("", UiResources.getString(388) + memoryInfo[0].toString());
		thisItem.setFont(ITEM_FONT);
		thisItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                append(thisItem);
            }

            heading = new StringItem("", UiResources.getString(121));
	    heading.setFont(HEADING_FONT);
            heading.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            append(heading);

            if (memoryInfo[3] != null) {
		StringItem thisItem = new StringItem("", UiResources.getString(388) + memoryInfo[3].toString());
		thisItem.setFont(ITEM_FONT);
		thisItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                append(thisItem);
            }

            // Both counts are needed for the line; integer division by 1024 drops the remainder,
            // so 1536000 used and 2048000 available read as "1500 K / 2000 K".
            if (memoryInfo[1] != null && memoryInfo[2] != null) {
                final int used = ((Integer) memoryInfo[1]).intValue() / 1024;
                final int available = ((Integer) memoryInfo[2]).intValue() / 1024;
                StringItem thisItem = new StringItem("", UiResources.getString(389) + used + " K" + " / " + available + " K");
		thisItem.setFont(ITEM_FONT);
		thisItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                append(thisItem);
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == this) {
            if (c == UiResources.backCommand) {
                app.back();
            }
        }
    }
}
