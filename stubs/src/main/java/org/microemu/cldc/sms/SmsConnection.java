/*
 * Stand-in for a phone's WMA (JSR 120) SMS connection and the SMS network behind it, which no
 * registry serves. Instances on one machine (separate JVMs, or several in one JVM) exchange
 * binary messages through a shared folder. Read when a connection opens:
 *   sms.dir     the folder, default <java.io.tmpdir>/cryptosms-sms
 *   sms.number  this instance's own number, default +420000000001
 * A number is '+' (or "00") and digits, '*' or '#'; "00" is taken as '+'.
 * A message to number N, port P is a file in <sms.dir>/<N>/<P>/, written under a hidden
 * temporary name and renamed when complete. It waits there, across restarts, until the server
 * connection "sms://:P" of an instance whose number is N receives it, oldest first, and deletes
 * it. File (DataOutputStream): sender's number (UTF), sender's port (int, -1 for a client
 * connection), time sent (long, ms since 1970), payload length (int), payload.
 */
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class SmsConnection implements MessageConnection {

	private static final long POLL_MS = 200;

	private static int sequence;

	/** This instance's own number, the sender of what it sends. */
	private final String number;
	/** The server port, or -1 for a client connection. */
	private final int port;
	/** A client connection's "sms://NUMBER:PORT", the default destination. */
	private final String target;
	private final File root;
	/** Where the messages to this server connection wait; null for a client connection. */
	private final File inbox;

	private volatile boolean closed;
	private volatile MessageListener listener;
	private Thread poller;

	SmsConnection(String url) throws IOException {
		number = normalize(System.getProperty("sms.number", "+420000000001"));
		root = new File(System.getProperty("sms.dir",
				new File(System.getProperty("java.io.tmpdir"), "cryptosms-sms").getPath()));
		int p = portOf(url);
		if (hostOf(url).length() == 0) {
			if (p < 0) {
				throw new IllegalArgumentException("no port: " + url);
			}
			port = p;
			target = null;
			inbox = folder(number, p);
			inbox.mkdirs();
			if (!inbox.isDirectory()) {
				throw new IOException("cannot create " + inbox);
			}
		} else {
			port = -1;
			target = url;
			inbox = null;
		}
	}

	public Message newMessage(String type, String address) {
		// Only binary messages are made here. WMA also makes text messages, of type "text".
		if (!BINARY_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only binary messages: " + type);
		}
		return new SmsMessage(address != null ? address : target, null, null);
	}

	public void send(Message msg) throws IOException {
		checkOpen();
		if (!(msg instanceof SmsMessage) || msg.getAddress() == null) {
			throw new IllegalArgumentException("no message or no address");
		}
		String address = msg.getAddress();
		int p = portOf(address);
		// An address without a port is refused here, while WMA accepts one and sends an ordinary
		// SMS.
		if (p < 0) {
			throw new IllegalArgumentException("no port: " + address);
		}
		File to = folder(hostOf(address), p);
		to.mkdirs();
		long time = System.currentTimeMillis();
		File tmp = File.createTempFile(".new-", ".tmp", to);
		try {
			// There is no length limit on the payload here, unlike WMA, whose send throws
			// IllegalArgumentException for a payload beyond the protocol's maximum.
			byte[] data = ((SmsMessage) msg).getPayloadData();
			if (data == null) {
				data = new byte[0];
			}
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
				out.writeUTF(number);
				out.writeInt(port);
				out.writeLong(time);
				out.writeInt(data.length);
				out.write(data);
			}
			// The name sorts by time sent; the temporary name's digits keep it unique.
			String name = String.format("%013d-%08d-%s.sms", time, nextSequence(),
					tmp.getName().substring(5, tmp.getName().length() - 4));
			if (!tmp.renameTo(new File(to, name))) {
				throw new IOException("cannot deliver to " + address);
			}
		} finally {
			tmp.delete();
		}
	}

	public Message receive() throws IOException {
		checkOpen();
		if (inbox == null) {
			throw new IOException("not a server connection");
		}
		while (!closed) {
			File[] files = waiting();
			for (int i = 0; i < files.length; i++) {
				// Renaming claims the file: of two receivers only one succeeds.
				File claimed = new File(inbox, "." + files[i].getName());
				if (files[i].renameTo(claimed)) {
					try {
						return read(claimed);
					} finally {
						claimed.delete();
					}
				}
			}
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				throw new InterruptedIOException("interrupted");
			}
		}
		throw new InterruptedIOException("connection closed");
	}

	public synchronized void setMessageListener(MessageListener l) throws IOException {
		checkOpen();
		if (inbox == null) {
			throw new IOException("not a server connection");
		}
		listener = l;
		if (l != null && poller == null) {
			poller = new Thread(new Runnable() {
				public void run() {
					poll();
				}
			}, "sms poller " + number + ":" + port);
			poller.setDaemon(true);
			poller.start();
		}
	}

	public void close() {
		closed = true;
		listener = null;
	}

	/** Tells the listener once about each message file that turns up, until closed. */
	private void poll() {
		Set<String> told = new HashSet<String>();
		while (!closed) {
			Set<String> present = new HashSet<String>();
			File[] files = waiting();
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				present.add(name);
				MessageListener l = listener;
				if (l != null && told.add(name)) {
					try {
						l.notifyIncomingMessage(this);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
			told.retainAll(present);
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The complete message files in the inbox, oldest first. */
	private File[] waiting() {
		File[] files = inbox.listFiles();
		if (files == null) {
			return new File[0];
		}
		int n = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".sms") && !files[i].getName().startsWith(".")) {
				files[n++] = files[i];
			}
		}
		files = Arrays.copyOf(files, n);
		Arrays.sort(files);
		return files;
	}

	private static Message read(File f) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			String sender = in.readUTF();
			int senderPort = in.readInt();
			long time = in.readLong();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			return new SmsMessage("sms://" + sender + (senderPort >= 0 ? ":" + senderPort : ""),
					new Date(time), data);
		}
	}

	private File folder(String num, int p) {
		return new File(new File(root, normalize(num)), String.valueOf(p));
	}

	private void checkOpen() throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
	}

	private static synchronized int nextSequence() {
		return sequence++;
	}

	private static String normalize(String num) {
		String n = num.trim();
		if (n.startsWith("00")) {
			n = "+" + n.substring(2);
		}
		if (!n.matches("\\+?[0-9*#]+")) {
			throw new IllegalArgumentException("not a phone number: " + num);
		}
		return n;
	}

	/** "NUMBER:PORT" of "sms://NUMBER:PORT". */
	private static String rest(String address) {
		if (!address.startsWith("sms://")) {
			throw new IllegalArgumentException("not an sms address: " + address);
		}
		return address.substring(6);
	}

	/** "NUMBER" of "sms://NUMBER:PORT", "" for a server address. */
	private static String hostOf(String address) {
		String rest = rest(address);
		int colon = rest.indexOf(':');
		return colon < 0 ? rest : rest.substring(0, colon);
	}

	/** PORT of "sms://NUMBER:PORT", -1 without one. */
	private static int portOf(String address) {
		String rest = rest(address);
		int colon = rest.indexOf(':');
		if (colon < 0) {
			return -1;
		}
		int p = Integer.parseInt(rest.substring(colon + 1));
		if (p < 0 || p > 65535) {
			throw new IllegalArgumentException("bad port: " + address);
		}
		return p;
	}

	/** A binary message: one to send, or one received with its origin and time. */
	static class SmsMessage implements BinaryMessage {

		private final String address;
		private final Date timestamp;
		private byte[] data;

		SmsMessage(String address, Date timestamp, byte[] data) {
			this.address = address;
			this.timestamp = timestamp;
			this.data = data;
		}

		public String getAddress() {
			return address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}
}
