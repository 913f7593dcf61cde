/*
 * Implicit list of Bluetooth devices that either starts a fresh inquiry or lists devices the
 * connector already knows. Entries 0 and 1 are always a header and a separator, so connector
 * device i sits at list index i + 2. Choosing a device either opens a DeviceConnectForm and starts
 * connector operation 5, or, in send mode, selects the device and asks the app for data to send.
 * onSearch hands the connector to a ConnectionStatusForm and runs operation 6; its back and stop
 * commands return here. The connector has one listener at a time, so every screen switch
 * re-registers whichever screen must receive callbacks.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Show bluetooth device list
 */
public final class DeviceListForm extends List implements BtListener, CommandListener {
    private CryptoSMS app;
    private BluetoothConnector connector = null;
    private Command backCommand = null;
    private Command searchCommand = null;
    private Command cancelCommand = null;
    private Command stopCommand = null;
    /**
     * serviceSearchTransId is passed to cancelServiceSearch when leaving the device screen.
     */
    private int serviceSearchTransId = 1;
    private DeviceConnectForm deviceForm = null;
    private boolean connectOnSelect = false;
    private boolean sendMode = false;
    private ConnectionStatusForm searchForm = null;

    public DeviceListForm(CryptoSMS app, boolean startSearch, boolean connectOnSelect, boolean sendMode) {
        super(app.getTextResource(10004), List.IMPLICIT);
        
        int i, count;
        RemoteDevice rd;

        setFitPolicy(List.TEXT_WRAP_OFF);

        // prepare commands
        backCommand = new Command(app.getTextResource(10000), Command.BACK, 1);
        searchCommand = new Command(app.getTextResource(10020), Command.SCREEN, 1);
        // cancelCommand and stopCommand have the same label and type but are distinct objects, and
        // commandAction tells them apart by identity: cancel ends an inquiry, stop closes a
        // connection from the status form.
        cancelCommand = new Command(app.getTextResource(10001), Command.CANCEL, 1);
        stopCommand = new Command(app.getTextResource(10001), Command.CANCEL, 1);

        addCommand(backCommand);
        setCommandListener(this);

        this.app = app;
        this.connectOnSelect = connectOnSelect;
        this.sendMode = sendMode;

        // save a reference to the bluetooth connector
        connector = app.getBtConnector();
        connector.setListener(this);

        // do a search or just start listing available devices?
        if (startSearch) {
            // start inquiry
            System.out.println("List Devices Screen: calling bt connector execute");
            // Results arrive through onSearchStarted, onDeviceFound and onInquiryCompleted, which
            // rebuild the list from scratch.
            connector.execute(1);
        } else {
            // add available items from the connector
            append(app.getTextResource(10007), null);
            append("-----------", null);

            // getFriendlyName(false) uses the cached name without querying the device. On
            // IOException a placeholder is still appended, so list positions stay aligned with
            // connector indices.
            for (i = 0, count = connector.getDeviceCount(); i < count; i++) {
                rd = (RemoteDevice) connector.getDevice(i);
                
                try {
                    onDeviceFound(rd.getFriendlyName(false));
                } catch (IOException ioe) {
                    onDeviceFound("I/O Exception");
                }
            }
            
            addCommand(searchCommand);
        }
    }
    
    public final void commandAction(Command c, Displayable d) {
        // check if we're in the connection screen
        if (searchForm != null && d == searchForm) {
            if (c == backCommand) {
                int state = searchForm.getState();

                // return to the Bluetooth panel
                app.setScreen(this);
                
                // Only state 1 adds an alert after returning to the list.
                switch (state) {
                    case 1:
                        System.err.println("List devices screen: putting on the alert");
                        app.setAlertOverScreen(
                            app.getTextResource(10042),
                            2500
                        );
                        break;
                }

                // return connector to us
                this.connector.setListener(this);
                this.searchForm = null;
            }

            // Stop, unlike back, also closes the connection before this list takes the listener
            // back.
            if (c == stopCommand) {
                // return to the Bluetooth panel
                app.setScreen(this);

                // cancel connection
                this.connector.closeConnection();

                // return connector to us
                this.connector.setListener(this);
                this.searchForm = null;
            }

            return;
        }
        
        if (c == List.SELECT_COMMAND) {
            int i;
            
            i = getSelectedIndex();
            
            // the first two entries are the header and the separator
            if (i > 1) {
                // For example, selecting list index 4 picks connector device 2; indices 0 and 1
                // are ignored.
                i -= 2;
                
                RemoteDevice device;
                DeviceClass deviceClass = null;
                
                device = (RemoteDevice) connector.getDevice(i);
                deviceClass = (DeviceClass) this.connector.getDeviceClass(i);

                // connectOnSelect takes precedence over sendMode; with both false, selecting a
                // device does nothing.
                if (connectOnSelect) {
                    if (device != null && deviceClass != null) {
                        // move to the device info screen
                        deviceForm = new DeviceConnectForm(
                            app,
                            device,
                            this,
                            backCommand
                        );

                        app.setScreen(deviceForm);
                        // The listener switches to the device form before execute(5), so that
                        // operation reports to the new screen.
                        this.connector.setListener(deviceForm);

                        connector.setRemoteDevice(device);
                        connector.execute(5);
                    }
                } else if (this.sendMode) {
                    this.connector.selectDevice(i);
                    this.app.askForDataToSend(this);
                }
            }
        }

        // cancel search
        if (c == cancelCommand) {
            connector.cancelInquiry();
        }

        // backCommand is shared by this list, the device form and the status form. The status form
        // case has already returned above, so here d separates the device form from this list.
        if (c == backCommand) {
            // are we in the device screen?
            if (d == deviceForm) {
                // return to the device list
                app.setScreen(this);
                // The listener is not given back here; the next search command re-registers this
                // list before starting.
                connector.cancelServiceSearch(serviceSearchTransId);
                deviceForm = null;
            } else {
                // go back to main screen
                connector.cancelInquiry();
                app.toMain();
            }
        }

        // do a new search
        if (c == searchCommand) {
            // push inquiry
            connector.setListener(this);
            connector.execute(1);
        }
    }
    
    public final void onDeviceFound(String deviceName) {
        this.append(
	    deviceName,
            this.app.getImage(50006)
        );
    }

    public final void onSearchStarted() {
        // remove search command
        removeCommand(searchCommand);
        // deleteAll removes the header too, so header and separator are appended again to keep the
        // offset of 2.
        this.deleteAll();

        // add cancel command
        addCommand(cancelCommand);

        // set header
        this.append(
            app.getTextResource(10011),
            null
        );
        this.append("-----------", null);
    }

    public final void onInquiryCompleted(int discType) {
        removeCommand(cancelCommand);
        addCommand(searchCommand);

        // Only the header at index 0 is rewritten; any other discType leaves it showing the
        // search-in-progress text.
        if (discType == DiscoveryListener.INQUIRY_TERMINATED) {
            this.set(
                0,
                app.getTextResource(10012),
                null
            );
        } else if (discType == DiscoveryListener.INQUIRY_COMPLETED) {
            this.set(
                0,
                app.getTextResource(10009),                                
                null
            );
        } else if (discType == DiscoveryListener.INQUIRY_ERROR) {
            this.set(
                0,
                app.getTextResource(10010),
                null
            );
        }
    }

    public final void onSearchComplete(int type) {}

    public final void onServiceStateChanged(UUID uuid, boolean active) {}

    public final void onError(int code, String description) {}
    
    public final void onMessage(int code, String data) {}
    
    public final void onSearch() {
        // generate the screen
        this.searchForm = new ConnectionStatusForm(
                    app,
                    app.getTextResource(10003),
                    this,
                    backCommand,
                    stopCommand
        );

        app.setScreen(searchForm);
        // As with operation 5, the listener moves before execute(6), so the status form gets its
        // progress callbacks.
        connector.setListener(searchForm);
        connector.execute(6);
    }
}
