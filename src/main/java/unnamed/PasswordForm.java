/*
 * Asks for a password and hands it to the app, behaving differently by state. State 2 shows the
 * user icon and submits through the PasswordField, which sends to the given target, clears the
 * field and raises alert 50 on failure. Other states take their label from resource state + 210,
 * send the text with no target and with flags marking passwords under six characters, and pass the
 * extra array along. Back returns through app.back(), except in state 34, which rebuilds screen 4
 * from the same extra array.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Interactive password entry form.
 * 
 */
final public class PasswordForm extends BaseForm implements CommandListener {
    private PasswordField passwordField;
    /**
     * Kept so it can go along with the password to sendPassword and, in mode 34, be used to
     * rebuild screen 4.
     */
    private Object[] payload;
    private int mode;

    public PasswordForm(int state, CryptoSMS app, int length, String target, Object[] extra) {
        super(app, "", null);
        this.mode = state;
        this.payload = extra;

        super.setCommandListener(this);

        // icon for SMS password
        Image userIcon = null;
        String fieldLabel = "";
        ImageItem userImage = null;

        // State 2 is the SMS password prompt with the user icon; other states take their label
        // from resource state + 210 and get a back command.
        if (state == 2) {
            userIcon = UiResources.images[0];
            userImage = new ImageItem(UiResources
				      .getString(10), userIcon, ImageItem.LAYOUT_CENTER, UiResources
				      .getString(3));

            this.setImage(userImage);

            fieldLabel = UiResources.getString(157);

            this.setTitle(UiResources.getString(10));
        } else {
            // States 32 and 33 also get the title from resource 240; other non-2 states keep the
            // empty title.
            if (state == 33 || state == 32) {
                this.setTitle(UiResources.getString(240));
            }

            fieldLabel = UiResources.getString(state + 210);

            // back button to allow redirection to image preview
            this.addCommand(UiResources.backCommand);
        }

        this.passwordField = new PasswordField(app, fieldLabel, "", 30, target);
        this.append(passwordField);

        addCommand(UiResources.okCommand);
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == this) {
            // noCommand is handled exactly like OK, though only okCommand is added in this class.
            if (c == UiResources.okCommand || c == UiResources.noCommand) {
                if (mode == 2) {
                    if (!passwordField.submit()) {
                        app.setAlert(50, 0);
                    }
                } else {
                    String passwordString = passwordField.getString();
                    // detect short password
                    int passwordFlags = 0;

                    // A null or short entry such as "abc" (3 characters) sets FLAG_TOO_SHORT
                    // together with 0x6000000; "abcdef" sends flags 0. The password is sent in
                    // both cases.
                    if (passwordString == null || passwordString.length() < 6) {
                        passwordFlags |= PasswordForm2.FLAG_TOO_SHORT | 0x6000000;
                    }

                    app.sendPassword(null, passwordString, null, passwordFlags, false, payload);
                }
            } else if (c == UiResources.backCommand) {
                // The state 2 form gets no back command here, so this branch serves the other
                // states.
                if (mode == 34) {
                    app.setScreenState(4);
                    CryptoSMS.disp.setCurrent(UiResources.createScreenWithArgs(
                        4, payload));
                } else {
                    app.back();
                }
            }
        }
    }
}
