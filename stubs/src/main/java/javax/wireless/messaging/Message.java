/*
 * Stand-in for WMA (JSR 120) javax.wireless.messaging.Message, which no registry serves: the
 * members SmsTransport calls only.
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {

	/** The destination of a message to send, the origin ("sms://NUMBER:PORT") of a received one. */
	String getAddress();

	/** The time a received message was sent; null for a message not received. */
	Date getTimestamp();
}
