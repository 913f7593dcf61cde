/*
 * Asks the user for one line of text, at most 30 characters, and passes it to app.sendText with
 * the request type and the caller's extra array. When the first element of extra is an Integer,
 * its value is sent as the extra result and is also passed to app.back on cancel.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.cynovel.cryptosms.CryptoSMS;

// form with a single text field for user input
final public class TextInputForm extends Form implements CommandListener {
    private CryptoSMS app;
    private TextField inputField;
    private Object[] extra; // extra data passed back with the text
    private int requestType;

    public TextInputForm(CryptoSMS app, String title, int requestType, String fieldName,
			 String defaultValue, Object[] extra) {
        super(title);
        this.requestType = requestType;
        this.app = app;
        this.extra = extra;
        addCommand(UiResources.okCommand);
        addCommand(UiResources.backCommand);
        super.setCommandListener(this);

        inputField = new TextField(fieldName, defaultValue, 30,
				   TextField.ANY);
        append(inputField);
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == this) {
            int extraResult = -1; // -1 = no extra result
            // For extra {Integer(7), ...} extraResult is 7; an empty or null array or a
            // non-Integer first element leaves it at -1.
            if (extra != null && extra.length > 0 && extra[0] instanceof Integer) {
                Integer marker = (Integer) extra[0];
                if (marker != null) {
                    extraResult = marker.intValue();
                }
            }

            if (c == UiResources.okCommand) {
                app.sendText(requestType, extraResult, inputField.getString(), extra);
            }

            // A marker value picks the app.back overload that takes it; otherwise the plain back
            // is used.
            if (c == UiResources.backCommand) {
                // cancel original operation and go back
                if (extraResult != -1) {
                    app.back(extraResult);
                } else {
                    app.back();
                }
            }
        }
    }
}
