/*
 * Shows an implicit list with a title, strings and optional images, and reports the chosen index
 * to the app together with the list's id so the app can tell lists apart. When a back command is
 * given it is added and returns through app.back().
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import net.cynovel.cryptosms.CryptoSMS;

final public class SelectionList extends List implements CommandListener {
    private CryptoSMS app;
    private int listId;
    private Command backCommand;

    public SelectionList(CryptoSMS app, int listId, String title,
			 String[] stringElements, Image[] imageElements, Command backCommand) {
        super(title, List.IMPLICIT, stringElements, imageElements);
        super.setCommandListener(this);
        this.app = app;
        this.listId = listId;
        this.backCommand = backCommand;
        // A null back command is not added, so the list then has no escape command of its own.
        if (backCommand != null) {
            addCommand(backCommand);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == this) {
            // In an IMPLICIT list choosing an element fires SELECT_COMMAND, so one press reports
            // the index.
            if (c == List.SELECT_COMMAND) {
                app.sendSelectedIndex(listId, getSelectedIndex());
            }
            if (c == backCommand) { // detect screen escape
                app.back();
            }
        }
    }
}
