package unnamed;

import javax.microedition.lcdui.TextField;

import net.cynovel.cryptosms.CryptoSMS;

final public class PasswordField extends TextField {
    private CryptoSMS app;
    private String target;

    public PasswordField(CryptoSMS app, String title, String initialValue, int maxSize, String target) {
        super(title, initialValue, maxSize, TextField.PASSWORD);
        this.target = target;
        this.app = app;
    }

    // sends the password and clears the field
    public final boolean submit() {
        // The entered password is sent and then the field is cleared, whether sending succeeded or
        // not.
        boolean success = app.sendPassword(target, this.getString(), null, 0, false, null);
        if (this.size() > 0)
            this.delete(0, this.size());
        return success;

    }

    // method to check if password is okay but do not delete and send it
    public final boolean verify() {
        // Checks the entered text without sending it and without clearing the field.
        return app.testPassword(target, this.getString());
    }
}
