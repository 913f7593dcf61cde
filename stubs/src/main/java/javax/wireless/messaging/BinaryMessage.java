/*
 * Stand-in for WMA (JSR 120) javax.wireless.messaging.BinaryMessage, which no registry serves:
 * the members SmsTransport calls only.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

	byte[] getPayloadData();

	void setPayloadData(byte[] data);
}
