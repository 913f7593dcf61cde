/*
 * Declares callbacks for Bluetooth device inquiry, service search, service state changes, errors
 * and messages, each carrying a code or name.
 */
package unnamed;

import javax.bluetooth.UUID;

public interface BtListener	{

	void onSearchStarted();
	
	void onDeviceFound(String deviceName);
	
	void onInquiryCompleted(int discType);
	
	void onSearchComplete(int respCode);
	
	void onServiceStateChanged(UUID service, boolean found);
	
	void onError(int errorCode, String errorStr);
	
	void onMessage(int messageCode, String messageStr);

}
