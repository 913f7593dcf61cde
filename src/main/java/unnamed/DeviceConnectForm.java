/*
 * Shows a remote Bluetooth device's friendly name and address with a status line, and reacts to
 * search callbacks through the BtListener interface. onServiceStateChanged records whether the
 * connector's service UUID was found, and onSearchComplete then passes that flag to
 * showSearchStatus. The state change must therefore arrive before completion for the note to
 * reflect it. showSearchStatus rewrites the status text for the result code and appends a note
 * item; the other callbacks do nothing.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

public final class DeviceConnectForm extends Form implements BtListener	{

	private StringItem statusItem = null;

	/**
	 * Set only by onServiceStateChanged; it stays false until a matching callback reports the
	 * service.
	 */
	private boolean serviceFound = false;

	private static Font labelFont =Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private static Font valueFont =Font.getFont(Font.FACE_PROPORTIONAL, 
		Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	private static Font noteFont =Font.getFont(Font.FACE_PROPORTIONAL, 
		Font.STYLE_BOLD, Font.SIZE_SMALL);

	private CryptoSMS sms;

	public DeviceConnectForm(CryptoSMS s, RemoteDevice rd, 
		CommandListener cl, Command backCom)	{
        super(s.getTextResource(10034));
		sms = s;
		addCommand(backCom);
		setCommandListener(cl);
		StringItem item =new StringItem("", s.getTextResource(10035));
        item.setFont(labelFont);
        item.setLayout(Item.LAYOUT_DEFAULT);
        append(item);
        try	{
    		// The false argument lets the stack answer without contacting the device when it can;
    		// on IOException a fallback resource text is shown instead.
    		item =new StringItem("", rd.getFriendlyName(false));
	 	}catch (IOException ioe)	{
	 		item =new StringItem("", s.getTextResource(10036));
    	}
        item.setFont(valueFont);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        item =new StringItem("", s.getTextResource(10037));
        item.setFont(labelFont);
        item.setLayout(Item.LAYOUT_DEFAULT);
        append(item);
        item =new StringItem("", rd.getBluetoothAddress());
        item.setFont(valueFont);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        // Kept in a field because showSearchStatus later replaces its text in place.
        statusItem = new StringItem("", s.getTextResource(10011));
        statusItem.setFont(valueFont);
        statusItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(statusItem);
    }

    private static void appendNoteItem(Form f, CryptoSMS s)	{
    	StringItem item = new StringItem("", s.getTextResource(10039));
        item.setFont(noteFont);
        item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        f.append(item);	
    }

    /**
     * Static, so any form can reuse it with its own status item. For example,
     * SERVICE_SEARCH_NO_RECORDS sets one of the four error texts and then, through the default
     * branch, appends the generic note. A code that matches none of the constants leaves the text
     * unchanged but still appends that note.
     */
    public static void showSearchStatus(int respCode, Form f, 
    	StringItem item, CryptoSMS s, boolean serviceFound)	{
    		if ( respCode == DiscoveryListener.SERVICE_SEARCH_ERROR ) {
    			item.setText( s.getTextResource( 10010 ) );
    		}
    		if ( respCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED ) {
    			item.setText( s.getTextResource( 10012 ) );
    		}
    		if ( respCode == DiscoveryListener.SERVICE_SEARCH_NO_RECORDS ) {
    			item.setText( s.getTextResource( 10040 ) );
    		}
    		if ( respCode == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE ) {
    			item.setText( s.getTextResource( 10041 ) );
    		}
			System.out.println("Device details screen: service search completed with code " + respCode);
    		// Each call appends a new note item, so a second completion adds a second note.
    		switch ( respCode ) {
    			//service search completed
    			case DiscoveryListener.SERVICE_SEARCH_COMPLETED: {
    				item.setText( s.getTextResource( 10009 ) );
    				if ( serviceFound ) {
						StringItem item2 = new StringItem("", s.getTextResource(10038));
						item2.setFont(noteFont);
						item2.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
	        			f.append(item2);    
    				} else {
    					appendNoteItem(f, s);	
    				}			
    				break;
    			}
    			//any other result of the search gets the note item
    			default: {
    				appendNoteItem(f, s);
    			}
    		}    		
    }

	public final void onSearchStarted()	{
	}

	public final void onServiceStateChanged(UUID service, boolean found)	{
		// The comparison is by reference, so only the very object held in
		// BluetoothConnector.serviceUuid matches; other services are ignored.
		if ( service == BluetoothConnector.serviceUuid ) {
			serviceFound = found;
		}
	}

	public final void onSearchComplete(int respCode)	{
		showSearchStatus(respCode, this, statusItem, sms, serviceFound);
	}

	public final void onError(int errorCode, String errorStr)	{
	}

	public final void onMessage(int messageCode, String messageStr)	{
	}

	public final void onInquiryCompleted(int discType)	{
	}

	public final void onDeviceFound(String deviceName)	{
	} 

}
