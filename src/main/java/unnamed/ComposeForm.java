/*
 * Builds a form that holds password and confirmation fields created by PasswordForm2 along with a
 * caller-supplied accept command, and registers itself as its own command listener. Accepting
 * passes control to the fields' submit method, and the back command returns through the
 * application's back method.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;

import net.cynovel.cryptosms.CryptoSMS;

public final class ComposeForm extends BaseForm implements CommandListener {
    private Command acceptCommand;
    Command backCommand;
    PasswordForm2 passwordFields;

    public ComposeForm(CryptoSMS app, String title, ImageItem image, Command acceptCommand, String passwordLabel, String confirmLabel, int maxSize, String target, int minLength) {
        super(app, title, image);
        this.acceptCommand = acceptCommand;
        this.addCommand(acceptCommand);
        this.passwordFields = new PasswordForm2(app, passwordLabel, confirmLabel, maxSize, target, minLength);
        this.passwordFields.addTo(this);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            // Only commands fired on this form are handled; the accept command and the shared
            // UiResources.noCommand both submit, and any other command is ignored.
            if (command == this.acceptCommand || command == UiResources.noCommand) {
                this.passwordFields.submit();
                return;
            }

            if (command == this.backCommand) {
                this.app.back();
            }
        }

    }
}
