/*
 * Stand-in for WMA (JSR 120) javax.wireless.messaging.MessageListener, which no registry serves.
 */
package javax.wireless.messaging;

public interface MessageListener {

	/** Called once for each message that arrives; receive() then fetches it. */
	void notifyIncomingMessage(MessageConnection conn);
}
