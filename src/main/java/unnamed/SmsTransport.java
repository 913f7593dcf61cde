package unnamed;

import java.io.IOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Sends the queued records as binary SMS and hands the received ones to the MIDlet, both through
 * one WMA server connection on the application's port.
 */
public class SmsTransport extends QueueWorker implements MessageListener {

	/**
	 * volatile because init publishes it from the worker thread while stop reads it from other
	 * threads.
	 */
	private volatile MessageConnection connection;

	/**
	 * QueueWorker starts the thread, which runs init, before this constructor goes on: the port is
	 * checked first and handed on in the name, "sms://:PORT". A missing or bad port makes the
	 * constructor throw.
	 */
	public SmsTransport(CryptoSMS sms, String port) {
		super(sms, "sms://:" + checkPort(port));
	}

	private static int checkPort(String port) {
		// port must be non-null and is trimmed. A non-number throws NumberFormatException, an
		// IllegalArgumentException, and 0 passes.
		int p = Integer.parseInt(port.trim());

		if (p < 0 || p > 65535) {
			throw new IllegalArgumentException("bad port " + port);
		}

		return p;
	}

	protected boolean init() {
		try {
			MessageConnection conn = (MessageConnection) Connector.open(name);
			conn.setMessageListener(this);
			connection = conn;
		} catch (Exception e) {
			System.err.println("SmsTransport: " + e);
		}

		// False when opening failed; the exception has already been printed.
		return connection != null;
	}

	public void notifyIncomingMessage(MessageConnection conn) {
		synchronized (this) {
			// Only counts and wakes the worker, so the listener's thread never blocks;
			// processPending does the receive.
			pending++;
			notifyAll();
		}
	}

	/**
	 * Receives one message. The sender goes on as the bare number, without "sms://" and ":PORT",
	 * since Account.phoneIndex is keyed by it.
	 */
	protected void processPending() {
		try {
			Message msg = connection.receive();

			// Non-binary messages are received and dropped.
			if (msg instanceof BinaryMessage) {
				String address = msg.getAddress();

				if (address.startsWith("sms://")) {
					address = address.substring(6);
				}

				int colon = address.indexOf(':');

				if (colon >= 0) {
					address = address.substring(0, colon);
				}

				Date time = msg.getTimestamp();

				// A missing timestamp falls back to the time of receipt.
				sms.handleIncomingBinaryMessage(address, ((BinaryMessage) msg).getPayloadData(),
						time != null ? time.getTime() : System.currentTimeMillis());
			}
		} catch (Exception e) {
			System.err.println("SmsTransport receive: " + e);
		}
	}

	protected void processTask(Record rec) {
		boolean sent = false;

		try {
			// name ends in ":PORT"
			BinaryMessage msg = (BinaryMessage) connection.newMessage(MessageConnection.BINARY_MESSAGE,
					"sms://" + rec.getAddress() + name.substring(name.lastIndexOf(':')));
			msg.setPayloadData(rec.getData());
			connection.send(msg);
			sent = true;
		} catch (Exception e) {
			System.err.println("SmsTransport send: " + e);
		}

		// Exactly one handler runs for each record, after the connection calls have returned.
		if (sent) {
			sms.handleOutgoingOk(rec);
		} else {
			sms.handleOutgoingError(rec, rec.getDisplayName());
		}
	}

	/**
	 * Ends the worker and closes the connection, which also ends a receive under way.
	 */
	public void stop() {
		super.stop();

		try {
			// Null when init failed.
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
	}
}
