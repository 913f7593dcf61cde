/*
 * Shows the progress of a Bluetooth receive. The constructor builds three text lines, registers
 * the form as the connector's listener and starts connector operation 20. The connector then
 * reports through onMessage, whose codes fill the status, detail and extra lines, open a
 * BackupSelectForm for a received record, or raise alerts. Cancel closes the server and returns to
 * the main screen. The other BtListener callbacks do nothing.
 */
package unnamed;

import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Bluetooth receive screen
 */
public final class ConnectStatusForm extends Form implements BtListener, CommandListener {
    private CryptoSMS app;
    private BluetoothConnector connector;
    private Command backCommand = null;
    private Command cancelCommand = null;
    private StringItem statusItem;
    private StringItem detailItem;
    private StringItem extraItem;
    
    public ConnectStatusForm(CryptoSMS app)
    {
            super(app.getTextResource(10002));
            
            this.app = app;
            setCommandListener(this);
            
            // prepare commands
            backCommand = new Command(
                    app.getTextResource(10021),
                    Command.SCREEN,
                    1
            );
            cancelCommand = new Command(
                    app.getTextResource(10000),
                    Command.BACK,
                    1
            );

            // save a reference to the bluetooth connector
            connector = app.getBtConnector();

            // add the appropriate commands
            addCommand(cancelCommand);

            // initialize members
            this.app = app;
            statusItem = new StringItem("", "");
            
            statusItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            append(statusItem);

            detailItem = new StringItem("", "");
            detailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);

            append(detailItem);

            // add the status text item for information
            extraItem = new StringItem("", "");
            extraItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);

            append(extraItem);

            // The listener is set before execute, so messages the operation sends once started
            // reach this form.
            connector.setListener(this);
            connector.execute(20);
    }
    
    public final void commandAction(Command c, Displayable d) {
            // The displayable is not checked, so this handler also reacts to the static reply
            // command of BackupSelectForm; the null test covers the case where that command has
            // not been created.
            if (BackupSelectForm.replyCommand != null &&
                    c == BackupSelectForm.replyCommand) {
                    app.renewDataFromReceivedRecord();
            }

            if (c == cancelCommand || c == backCommand) {
                    // Any failure while closing the server is swallowed, so the return to the main
                    // screen still happens.
                    try {
                        if (connector != null) {
                                connector.closeServer();
                        }
                    } catch (Exception ex) {
                            // disregard exceptions
                    }

                    // go back to main screen
                    app.toMain();
            }
    }

    
    
    //---- implementation of BtListener ----
    
    public final void onSearchStarted() {}

    public final void onDeviceFound(String deviceName) {}

    public final void onInquiryCompleted(int discType) {}
    
    public final void onSearchComplete(int status) {}
    
    public final void onServiceStateChanged(UUID uuid, boolean enabled) {}
    
    public final void onError(int code, String description) {}
    
    public final void onMessage(int code, String data) {
        // Codes 1000 to 1020 replace the status line; 1030 to 1080 and 1100 replace the detail
        // line; 1090 writes the extra line. Only 1050 and 1090 use data, appended after the
        // resource text. Codes not listed are ignored.
        switch (code) {
            case 1000:
                // set status item
                statusItem.setText(app.getTextResource(10022));
                break;

            case 1010:
                statusItem.setText(app.getTextResource(10023));
                break;

            case 1020:
                statusItem.setText(app.getTextResource(10024));
                break;

            case 1030:
                detailItem.setText(app.getTextResource(10025));
                break;

            case 1040:
                detailItem.setText(app.getTextResource(10026));
                break;

            case 1050:
                detailItem.setText(
                    app.getTextResource(10030) + data
                );
                break;

            case 1060:
                detailItem.setText(app.getTextResource(10028));
                break;

            case 1070:
                detailItem.setText(app.getTextResource(10029));
                break;

            case 1080:
                detailItem.setText(app.getTextResource(10033));
                break;

            case 1090:                      
                extraItem.setText(app.getTextResource(10032) + data);
                break;

            case 1100:
                detailItem.setText(app.getTextResource(10031));
                break;

            // show the received record
            case 1110:
                BackupSelectForm details;

                // The new form gets this form and cancelCommand along with the current backup
                // record.
                details = new BackupSelectForm(
                        app,
                        app.getCurrentBackupRecord(),
                        this,
                        cancelCommand
                );

                app.setScreen(details);
                break;

            case 1120:
                // Codes 1120 to 1140 each show an alert over the current screen with the same -2
                // timeout argument and leave the text lines unchanged.
                app.setAlertOverScreen(app.getTextResource(10053), -2);
                break;

            case 1130:
                app.setAlertOverScreen(app.getTextResource(10055), -2);
                break;

            case 1140:
                app.setAlertOverScreen(app.getTextResource(10054), -2);
                break;
        }
    }
}
