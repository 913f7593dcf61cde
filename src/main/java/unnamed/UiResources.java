package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.Ticker;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Centralized repository for UI assets and construction of standard screens.
 *
 * <p>This class loads localized strings from resources, prepares command objects,
 * builds icons for selection lists, and provides static factory methods for
 * creating commonly used {@link javax.microedition.lcdui.Screen} instances. It
 * acts as both a resource registry and a lightweight screen factory for the
 * application.</p>
 */
public final class UiResources {
    public static int SCREEN_MENUSCREEN = 58;

    // Icon images
    static Image[] images = new Image[45];

    private static Hashtable bluetoothImages;
    private static final String[] bluetoothImageNames = {"device_phone", "receive", "send", "exit.png", "scan", "device_phone", "bluetooth"};
    private static final int[] bluetoothImageIds = {50006, 50000, 50001, 50005, 50002, 50003, 50007};

    private static byte[] rawImageBytes = null;
    // Text for tickers
    private static String[] tickerTexts;
    // Texts for labels
    private static String[] labels;
    // Texts of the main menu
    private static String[] mainMenuTexts;
    // Icons of the main menu
    private static Image[] mainMenuIcons;
    // Texts of the settings menu
    private static String[] settingsTexts;
    // Icons of the settings menu
    private static Image[] settingsIcons;
    // Texts for help labels
    private static String[] helpTexts;
    // Icons for help labels
    private static Image[] helpIcons;
    // Alert element used for reporting information
    public static Alert infoAlert;
    // Counter for information alerts
    private static int alertCount;
    public static Command okCommand;
    public static Command noCommand;
    public static Command yesCommand;
    public static Command dismissCommand;
    public static Command detailsCommand;

    static Command sendCommand;
    static Command deleteCommand;
    public static Command backCommand;
    public static Command newGroupCommand;
    static Command openCommand;
    static Command replyCommand;
    static Command forwardCommand;
    static Command cancelCommand;
    static Command callCommand;
    static Command clearCommand;
    static Command newMessageCommand;
    static Command helpCommand;
    static Command connectCommand;
    static Command sendCardCommand;
    static Command scanCommand;
    static Command retryCommand;
    static Command pairCommand;
    static Command selectCommand;
    static Command confirmCommand;
    static Command deleteOldCommand;
    static Command rejectCommand;
    public static Command settingsCommand;
    public static Command closeCommand;

    private static Ticker ticker;
    private static Hashtable textTable;
    private static CryptoSMS midlet;

    private static final int[] imageIndexes = {
            0, 1, 2, 3, 4, 5, 9, 13, 10, 8, 15, 20, 21, 26, 27, 28, 29, 30,
            31, 37, 32, 38, 39, 40, 43, 44, 33, 41, 7
    };

    private static final String[] imageFileNames = {
            "key.png", "buddy.png", "open.png", "closed.png", "alert.png",
            "bullet.png", "read.png", "sent.png", "template.png",
            "unread.png", "failed.png", "mes_open.png",
            "mes_closed.png", "settings.png", "about.png", "exit.png",
            "logs.png", "memory.png", "intro.png", "pim.png", "help.png",
            "phone.png", "mobil.png", "mail.png", "template.png",
            "messages.png", "local.png", "outro.png", "bluetooth.png"
    };

    /**
     * Loads resources needed by the application such as images, translated
     * strings and common {@link javax.microedition.lcdui.Command} instances.
     *
     * @param midletInstance the owning MIDlet, used to access resource streams.
     */
    public static void initialize(CryptoSMS midletInstance) {
        midlet = midletInstance;

        // textTable is created before any loading, so getString still works (returning "") if a
        // later step throws. Images load before the properties, and the Bluetooth table is filled
        // before its properties file. An exception in any step skips the steps after it.
        try {
            textTable = new Hashtable();
            // Load common images
            loadImages();
            // Load application specific properties from property file
            loadProperties("/resources/local.properties");
            // Load Bluetooth UI resources
            loadBluetoothImages();
            // Load Bluetooth specific properties
            loadProperties("/resources/local.properties.bluetooth");
        } catch (IOException e) {
            System.out.println("SF.i err img");
        } catch (Exception ex) {
            System.out.println("SF.i Ex " + ex.getClass().getName());
        }

        // These commands are built after the try block, so they exist even when loading failed;
        // their labels are then empty strings. okCommand and noCommand share label 19 but differ
        // in type; yesCommand and dismissCommand share label 39.
        okCommand = new Command(getString(19), Command.OK, 1);
        noCommand = new Command(getString(19), Command.CANCEL, 1);
        yesCommand = new Command(getString(39), Command.OK, 1);
        dismissCommand = new Command(getString(39), Command.CANCEL, 1);
        detailsCommand = new Command(getString(20), Command.CANCEL, 3);
        backCommand = new Command(getString(27), Command.BACK, 2);
    }

    /**
     * Loads textual data and icons that are used by the base UI. The method is
     * only responsible for preparing shared resources and does not create any
     * {@link javax.microedition.lcdui.Screen} instances.
     */
    public static void loadTexts() {
        // This needs initialize to have run, because getString reads textTable and the image
        // lookups read the loaded tables.
        ticker = new Ticker(getString(17));

        tickerTexts = new String[60];
        // Ticker texts for screen indexes 0..59 come from keys 500..559. applyTicker picks
        // tickerTexts[index], so a screen index of 60 or more would fall outside this array.
        for (int i = 0; i < 60; i++) {
            tickerTexts[i] = getString(i + 500);
            if (tickerTexts[i] == null) tickerTexts[i] = getString(17);
        }

        // Load texts for the main menu
        mainMenuTexts = new String[5];
        // Load icons for the main menu
        mainMenuIcons = new Image[5];
        for (int i = 0; i < 5; i++) {
            mainMenuTexts[i] = getString(i + 120);
            if (mainMenuTexts[i] == null) mainMenuTexts[i] = getString(17);
        }
        // Prepare main menu icons
        mainMenuIcons[0] = getImage(1);
        mainMenuIcons[1] = getImage(44);
        mainMenuIcons[2] = getImage(26);
        mainMenuIcons[3] = getImage(32);
        mainMenuIcons[4] = getImage(28);

        // Load texts for the settings menu
        settingsTexts = new String[7];
        // Load icons for the settings menu
        settingsIcons = new Image[7];
        // Only slots 0..5 are read from keys 130..135. Slot 6 is filled below with a fixed label
        // and the Bluetooth icon.
        for (int i = 0; i < 6; i++) {
            settingsTexts[i] = getString(i + 130);
            if (settingsTexts[i] == null) settingsTexts[i] = getString(17);
        }
        // Prepare settings menu icons
        settingsIcons[0] = getImage(0);
        settingsIcons[1] = getImage(44);
        settingsIcons[2] = getImage(30);
        settingsIcons[3] = getImage(29);
        settingsIcons[4] = getImage(27);
        settingsIcons[5] = getImage(33);
        // 50007 is outside the 45-slot images array, so getImage falls through to the Bluetooth
        // table. The result is null if bluetooth.png failed to load.
        settingsIcons[6] = getImage(50007); // taken from the bluetooth image table
        settingsTexts[6] = "Bluetooth";

        // Load texts for help menu buttons
        helpTexts = new String[5];
        // Load icons for help menu buttons
        helpIcons = new Image[5];
        for (int i = 0; i < 5; i++) {
            helpTexts[i] = getString(i + 140);
            if (helpTexts[i] == null) helpTexts[i] = getString(17);
        }
        // Prepare icons
        helpIcons[0] = getImage(32);
        helpIcons[1] = getImage(43);
        helpIcons[2] = getImage(1);
        helpIcons[3] = getImage(26);
        helpIcons[4] = getImage(7);

        // Load texts for labels
        labels = new String[22];

        // Label texts for indexes 0..21 come from keys 300..321.
        for (int i = 0; i < 22; i++) {
            labels[i] = getString(i + 300);
            if (labels[i] == null) labels[i] = getString(17);
        }

        // Load commands
        new Command(getString(2), Command.SCREEN, 2);
        cancelCommand = new Command(getString(11), Command.SCREEN, 2);

        replyCommand = new Command(getString(21), Command.SCREEN, 1);
        forwardCommand = new Command(getString(22), Command.SCREEN, 2);
        deleteCommand = new Command(getString(23), Command.SCREEN, 2);
        newGroupCommand = new Command(getString(24), Command.SCREEN, 2);
        openCommand = new Command(getString(25), Command.SCREEN, 2);
        new Command(getString(26), Command.SCREEN, 2);
        sendCommand = new Command(getString(31), Command.SCREEN, 2);
        new Command(getString(28), Command.SCREEN, 2);
        new Command(getString(30), Command.OK, 2);
        new Command(getString(154), Command.SCREEN, 2);

        callCommand = new Command(getString(32), Command.SCREEN, 2);
        newMessageCommand = new Command(getString(33), Command.SCREEN, 2);
        clearCommand = new Command(getString(34), Command.SCREEN, 2);
        helpCommand = new Command(getString(35), Command.CANCEL, 2);

        // Commands related to bluetooth
        connectCommand = new Command(getString(36), Command.SCREEN, 2);
        sendCardCommand = new Command(getString(37), Command.SCREEN, 2);
        scanCommand = new Command(getString(38), Command.SCREEN, 2);
        settingsCommand = new Command(getString(43), Command.SCREEN, 3);
        retryCommand = new Command(getString(381), Command.SCREEN, 2);
        pairCommand = new Command(getString(382), Command.SCREEN, 2);
        selectCommand = new Command(getString(383), Command.OK, 1);
        confirmCommand = new Command(getString(386), Command.SCREEN, 1);
        deleteOldCommand = new Command(getString(377), Command.SCREEN, 2);
        rejectCommand = new Command(getString(379), Command.SCREEN, 2);
        closeCommand = new Command(getString(44), Command.ITEM, 2);

        // This is the single shared information alert. createAlert reuses it for info 93 so
        // repeated notifications update one alert and are not stacked. FOREVER keeps it up until
        // the user dismisses it.
        infoAlert = new Alert(getString(205), "", null, AlertType.INFO);
        infoAlert.setTimeout(Alert.FOREVER);
    }

    private static void applyTicker(Screen screen, int index) {
        // With help tickers off, any ticker already set is removed. Otherwise every screen shares
        // the one Ticker instance, and its text is switched to the entry for this screen index.
        if (CryptoSMS.helpTickersAllowed == 0) {
            if (screen != null) {
                screen.setTicker(null);
            }
        } else {
            if (screen != null) {
                screen.setTicker(ticker);
            }
            Ticker target = screen.getTicker();
            if (target != null) {
                target.setString(tickerTexts[index]);
            }
        }
    }

    /**
     * Creates the screen with the given identifier.
     *
     * @param index Screen identifier.
     * @return Constructed screen.
     */
    public static Screen createScreen(int index) {
        return createScreenWithArgs(index, null);
    }

    /**
     * Creates the screen with the given identifier.
     *
     * @param index Screen identifier
     * @param args  Additional arguments
     * @return Constructed screen.
     */
    public static Screen createScreenWithArgs(int index, Object[] args) {
        Displayable result = null;

        // The screen state is set before the screen is built. Some cases overwrite it afterwards:
        // cases 62..66 all report state 62, and cases 6 and 40 both report 6.
        midlet.setScreenState(index);

        // Unlisted indexes fall to default and return null. Callers must handle a null screen.
        switch (index) {
            case 0:
            case 1:
                result = createPasswordScreen(false, CryptoSMS.ROOT, 8);
                applyTicker((Screen) result, index);
                break;

            case 2:
            case 32:
            case 33:
            case 34:
                result = new PasswordForm(index, midlet, 30, CryptoSMS.ROOT, args);
                applyTicker((Screen) result, index);
                break;

            case 4:
                result = new MessageBox(midlet, 270, args);
                midlet.setScreenState(4);
                break;

            case 5:
                result = new SelectionList(midlet, 5, getString(219), mainMenuTexts, mainMenuIcons, null);
                applyTicker((Screen) result, index);
                break;

            case 6:
            case 40: {
                // args[0] must be an Account, or null. Only index 6 builds the password field; for
                // index 40, passField stays null.
                Account account = (Account) args[0];
                PasswordForm2 passField = null;
                if (index == 6) {
                    passField = new PasswordForm2(midlet,
                            getString(157),
                            getString(158), 30,
                            account.getEmail(), 6);
                }

                // Fill in recipient information
                String itemText = "";
                // When the account or its e-mail is missing, the image label falls back to an
                // empty string.
                if (account != null && account.getEmail() != null) {
                    itemText = account.getEmail();
                }
                ImageItem field = new ImageItem(itemText, images[1],
                        ImageItem.LAYOUT_CENTER, getString(3));

                result = new BuddyEditForm(midlet, field,
                        30, 16, 40,
                        passField, account, Account.getGroups(), index);
                midlet.setScreenState(6);
                break;
            }

            case 7:
                result = new SelectionList(midlet, 7, getString(122), settingsTexts, settingsIcons, backCommand);
                applyTicker((Screen) result, index);
                break;

            case 9: {
                ImageItem keyIcon =
                        new ImageItem(getString(11), images[0],
                                ImageItem.LAYOUT_CENTER, getString(3));

                result = new TwoFieldForm(midlet, getString(130),
                        keyIcon, getString(156), "",
                        CryptoSMS.ROOT,
                        getString(157), getString(158), 30,
                        okCommand, backCommand,
                        8);
                ((TwoFieldForm) result).onFieldChanged(true);
                applyTicker((Screen) result, index);
                break;
            }

            case 10:
                result = new RecordListScreen(midlet, 10, getString(120), Account.getGroups());
                applyTicker((Screen) result, index);
                break;

            case 11:
            case 12: {
                result = new TextInputForm(midlet, getString(159),
                        index, getString(160), "", null);
                applyTicker((Screen) result, index);
                break;
            }

            case 15: {
                result = new TextInputForm(midlet, getString(28),
                        15,
                        (String) args[2], "", args);
                applyTicker((Screen) result, index);
                break;
            }

            case 25:
                result = new SelectionList(midlet, 25, getString(123), helpTexts, helpIcons, backCommand);
                midlet.setScreenState(25);
                applyTicker((Screen) result, index);
                break;

            case 26: {
                result = new ConfirmForm(midlet,
                        26,
                        getString(377), null, getString(378), null, null);

                applyTicker((Screen) result, index);
                break;
            }

            case 30:
                result = new RecordListScreen(midlet, 30, getString(121), Record.getGroups());
                applyTicker((Screen) result, index);
                break;

            case 31: {
                result = new MessageDetailForm(midlet, 31, getString(41), args);
                applyTicker((Screen) result, index);
                break;
            }

            case 35:
                result = new ForbiddenForm(midlet, getString(398));
                break;

            case 38: {
                result = new RecipientForm(midlet, args);
                applyTicker((Screen) result, index);
                break;
            }

            case 41: {
                result = new AutoSettingsForm(midlet, getString(251));
                applyTicker((Screen) result, index);
                break;
            }

            case 42: {
                result = new MemoryInfoForm(midlet, getString(387),
                        new ImageItem(
                                getString(387),
                                images[30],
                                ImageItem.LAYOUT_CENTER, ""));
                applyTicker((Screen) result, index);
                break;
            }

            case 43: {
                result = new ConfirmForm(midlet,
                        43,
                        getString(390),
                        new ImageItem(getString(390),
                                images[5],
                                ImageItem.LAYOUT_CENTER, getString(3)),
                        getString(391),
                        null, null);
                break;
            }

            case 44: {
                result = new ExitNoticeForm(midlet, getString(267),
                        new ImageItem(getString(267),
                                images[4],
                                ImageItem.LAYOUT_CENTER, getString(3)),
                        44,
                        getString(268), null);
                break;
            }
            case 45: {
                result = new ExitNoticeForm(midlet, getString(267),
                        new ImageItem(getString(267),
                                images[4],
                                ImageItem.LAYOUT_CENTER, getString(3)),
                        45,
                        getString(269), null);
                break;
            }
            case 46: {
                result = new ExitNoticeForm(midlet, getString(267),
                        new ImageItem(getString(267),
                                images[4],
                                ImageItem.LAYOUT_CENTER, getString(3)),
                        46,
                        getString(270), null);
                break;
            }
            case 47: {
                result = new ExitNoticeForm(midlet, getString(267),
                        new ImageItem(getString(267),
                                images[4],
                                ImageItem.LAYOUT_CENTER, getString(3)),
                        47,
                        getString(271), null);
                break;
            }
            case 48: {
                result = new TransferProgressForm(midlet, getString(273),
                        new ImageItem(getString(273),
                                images[5],
                                ImageItem.LAYOUT_CENTER, getString(3)),
                        1);
                break;
            }
            case 49: {
                result = new ExitNoticeForm(midlet, getString(279),
                        new ImageItem(getString(279),
                                images[28],
                                ImageItem.LAYOUT_CENTER, getString(3)),
                        49,
                        getString(280), null);
                break;
            }
            case 50: {
                result = new ConfirmForm(midlet,
                        50,
                        getString(279),
                        new ImageItem(getString(279),
                                images[28],
                                ImageItem.LAYOUT_CENTER, getString(3)),
                        getString(281),
                        null, null);

                applyTicker((Screen) result, index);
                break;
            }
            case 51: {
                result = new AutostartForm(midlet, getString(133),
                        new ImageItem(getString(133),
                                images[29],
                                ImageItem.LAYOUT_CENTER, getString(3)));
                applyTicker((Screen) result, index);
                break;
            }
            case 56: {
                result = new HelpTickersForm(midlet, getString(718),
                        new ImageItem(getString(718),
                                images[32],
                                ImageItem.LAYOUT_CENTER, getString(3)));
                break;
            }
            case 57: {
                result = new PrefixForm(midlet, getString(136),
                        new ImageItem(getString(136),
                                images[33],
                                ImageItem.LAYOUT_CENTER, getString(3)));
                break;
            }
            case 58: {
                result = new BackupMenu(midlet.getBtConnectionMediator(), false);
                break;
            }

            case 62:
                result = new InfoForm(midlet, getString(180),
                        getString(190), getString(140),
                        new ImageItem(getString(140),
                                images[32],
                                ImageItem.LAYOUT_CENTER, getString(3)));
                midlet.setScreenState(62);
                break;

            case 63:
                result = new InfoForm(midlet, getString(181),
                        getString(190), getString(141),
                        new ImageItem(getString(141),
                                images[43],
                                ImageItem.LAYOUT_CENTER, getString(3)));
                midlet.setScreenState(62);
                break;

            case 64:
                result = new InfoForm(midlet, getString(182),
                        getString(190), getString(142),
                        new ImageItem(getString(142),
                                images[1],
                                ImageItem.LAYOUT_CENTER, getString(3)));
                midlet.setScreenState(62);
                break;

            case 65:
                result = new InfoForm(midlet, getString(183),
                        getString(190), getString(143),
                        new ImageItem(getString(143),
                                images[26],
                                ImageItem.LAYOUT_CENTER, getString(3)));
                midlet.setScreenState(62);
                break;

            case 66:
                result = new InfoForm(midlet, getString(184),
                        getString(190), getString(144),
                        new ImageItem(getString(144),
                                images[7],
                                ImageItem.LAYOUT_CENTER, getString(3)));
                midlet.setScreenState(62);
                break;

            default:
                break;
        }

        return (Screen) result;
    }

    /**
     * Creates the question that asks the user to confirm deleting a record or a whole group.
     *
     * @param args       Contact in the first element, its group in the second.
     * @param menuType   List type (10 contacts, 30 messages).
     * @param wholeGroup Whether a whole group is deleted.
     * @return Returned confirmation form.
     */
    public static ConfirmForm createDeleteConfirmation(Object[] args, int menuType, boolean wholeGroup) {
        // args[1] is read in both branches and must be a RecordGroup or null. For a single
        // record, args[0] must be a non-null Contact.
        boolean addNote = false;
        ImageItem image = null;
        // Compose message text
        StringBuffer text = new StringBuffer();
        RecordGroup group =
                (RecordGroup) args[1];
        if (wholeGroup == false) {
            text.append(getString(1));
            Contact contact = (Contact) args[0];
            // Sequence 2 marks the master group. Deleting from it adds text 9 at the end instead
            // of the group text 207.
            if (group != null && group.getSequence() == 2L) {
                addNote = true;
            }
            // getLabel is preferred. getName is used only when getLabel returns null.
            if (contact.getLabel() != null) {
                text.append(contact.getLabel());
            } else if (contact.getName() != null) {
                text.append(contact.getName());
            }
        } else {
            text.append(getString(206));
            addNote = true;
            if (group != null && group.getName() != null) {
                text.append(group.getName());
            }
        }

        // The group-name suffix is added only for a record outside the master group. A whole
        // group has already got its name after text 206.
        if (wholeGroup == false && addNote == false) {
            text.append(getString(207));
            if (group != null && group.getName() != null) {
                text.append(group.getName());
            }
        }

        text.append(getString(8));

        if (addNote == true) {
            if (wholeGroup == true) {
                text.append(getString(208));
            } else {
                text.append(getString(9));
            }
        }

        image = new ImageItem(getString(29),
                images[4],
                ImageItem.LAYOUT_CENTER,
                getString(3));

        ConfirmForm form = new ConfirmForm(midlet, menuType,
                getString(209), image, text.toString(), null, args);

        return form;
    }

    public static ConfirmForm createErrorScreen(int strId, Object[] args, String exceptionMessage) {
        ImageItem icon = null;
        // Compose message text
        StringBuffer errMsg = new StringBuffer();
        errMsg.append(getString(164));
        // Stamp message
        errMsg.append(exceptionMessage + getString(8));
        icon = new ImageItem(getString(163),
                images[4],
                ImageItem.LAYOUT_CENTER, getString(3));

        // The screen id is always 19 here, whatever strId is passed.
        ConfirmForm errorScreen = new YesNoForm(midlet, 19, "", icon, errMsg.toString(), backCommand, args);

        return errorScreen;
    }

    public static TextInputForm createInputScreen(int strId, int maxLength) {
        Object[] args = new Object[1];
        args[0] = new Integer(maxLength);
        StringBuffer label = new StringBuffer(getString(159));
        // A maximum length of exactly 10 appends extra hint text 210 to the label.
        if (maxLength == 10) {
            label.append(getString(210));
        }

        TextInputForm form = new TextInputForm(midlet, label.toString(),
                strId, getString(160), "", args);

        return form;
    }

    public static ComposeForm createPasswordScreen(boolean secure, String target, int minLength) {
        ImageItem label =
                new ImageItem(getString(11), images[0],
                        ImageItem.LAYOUT_CENTER, null);
        ComposeForm fillInScreen =
                new ComposeForm(midlet, getString(11),
                        label, okCommand, getString(157),
                        getString(158), 30, target, minLength);
        fillInScreen.passwordFields.setSecure(secure);
        return fillInScreen;
    }

    /**
     * Creates {@link javax.microedition.lcdui.Alert} description containing
     * information about application state.
     *
     * @param info       error code. Typically this is the resource code whose string
     *                   should be displayed with this alert.
     * @param additional additional flags; the highest byte may carry a count
     *                   or a minimal password length.
     * @return alert Alert to be displayed.
     */
    public static Alert createAlert(int info, int additional) {
        Alert alert = null;

        // Get alert values
        AlertType type = AlertType.ERROR;
        String title = getString(13);
        Image icon = null;
        // Codes 90 and above become untitled-icon INFO alerts with title 12. Lower codes are ERROR
        // alerts that show image slot 4.
        if (info > 89) {
            type = AlertType.INFO;
            title = getString(12);
        } else {
            icon = images[4];
        }
        alert = new Alert(title, "", icon, type);
        // Bit 0x1000 in additional makes the alert modal. Without it, the platform default timeout
        // applies.
        if ((additional & 0x1000) != 0) {
            alert.setTimeout(Alert.FOREVER);
        }

        if (info == 51) {
            // Password setting failed. Prepare alert that will indicate this
            StringBuffer invalidPassword = new StringBuffer();

            // A mismatch takes precedence over too-short when both flags are set. Text 18 is
            // always appended at the end.
            if ((additional & PasswordForm2.FLAG_MISMATCH) != 0) {
                invalidPassword.append(getString(16));
            } else if ((additional & PasswordForm2.FLAG_TOO_SHORT) != 0) {
                invalidPassword.append(getString(15));
                // The top byte carries the minimum length. For example, additional = (6 << 24) |
                // FLAG_TOO_SHORT gives 6. The signed shift is fine while that byte stays below
                // 128.
                invalidPassword.append((additional >> 24));
                invalidPassword.append(getString(14));
            }
            invalidPassword.append(getString(18));

            alert.setString(invalidPassword.toString());
        } else if (info == 93) {
            // Re-use same instance of information alert
            if (infoAlert.isShown() == false) {
                // The count is reset only when the alert is not on screen. The top byte seeds it,
                // with 0 treated as 1. While the alert is shown, each further call adds one.
                if ((additional >>> 24) == 0) {
                    alertCount = 1;
                } else {
                    alertCount = additional >>> 24;
                }
            } else {
                // Further notifications while the alert is shown
                alertCount++;
            }

            // Fill in information alert
            StringBuffer notification = new StringBuffer();
            // The wording has three tiers: 1 uses text 200, 2..4 use 201/202 around the count, and
            // 5 or more use 203/204.
            if (alertCount == 1) {
                notification.append(getString(200));
            } else if (alertCount < 5) {
                notification.append(getString(201));
                notification.append(alertCount);
                notification.append(getString(202));
            } else {
                notification.append(getString(203));
                notification.append(alertCount);
                notification.append(getString(204));
            }
            infoAlert.setString(notification.toString());
            alert = infoAlert;
        } else if (info == 92) {
            // Code 92 replaces the default icon with image slot 27.
            alert.setImage(getImage(27));
            alert.setString(getString(92));
        } else {
            alert.setString(getString(info));
        }

        return alert;
    }

    /**
     * Retrieves an image with specified index from UiResources class.
     *
     * @param index Index of requested image.
     * @return Image with specified index or <code>null</code> is such image
     * does not exist.
     */
    public static Image getImage(int index) {
        Image result = null;
        if (images == null) return null;
        // Indexes 0..44 read only the images array, and an empty slot there returns null without
        // checking the Bluetooth table. Any other index, including a negative one, is looked up in
        // the Bluetooth table.
        if (images.length > index && index >= 0) {
            result = images[index];
        } else {
            if (bluetoothImages != null) {
                Integer imgIndex = new Integer(index);
                result = (Image) bluetoothImages.get(imgIndex);
                System.out.println("getImage: got image from bluetooth images ");
            }
        }
        return result;
    }

    /**
     * Loads application images from the application resources.
     */
    private static void loadImages() {
        int length = imageIndexes.length;
        // imageIndexes and imageFileNames are parallel arrays of 29 entries. The file at position
        // i goes to slot imageIndexes[i]. Slots that are not listed, or whose file failed to load,
        // stay null.
        for (int i = 0; i < length; i++) {
            try {
                images[imageIndexes[i]] = Image.createImage("/resources/" + imageFileNames[i]);
                // Slot 27 also keeps its encoded file bytes for getRawImageBytes. A missing stream
                // yields an empty array, not null.
                if (imageIndexes[i] == 27) {
                    // Keep the raw bytes of this image as well
                    try {
                        InputStream rawImageStream = images.getClass().getResourceAsStream("/resources/" + imageFileNames[i]);
                        ByteArrayOutputStream tempBytes = new ByteArrayOutputStream();
                        int readByte = 0;

                        if (rawImageStream != null) {
                            while ((readByte = rawImageStream.read()) != -1) {
                                tempBytes.write(readByte);
                            }
                            rawImageStream.close();
                        }
                        rawImageBytes = tempBytes.toByteArray();

                    } catch (IOException ioe) {
                    }
                }
            } catch (IOException e) {
                // Icon file not found. Continue to load rest of the images.
            }
        }
    }

    /**
     * Retrieves string with specified index from UiResources class.
     *
     * @param index Index of requested string.
     * @return String with specified index or an empty string if such string
     * does not exist.
     */
    public static String getString(int index) {
        String result = null;
        Integer keyInt = new Integer(index);
        // Missing keys give "" and never null.
        if (textTable.containsKey(keyInt)) {
            result = (String) textTable.get(keyInt);
        } else {
            result = "";
        }

        return result;
    }

    // loading bt imgs
    private static void loadBluetoothImages() {
        int length = bluetoothImageIds.length;
        bluetoothImages = new Hashtable();
        for (int i = 0; i < length; i++) {
            Image img = null;
            String path = null;
            try {
                // Names without ".png" are read from the bluetooth subfolder with the extension
                // added. A name that already has ".png" is read from /resources. bluetoothImageIds
                // runs parallel to the names.
                if (bluetoothImageNames[i].indexOf(".png") == -1) {
                    path = "/resources/bluetooth/" + bluetoothImageNames[i] + ".png";
                } else {
                    path = "/resources/" + bluetoothImageNames[i];
                }
                img = Image.createImage(path);
                System.out.println("load bluetooth images: loading " + path);
                // An image that fails to load is simply absent from the table, so lookups by its
                // id return null.
                bluetoothImages.put(new Integer(bluetoothImageIds[i]), img);
            } catch (IOException e) {
                System.err.println("Load bluetooth images: chyba pri nacitani obrazku " + path);
            }

        }
    }

    /**
     * Public interface for bluetooth images
     */
    public static Image getBluetoothImage(int index) {
        // This requires loadBluetoothImages to have run; the table is created there.
        return (Image) bluetoothImages.get(new Integer(index));
    }

    /**
     * @return Raw bytes of the image loaded for index 27
     */
    public static byte[] getRawImageBytes() {
        return rawImageBytes;
    }

    /**
     * Loads application specific properties from the property file
     * given with ui parameter.
     *
     * @param file File containing properties that should be load.
     */
    private static void loadProperties(String file) throws IOException {
        // Read properties from the file
        DataInputStream stream = new DataInputStream(
                midlet.getClass().getResourceAsStream(file));
        // The whole resource is buffered first, then split into lines from memory. The same buffer
        // is reset and reused for line bytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int data = -1;

        // Read all data and store it into buffer
        while ((data = stream.read()) != -1) {
            buffer.write(data);
        }
        stream.close();

        ByteArrayInputStream properties = new ByteArrayInputStream(buffer.toByteArray());
        buffer.reset();
        data = -1;
        // Lines are cut only at '\n', so a final line with no trailing newline is never parsed or
        // stored. Bytes are collected per line and decoded as a whole, so multi-byte characters
        // are never split.
        while (properties.available() > 0 && (data = properties.read()) != -1) {
            if ((byte) data == '\n') {
                // Finished reading line
                String line = CryptoSMS.setText(buffer.toByteArray());
                line = line.trim();
                buffer.reset();

                // Blank lines and lines starting with '#' after trimming are skipped as comments.
                if (line.length() != 0 && line.charAt(0) != '#') {
                    int equalSymbol = line.indexOf('=');
                    String key = line.substring(0, equalSymbol);
                    // The value drops one character after '=' and the last character of the
                    // trimmed line. For example, 17="Ready" stores Ready under 17. A line with no
                    // '=' makes substring throw, which ends this load early; the exception is
                    // caught in initialize.
                    String value = line.substring(equalSymbol + 2, line.length() - 1);
                    try {
                        // Only numeric keys are kept. Because Hashtable.put replaces, a key
                        // repeated in a later file overrides the earlier text.
                        Integer id = new Integer(Integer.parseInt(key));
                        textTable.put(id, value);
                    } catch (NumberFormatException nfe) {
                        // Corrupted properties entry
                    }
                }
            } else {
                // Not a line end, part of the current line
                buffer.write(data);
            }
        }
    }
}
