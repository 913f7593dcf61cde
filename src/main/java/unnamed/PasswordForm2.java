package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Two password fields: a password and its confirmation.
 */
public final class PasswordForm2 {

    /**
     * The value entered in passwordField is too short
     */
    public static int FLAG_TOO_SHORT = 2;
    /**
     * The value entered in confirmField does not match passwordField
     */
    public static int FLAG_MISMATCH = 4;
    /**
     * The value entered in confirmField matches passwordField
     */
    public static int FLAG_MATCH = 8 ;
    /**
     * Set whenever a password was read from passwordField
     */
    public static int FLAG_BASE = 16;
    /**
     * The old password is checked before the new one replaces it
     */
    public static int FLAG_OLD_PASSWORD = 32;
    /**
     * The password is for the storage, which always ends with alert 54
     */
    public static int FLAG_STORAGE = 64;
    
    private TextField passwordField;
    private TextField confirmField;
    private String password;
    private CryptoSMS app;
    private String target;
    private int minLength;
    private boolean secure = false;

    public PasswordForm2(CryptoSMS app, String passwordLabel, String confirmLabel,
            int maxSize, String target, int minLength) {
        passwordField = new TextField(passwordLabel, "", maxSize, TextField.PASSWORD);
        confirmField = new TextField(confirmLabel, "", maxSize, TextField.PASSWORD);
        this.app = app;
        this.target = target;
        this.minLength = minLength;
    }

    public final void addTo(final Form form) {
        form.append(passwordField);
        form.append(confirmField);
    }

    public final void setTarget(final String target) {
        this.target = target;
    }
    
    public final void setSecure(final boolean secure) {
        this.secure = secure;
    }

    public final boolean submit() {
        password = passwordField.getString();
        int flag = 0;

        // For TOO_SHORT the top byte carries minLength, e.g. minLength 6 gives (6 << 24) | 2 plus
        // the other bits.
        if (password != null) {
            flag |= PasswordForm2.FLAG_BASE;

            if (password.equals(confirmField.getString())) {
                flag |= PasswordForm2.FLAG_MATCH;
            } else {
                flag |= PasswordForm2.FLAG_MISMATCH;
            }

            // the minimum length is carried in the top byte
            if (passwordField.getString().length() < minLength) {
                flag |= ((minLength << 24) | PasswordForm2.FLAG_TOO_SHORT);
            }
        }

        // Both fields are emptied before the result is sent, so no entry stays on screen.
        if (passwordField.size() > 0) {
            passwordField.delete(0, passwordField.size());
        }

        if (confirmField.size() > 0) {
            confirmField.delete(0, confirmField.size());
        }

        return app.sendPassword(target, password, null, flag, secure, null);
    }
}
