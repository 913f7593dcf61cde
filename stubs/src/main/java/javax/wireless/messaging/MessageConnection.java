/*
 * Stand-in for WMA (JSR 120) javax.wireless.messaging.MessageConnection, which no registry
 * serves: the members SmsTransport calls only. Served by org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String BINARY_MESSAGE = "binary";

	/** A new message of the type to the address "sms://NUMBER:PORT". */
	Message newMessage(String type, String address);

	void send(Message msg) throws IOException;

	/** Blocks until a message is there; only on a server connection ("sms://:PORT"). */
	Message receive() throws IOException;

	void setMessageListener(MessageListener listener) throws IOException;
}
