package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Class implements the bluetooth search for CT backup service, sending
 * backup data to it and receiving backup data as a server via bluetooth.
 */
public final class BluetoothConnector implements Runnable, DiscoveryListener
{
	/** Discovered devices */
	private Vector devices;
	private Vector deviceClasses;
	
	/** Discovery agent for finding remote devices */
	private DiscoveryAgent agent;

	/** Service record that is used */
	private ServiceRecord serviceRecord;

	/** Listener notified of search and transfer progress */
	private BtListener listener;

	/** Common UUID for any service offered via this service. */
	public final static UUID serviceUuid = new UUID("fe9fd518578a11dbad340060b36e0fda", false);

	/** UUIDs searched for */
	private static final UUID uuidSet[] = {serviceUuid};

	/** Service attribute IDs used in the search key  */
    private static final int attrIDs[] = {0x0100,0x0101,0x0102};
	
	/** Current CryptoSMS action */
	private int action;
	
	/** Remote device object */
	private RemoteDevice remoteDevice;
	
	/** Application reference needed to send messages to application */
	private CryptoSMS app;

	/*=========================================================================*\
	** Server components
	\*=========================================================================*/
	// The server to be opened
	private StreamConnectionNotifier notifier;
	/** Incoming connection */
	private StreamConnection incoming;
	
	
	
	/*=========================================================================*\
	** Client components
	\*=========================================================================*/
	// Server connector
	private StreamConnection sc;
	
	/*=========================================================================*\
	** Constructors
	\*=========================================================================*/
	/**
	 * Default constructor for CryptoSMS's Bluetooth connection thread.
	 */
	public BluetoothConnector(CryptoSMS app) {
    	devices = new Vector();
    	deviceClasses = new Vector();
    	agent = null;
    	serviceRecord = null;
    	listener = null;
    	action = 0;
    	remoteDevice = null;
    	this.app = app;
    	notifier = null;
    	incoming = null;
    	sc = null;
    	
    	// If Bluetooth is unavailable the agent stays null: a device search then reports an
    	// inquiry error, and cancels do nothing.
    	try {
			LocalDevice local = LocalDevice.getLocalDevice();
			agent = local.getDiscoveryAgent();
		} catch (BluetoothStateException e) {		
		}		
	}
	
	
	/**
	 * Set the listener for this class.
	 * 
	 * @param listener Listener notified of search and transfer progress.
	 */
	public final void setListener(BtListener listener) {
		this.listener = listener;
	}


	/**
	 * Set the action do be taken by bluetooth connector once it gets executed.
	 * 
	 * @param action Action to take.
	 */
	public final void execute(int action) {
		this.action = action;
		System.out.println("BT Connector.execute: action " + action);		
		(new Thread(this)).start();
	}
	
	
	/**
	 * Thread's method.
	 */
	public final void run() {
		String url;
		// Actions 5 and 6 both search for the backup service on the selected remoteDevice; only
		// action 6 continues to sending once the search ends.
		if (action == 5 || action == 6) {
			System.out.println("BT Connector: looking for CT backup service");
	    	try {
	    		// Warn if no listener is set
	    		if (listener == null) {
	    			System.err.println("BTCOnnector: Run, look for ct backup service, view is null!");
	    		}
	    		System.out.println("BT Connector: search CT service. Running now ...");
	    		// searchServices returns at once; results arrive through servicesDiscovered and
	    		// serviceSearchCompleted on another thread.
	    		agent.searchServices(attrIDs, uuidSet, remoteDevice, this);
	    	} catch (BluetoothStateException e) {
	    		System.err.println("BT Connector look for CT Backup: bt state exception");	    		
			} catch (Exception e) {
				System.err.println("BT Connector look for CT backup: exception "+e.getClass().toString());
				e.printStackTrace();
			}
		} else if (action == 1) {
	    	System.out.println("BT Connector searching devices: started");
			// Devices and their classes are cleared together so the same index refers to a device
			// and its class.
			devices.removeAllElements();
			deviceClasses.removeAllElements();
			try {
				if (listener != null) {
					System.out.println("BT Connector searching devices: sending inquiry started");
					listener.onSearchStarted();
				}
		    	System.out.println("BT Connector searching devices: started inquiry");
				// No agent or a false return means the inquiry was not started, so no
				// inquiryCompleted callback will follow; the error is reported here instead.
				if (agent == null || !agent.startInquiry(DiscoveryAgent.GIAC,this))
				{	
					if (listener != null) {
						listener.onDeviceFound("No inq err 1");
						listener.onInquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
					}
					return;
				}
			} catch (BluetoothStateException e) {
				if (listener != null) {
					listener.onDeviceFound("No inq bse 1");
					listener.onInquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
				}
			}
		} else if (action == 10) {
			// Send the backup record to the found backup service.
			try {
				if (listener != null) {
					listener.onError(100,null);
				}
				// The record found by servicesDiscovered supplies the URL, with authentication and
				// encryption required.
				url = serviceRecord != null ? serviceRecord.getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false) : null;
				if (url != null) {
					// From here on the listener is used without a null check, so action 10
					// requires a listener to be set.
					listener.onError(120,url);
					if (url.length() > 0) {
						OutputStream output = null;
						try {
							listener.onError(140,null);
							sc = (StreamConnection) Connector.open(url);
							listener.onError(160,null);
							output = sc.openOutputStream();
							// The whole backup record is written in one call; the server side
							// reads until end of stream, so closing the stream marks the end of
							// the data.
							output.write(app.getBackupRecordToSend());
							listener.onError(180,null);
							output.close();
							sc.close();
							listener.onError(260,null);
							listener.onError(270,null);
						} catch (IOException ie) {
							// A failed send closes what it opened before reporting.
							try {
								if (output != null) {
									output.close();
								}
							} catch (IOException e) {
							}
							closeConnection();
							listener.onError(200,ie.getClass().toString());
						}
					}
				} else {
					listener.onError(220,null);
				}
			} catch (Exception e) {
				listener.onError(240,e.getClass().toString());
			}
		} else if (action == 20) {
			// The UUID in this URL must match serviceUuid and the name must match the string
			// checked in servicesDiscovered, or clients will not find this server.
			url = "btspp://localhost:fe9fd518578a11dbad340060b36e0fda;authenticate=true" +
					";encrypt=true;name=SMS 007 Bluetooth Backup";
			try {
				LocalDevice local = LocalDevice.getLocalDevice();
				listener.onMessage(1000,null);
				local.setDiscoverable(DiscoveryAgent.GIAC);
				listener.onMessage(1010,null);
			} catch (BluetoothStateException e) {
				listener.onMessage(1020,null);
				return;
			}
			try {
				listener.onMessage(1030,null);
				notifier = (StreamConnectionNotifier) Connector.open(url);
				listener.onMessage(1040,null);
			} catch (IOException e) {
				listener.onMessage(1050,e.getClass().toString());
				return;
			}
			try {
				listener.onMessage(1060,null);
				// acceptAndOpen blocks this thread until one client connects; only one connection
				// is served per execute(20).
				incoming = notifier.acceptAndOpen();
				listener.onMessage(1070,null);

		        DataInputStream input = incoming.openDataInputStream();
		        listener.onMessage(1080,null);
				int ch;
				int byteCount = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					// The loop reads byte by byte until end of stream; a read error ends reading
					// but keeps the bytes already received.
					while((ch = input.read()) != -1) {
						baos.write(ch);
						byteCount++;
					}
				} catch (IOException io) {
				}
				input.close();
				incoming.close();

                listener.onMessage(1090, "Received: "+byteCount+" bytes.");

                int result = app.recordReceived(baos.toByteArray());
                // Result codes from recordReceived are turned into listener messages; -5 and -2
                // share one message, and unknown codes are only logged.
                switch(result) {
                case -4:
                	listener.onMessage(1130, null);
                	break;
                case -5:
                case -2:
                	listener.onMessage(1120, null);
                	break;
                case -1:
                	listener.onMessage(1140, null);
                	break;
                case 0:
                	listener.onMessage(1110, null);
                	break;
                default:
                	System.err.println("Bluetooth Connector, server finished, strange situation "+result);
                	break;
                }
			} catch (IOException e) {
				// An incoming connection that failed while being read is closed here.
				try {
					if (incoming != null) {
						incoming.close();
					}
				} catch (IOException e2) {
				}
				listener.onMessage(1050,e.getClass().toString());
			}
		}
		
	}
	
	
	/**
	 * Selects device under supplied index as the remote device to connect.
	 * 
	 * @param idx Index to the discovered device.
	 */
	public final void selectDevice(int idx) {
		// An out-of-range index leaves the previously selected device unchanged.
		if (idx < 0 || idx >= devices.size()) {
			// Invalid index
		} else {
			remoteDevice = (RemoteDevice)devices.elementAt(idx);
		}
	}

	public final Object getDevice(int idx) {
		// Only the upper bound is checked; a negative index throws from elementAt.
		if (idx >= devices.size()) {
			return null;
		}
		return devices.elementAt(idx);
	}
	
	public final Object getDeviceClass(int idx) {
		if (idx >= deviceClasses.size()) {
			return null;
		}
		return deviceClasses.elementAt(idx);
	}
	
	public final int getDeviceCount() {
		return devices.size();
	}
	
	
	public final void setRemoteDevice(RemoteDevice remoteDevice) {
		this.remoteDevice = remoteDevice;
	}

	public final void cancelInquiry() {
		if (agent != null) {
			agent.cancelInquiry(this);
		}
	}
	
	public final void cancelServiceSearch(int transId) {
		if (agent != null) {
			agent.cancelServiceSearch(transId);
		}
	}
	
	
	/*=========================================================================*\
	** Discovery listener methods
	\*=========================================================================*/	
	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		System.out.println("BT Connector searching devices: device discovered");
		try {
			devices.addElement(remoteDevice);
			deviceClasses.addElement(deviceClass);
			if (listener != null) {
				listener.onDeviceFound(remoteDevice.getFriendlyName(false));
			}
		} catch (IOException e) {
			listener.onDeviceFound("FName fail");
		}
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		// The previous record is cleared first, so each batch of results decides availability on
		// its own.
		serviceRecord = null;
        boolean result = false;
        if (servRecord != null) {
            for (int i = 0, l = servRecord.length; i < l; i ++) {
            	DataElement dataElement = servRecord[i].getAttributeValue(0x0100);
            	if (dataElement != null) {
            		int type = dataElement.getDataType();
            		if (type == DataElement.STRING) {
            			String value = (String)dataElement.getValue();
            			// The last record whose attribute 0x0100 equals the service name wins.
            			if (value != null && value.equals("SMS 007 Bluetooth Backup")) {
            				result = true;
            				serviceRecord = servRecord[i];
            			}
            		}
            	}
            }
        }
		if (listener != null) {
			listener.onServiceStateChanged(serviceUuid,result);
		}
	}
	
	public final void serviceSearchCompleted(int transId, int respCode) {
		if (listener != null) {
			System.out.println("BT Connector: service search completed, i0 = "+respCode);
			listener.onSearchComplete(respCode);
		}
		// Chaining to sending happens only for action 6 and only after a completed or terminated
		// search with the backup reported available.
		if (action == 6 && (respCode == DiscoveryListener.SERVICE_SEARCH_COMPLETED || respCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED) && app.getCtBackupAvailable()) {
			// Continue with sending once the backup service is available
			execute(10);
		}
	}

	public final void inquiryCompleted(int discType) {
		
		if (listener != null) {
			System.out.println("BT Connector searching devices: device inquiry finished");
			listener.onInquiryCompleted(discType);			
		}
	}

	public final void closeServer() {
		try {
			// Closing the notifier makes a blocked acceptAndOpen in run fail, ending the server
			// thread through its IOException handler.
			listener.onMessage(1100,null);
			notifier.close();
		} catch (IOException e) {
		}
	}

	public final void closeConnection() {
		try {
			sc.close();
		} catch (Exception e) {
		}
	}
}
