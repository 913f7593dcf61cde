/*
 * Runs an encrypted text-messaging app as a MIDlet. Contacts (Account) and messages (Record) live
 * in groups, and these, together with the password hashes, are serialized, enciphered under the
 * root password hash and written as the single record of store CPMST, while small settings use
 * plain stores of their own. startApp calls initialize, which reads those settings, reloads
 * messages that arrived before unlock, starts the SMS transport and leads to performStartup, where
 * a password form appears. sendPassword then dispatches on the low byte of the shared static state
 * to set up, unlock or change passwords; after unlock it rebuilds the groups and moves waiting
 * messages in. Outgoing text passes sendMessageRecord, cryptWithPassword and cryptData, which
 * wraps it in a 48-byte checked header, before it is queued. Incoming data goes through
 * handleIncomingBinaryMessage and is deciphered for display only when opened in openMessageEditor;
 * group edits, deletions and password changes end in saveAllData.
 */
package net.cynovel.cryptosms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Account;
import unnamed.BackupMenu;
import unnamed.BaseForm;
import unnamed.BlockCipher;
import unnamed.BlockRecord;
import unnamed.BluetoothConnector;
import unnamed.BuddyEditForm;
import unnamed.ComposeForm;
import unnamed.Contact;
import unnamed.DeviceListForm;
import unnamed.HttpRequestTask;
import unnamed.KeyedBlockCipher;
import unnamed.PasswordForm;
import unnamed.PasswordForm2;
import unnamed.QueueWorker;
import unnamed.Record;
import unnamed.RecordGroup;
import unnamed.RecordListScreen;
import unnamed.Sha256Digest;
import unnamed.SmsTransport;
import unnamed.SplashCanvas;
import unnamed.ToneStopper;
import unnamed.TransferProgressForm;
import unnamed.UiResources;

public class CryptoSMS extends MIDlet {

	/**
	 * 1 turns on removal of old messages each time saveData writes the message tree; values read
	 * back from storage outside 0..1 are ignored and the current value is kept.
	 */
	public static int autDelMes = 1;
	/**
	 * Index into the day table in saveData: 0 gives 1 day, 1 gives 3, 2 gives 7, 3 gives 14 and 4
	 * gives 30. 5 is accepted on load and falls to the default of 14.
	 */
	public static int autInterv = 2;

	/**
	 * These three flags are persisted as bytes 0, 1 and 2 of store CPMSA, in this order, by
	 * setAutostartup. performStartup reads them only when the app was started with push input
	 * waiting.
	 */
	public static int ringUponAutoStart = 1;
	public static int vibrateUponAutoStart = 1;
	public static int insideMelodyAutoStart = 0;

	public static int helpTickersAllowed = 1;

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, computed in long.
	 */
	public static final long day = 24L * 60L * 60L * 1000L;

	/**
	 * Messages received before the root password is entered; they are kept in store CPMSI and
	 * moved into the message tree by moveMessagesFromProvisToRegular.
	 */
	private static Vector pendingMessages;

	public static String fcVersion = null;

	public static String tonePath = null;

	public static String pathSeparator = null;

	public static String selectedToneName = null;

	public static final String AUDIO_MIDI = "audio/midi";

	/**
	 * cryptData handles only this cipher type and type 0, which copies the data unchanged with a
	 * header; any other type makes it return null.
	 */
	public static final int STORAGE_CIPHER = 4;


	/**
	 * The cipher types decryptWithKnownKeys tries, in this order, after the preferred one.
	 */
	private static int[] encryptionOrder = { 0, STORAGE_CIPHER, 2 };

	public static final String DEFAULT_INTERNATIONAL_PREFIX = "+420";

	private static String internationalPrefix = DEFAULT_INTERNATIONAL_PREFIX;

	public static final int CONFIRM_DELETE = 2;

	public static final int CONFIRM_CRYPT_SMS_MESSAGE = 4;

	/**
	 * Bit flags; both start set (2 + 4 = 6), so askForRecordDeletion asks for confirmation unless
	 * CONFIRM_DELETE is cleared.
	 */
	public static int confirmationState = CONFIRM_DELETE + CONFIRM_CRYPT_SMS_MESSAGE;

	/**
	 * The low byte is the screen-state code that sendPassword, back and performStartup switch on;
	 * setScreenState replaces only that byte and keeps the upper bits.
	 */
	public static int state = 0;


	/**
	 * Key of the root password hash in the passwords table. fallbackRootKey switches it to ROOT2
	 * when a loaded table has no entry under ROOT.
	 */
	public static String ROOT;
	public static String ROOT2;

	static {
		// key of the root password: "ROOT" framed by zero bytes
		byte [] zeroByte = new byte[1];
		zeroByte[0] = 0;
		byte [] rootBytes = "ROOT".getBytes();
		byte [] rootData = new byte[2 + rootBytes.length];
		System.arraycopy(zeroByte, 0, rootData, 0, 1);
		System.arraycopy(rootBytes, 0, rootData, 1, rootBytes.length);
		System.arraycopy(zeroByte, 0, rootData, 1 + rootBytes.length, 1);
		ROOT = new String(rootData);
		ROOT2 = "\uFFFD\uFFFDROOT\uFFFD\uFFFD";
	}

	/**
	 * The screen to show after the current action. Many methods set it and then call setCurrent
	 * with it, and openMessageEditor sets it to null so that nothing further is shown.
	 */
	private static Screen currentScreen;

	public static Display disp;

	/**
	 * Set by newGroup when a group is created from the contact editor, so that sendText and back
	 * can return to that same form.
	 */
	private static BuddyEditForm groupListScreen;

	/**
	 * Created as an SmsTransport in initConnection, it receives outgoing records through enqueue
	 * and is stopped in shutdown.
	 */
	private static QueueWorker connectionManager;

	/**
	 * The progress form of the download started in sendYesOrNo case 43; sendProgress,
	 * sendConnectionState and sendTotalSize do nothing while it is null.
	 */
	private static TransferProgressForm downloadScreen;

	/**
	 * Set once the root password is accepted. Before that, incoming messages go to pendingMessages
	 * and sendMessageRecord refuses to send.
	 */
	private static boolean dataLoaded;

	/**
	 * Set after CPMSI has been read, even if reading failed partway; saveMessages checks it so
	 * that the store is not overwritten before it has been read.
	 */
	private static boolean storeLoaded;

	/**
	 * Guards saveAllData: until a password table exists in memory, nothing is written over CPMST.
	 */
	private static boolean passwordsLoaded;

	/**
	 * Maps a name (ROOT for the root password, otherwise a contact name) to the hash of its
	 * password; the same bytes, split into ints, are the cipher key.
	 */
	public static Hashtable passwords = new Hashtable();

	/**
	 * Screen code that back uses for states 4, 11, 12 and 15; it is set by back(int).
	 */
	private static int backIndex;

	/**
	 * Appended to the about alert in sendSelectedIndex and sent as the key parameter of the
	 * download request in sendYesOrNo.
	 */
	public String key = "DownloadKey";
	public String locale = "Locale";

	public static Form runtimeForm;

	/**
	 * 0 before initialization, 1 paused, 2 running, 3 shut down; shutdown checks for 3 so that its
	 * work runs once.
	 */
	private int appState = 0;

	private static SplashCanvas loadingScreen = null;


	/**
	 * Deciphered main store, left by loadMainStore just after the password table; loadSettings
	 * reads accounts, messages and settings from it and then closes it.
	 */
	private ByteArrayInputStream restoreStream = null;

	/**
	 * True when PushRegistry reported a connection with input waiting at start; performStartup
	 * then rings, vibrates or plays a melody.
	 */
	private static boolean hasPushRegistrations = false;

	/**
	 * List position that back reselects when leaving state 31.
	 */
	private static int returnIndex = 0;

	private BluetoothConnector btConnector = null;

	private BackupMenu mainScreen = null;

	private boolean ctBackupAvailable = false;

	private BlockRecord currentBackupRecord = null;

	private boolean receivedRecordUsable = false;

	private String receivedRecordError = null;

	private byte[] backupRecordBytes;

	/**
	 * key and locale are cleared only when the system clock reads before the epoch; otherwise they
	 * keep their initial values.
	 */
	public CryptoSMS() {
		if (System.currentTimeMillis() < 0) {
			key = "";
			locale = "";
		}
	}

	/**
	 * The display is fetched on every call; initialization runs only on the first call, and a
	 * resume after pauseApp just marks the app running again.
	 */
	public void startApp() {
		disp = Display.getDisplay(this);
		if (appState == 0) {
			initialize();
		} else if (appState == 1) {
			appState = 2;
		}
	}

	/**
	 * Resets the static flags first, because the MIDlet's static fields outlive a single instance.
	 * The order matters: settings stores, provisional messages, transport, UI resources, then the
	 * startup screen.
	 */
	private synchronized void initialize() {
		if (appState == 0) {
			hasPushRegistrations = false;
			connectionManager = null;
			runtimeForm = null;
			dataLoaded = false;
			storeLoaded = false;
			passwordsLoaded = false;

			Account.loaded = false;
			Record.loaded = false;

			try {
				pendingMessages = new Vector();
				// Missing or short CPMSA keeps the defaults for any byte that is absent: a
				// one-byte record sets only ringUponAutoStart.
				byte[] autStartData = readRecord("CPMSA", false);
				if (autStartData != null) {
					if (autStartData.length > 0) {
						ringUponAutoStart = autStartData[0];
					}
					if (autStartData.length > 1) {
						vibrateUponAutoStart = autStartData[1];
					}
					if (autStartData.length > 2) {
						insideMelodyAutoStart = autStartData[2];
					}
				}

				byte[] helpData = readRecord("CPMSO", false);
				if (helpData != null && helpData.length > 0) {
					helpTickersAllowed = helpData[0];
				}

				byte[] prefixData = readRecord("CPMSPREF", false);
				if (prefixData != null && prefixData.length > 0) {
					// Decoded with the platform default charset, matching the getBytes() call in
					// setPrefix.
					internationalPrefix = new String(prefixData);
				}

				btConnector = new BluetoothConnector(this);


				// With true, only connections that have input waiting are listed, so a non-empty
				// result means a push message is pending.
				String[] connections = PushRegistry.listConnections(true);

				if (connections != null && connections.length > 0) {
					hasPushRegistrations = true;
				}

				// UiResources is initialized even when the transport failed, because the alert
				// shown next needs it.
				boolean initialized = initConnection();

				UiResources.initialize(this);

				// Without a transport the app shows alert 74 and closes itself at once.
				if (!initialized) {
					setAlert(74, 4096);

					destroyApp(false);
					notifyDestroyed();
					return;
				}

				fcVersion = System.getProperty("microedition.io.file.FileConnection.version");

				tonePath = System.getProperty("fileconn.dir.tones");

				pathSeparator = System.getProperty("file.separator");

				// Provisional messages are loaded before the texts and startup screen, so messages
				// received from now on can be appended to the list.
				synchronized (this) {
					loadMessages();
				}

				UiResources.loadTexts();


				// With splash image 31 present, the splash canvas runs on its own thread;
				// otherwise the startup screen is built right here.
				if (UiResources.getImage(31) != null) {
					String loadingText = UiResources.getString(470);
					loadingScreen = new SplashCanvas(this, UiResources.getImage(31), loadingText);

					disp.setCurrent(loadingScreen);

					new Thread(loadingScreen).start();
				} else {
					performStartup(false);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();

			} catch (Exception e) {
			}

			// The app is marked running even after an exception, so startApp never repeats this
			// block.
			appState = 2;
		}
	}

	/**
	 * dontShowLoading is true after a successful download, and then alert 97 is shown before the
	 * screen.
	 */
	public void performStartup(boolean dontShowLoading) {
		// No main store and no old password store means a first start, so screen 1 (set up a
		// password) is used; otherwise screen 2 asks for the password.
		if (readRecord("CPMST", true) == null && readRecord("CPMSP", false) == null) {
			currentScreen = UiResources.createScreen(1);
			setScreenState(1);
		} else {
			currentScreen = UiResources.createScreen(2);
			setScreenState(2);
		}

		// With no main store, restoreStream is null here, and loadStoreFromStream builds empty
		// master groups for both accounts and messages.
		if (readRecord("CPMST", true) == null) {
			loadSettings();
		}

		if (dontShowLoading) {
			disp.setCurrent(UiResources.createAlert(97, 0), currentScreen);
		} else {
			disp.setCurrent(currentScreen);


			// Signals only on the password-entry state after a push start. When ringing is on and
			// no custom melody is set, the bundled melody is played; a custom melody plays
			// regardless of the ring flag.
			if ((state & 0xFF) == 2 && hasPushRegistrations) {
				if (ringUponAutoStart != 0) {
					disp.flashBacklight(800);

					if (insideMelodyAutoStart == 0) {
						playStartupMelody(0);
					}
				}
				if (vibrateUponAutoStart != 0) {
					disp.vibrate(800);
				}
				if (insideMelodyAutoStart != 0) {
					playStartupMelody(1);
				}
			}
		}
	}

	/**
	 * what 0 plays the bundled MIDI resource; what 1 plays the melody in CPMSMEL and falls back to
	 * the bundled one when that store is empty.
	 */
	private void playStartupMelody(int what) {
		try {
			String contentType = AUDIO_MIDI;

			InputStream midiStream = null;
			if (what == 0) {
				midiStream = this.getClass().getResourceAsStream("/resources/fe2.mid");
			} else if (what == 1) {
				byte[] midiTone = readRecord("CPMSMEL", false);

				if (midiTone != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(midiTone);

					// stored melody: name, content type, size, then the data
					Contact.readString(bais);
					contentType = Contact.readString(bais);
					Contact.readInt(bais);

					midiStream = bais;
				} else {
					midiStream = this.getClass().getResourceAsStream("/resources/fe2.mid");
				}
			}

			// A missing resource ends quietly without sound.
			if (midiStream == null) {
				return;
			}

			playMidi(midiStream, contentType);

		} catch (IOException e) {
		}
	}

	/**
	 * Any exception from creating or starting the player is swallowed here.
	 */
	public void playMidi(InputStream midiStream, String contentType) {
		if (midiStream == null) {
			return;
		}

		try {
			playMidi(midiStream, contentType, null);
		} catch (Exception e) {
		}
	}

	/**
	 * The Player goes through realize and prefetch before start; loop count 1 plays the tune once.
	 * ToneStopper is always attached; a caller's listener is added after it.
	 */
	public void playMidi(InputStream midiStream, String contentType, PlayerListener listener) throws IOException, MediaException {
		if (midiStream == null) {
			return;
		}
		Player p = Manager.createPlayer(midiStream, contentType);

		p.addPlayerListener(new ToneStopper());

		if (listener != null) {
			p.addPlayerListener(listener);
		}

		p.realize();
		p.prefetch();

		p.setLoopCount(1);
		p.start();
	}

	/**
	 * The name is written with Contact.writeString so that getMelodyName can read it back with
	 * readString.
	 */
	public void writeMelodyName(String name) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Contact.writeString(baos, name);

			writeRecord("CPMSMELNAME", true, baos.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null when no name was stored or the stored bytes cannot be read as a string.
	 */
	public String getMelodyName() {
		byte[] nameBytes = readRecord("CPMSMELNAME", false);

		if (nameBytes == null) {
			return null;
		}

		ByteArrayInputStream bais = null;

		String name = null;

		bais = new ByteArrayInputStream(nameBytes);


		try {
			name = Contact.readString(bais);


		} catch (IOException io) {
		}

		return name;
	}

	/**
	 * CPMSI holds Records written back to back with no count, so reading continues until the
	 * stream is empty.
	 */
	private void loadMessages() {
		try {
			synchronized (this) {
				byte[] messages = readRecord("CPMSI", true);

				if (messages != null) {
					ByteArrayInputStream bais = null;

					bais = new ByteArrayInputStream(messages);


					while (bais.available() > 0) {
						Record r = new Record();
						r.read(bais);
						pendingMessages.addElement(r);
					}

				}
			}
		} catch (IOException io) {
			System.err.println("rRWPFRMS I/O Ex");
		}

		// Set even after an I/O error, so the records read up to that point are kept and later
		// saved again.
		storeLoaded = true;
	}

	/**
	 * Writes every pending Record, in list order, as the single record of CPMSI; loadMessages
	 * reads the same layout.
	 */
	private void saveMessages() {
		Vector messagesCopy = new Vector();

		if (pendingMessages == null) {
			return;
		}

		if (!storeLoaded) {
			return;
		}


		// The vector is copied under the lock so that serialization can run without blocking new
		// incoming messages.
		synchronized (this) {
			int messageCount = pendingMessages.size();

			for (int i = 0; i < messageCount; i++) {
				messagesCopy.addElement(pendingMessages.elementAt(i));
			}
		}

		int msgCount = messagesCopy.size();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Record message;


		try {
			for (int i = 0; i < msgCount; ++i) {
				message = (Record) messagesCopy.elementAt(i);

				message.write(baos);
			}
			baos.flush();
		} catch (IOException e) {
			System.err.println("wRWP IO ex");
			return;
		}

		byte[] toSave = baos.toByteArray();

		synchronized (this) {
			try {
				writeRecord("CPMSI", true, toSave);
			} catch (java.lang.Exception e) {
				System.err.println("wRWP ex " + e.getClass());
			}
		}
	}

	public void pauseApp() {
		appState = 1;
	}

	public void destroyApp(boolean b) {
		shutdown(false);
	}

	/**
	 * Appends a progress line to runtimeForm while it is set; the string id is resolved through
	 * UiResources and errors are ignored.
	 */
	private static void appendRuntimeText(int ID) {
		try {
			if (runtimeForm != null) {
				StringItem currentPart = new StringItem("", UiResources.getString(ID));
				currentPart.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
				runtimeForm.append(currentPart);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the transport first so that no more messages arrive during saving. The main store is
	 * written only when submitSaveOK is set, which happens on the confirmed exit in sendYesOrNo
	 * case 50.
	 */
	private synchronized void shutdown(boolean submitSaveOK) {
		if (appState != 3) {
			if (connectionManager != null) {
				connectionManager.stop();
				connectionManager = null;
			}

			try {
				saveMessages();

				if (passwordsLoaded && submitSaveOK) {
					saveAllData();
				}

				try {
					byte[] b;
					// The hash arrays are zeroed in place and stay in the table, so any later use
					// of passwords after shutdown sees all-zero hashes.
					if (passwords != null) {
						Enumeration e = passwords.keys();

						// wipe the password hashes from memory
						while (e.hasMoreElements()) {
							Object o = passwords.get(e.nextElement());
							if (o != null && o instanceof byte[]) {
								b = (byte[]) o;
								for (int i = 0, bl = b.length; i < bl; i++) {
									b[i] = 0;
								}
							}
						}
					}
				} catch (NoSuchElementException nsee) {
				}
			} catch (Exception e) {
				// On an error the thread waits up to 5 seconds on this object; the method is
				// synchronized, so the monitor is held as wait requires.
				try {
					this.wait(5000);
				} catch (InterruptedException ix) {
				}
			}

			appState = 3;
		}
	}


	/**
	 * Keeps the upper bits and replaces the low byte: state 0x0102 with type 5 becomes 0x0105.
	 */
	public void setScreenState(int type) {
		state = state & ~0xFF | type;
	}

	public void setScreen(Displayable d) {
		disp.setCurrent(d);
	}

	/**
	 * The alert also becomes currentScreen, so a later setCurrent(currentScreen) shows it again.
	 */
	public Alert setAlert(int type, int delay) {
		currentScreen = UiResources.createAlert(type, delay);

		disp.setCurrent(currentScreen);

		return (Alert) currentScreen;
	}


	/**
	 * The key comes from the stored hash under passwordName; a non-null passwordStr replaces it
	 * with the hash of that string. Type 0 may run without a key, while any other type returns
	 * null when no key is found.
	 */
	private byte[] cryptWithPassword(int type, int cipherFlags, byte[] data, int extra, String passwordName, String passwordStr) {
		byte[] raw = null;
		byte[] tempKey = null;

		if (passwordName != null) {
			tempKey = (byte[]) passwords.get(passwordName);
		}

		int[] intPassword = null;

		if (passwordStr != null) {
			byte[] passwordExact = hashPassword(getBytes(passwordStr));

			if (passwordExact != null) {
				tempKey = passwordExact;
			} else {
				return null;
			}
		}

		if (tempKey == null && type != 0) {
			return null;
		}

		if (tempKey != null) {
			// The hash bytes become ints for the cipher; cryptData takes the first half as key1
			// and the second half as key2.
			intPassword = new int[tempKey.length / 4];
			BlockCipher.bytesToInts(tempKey, intPassword);
		}

		raw = cryptData(type, cipherFlags, intPassword, data, extra);

		return raw;
	}

	/**
	 * Java masks a long shift count to six bits, so when i % 8 is 0 the shift of 64 acts as 0 and
	 * the lowest byte of base is used. i = 1 uses the top byte (shift 56), down to shift 8 for i =
	 * 7. The & 0xFF binds before ^, and b is changed in place and returned.
	 */
	private static byte[] xorWithKey(byte[] b, long base) {
		int bl = b.length;
		for (int i = 0; i < bl; i++) {
			b[i] = (byte) (b[i] ^ (base >>> (64 - 8*(i % 8))) & 0xFF);
		}

		return b;
	}

	/**
	 * Deciphers the whole message with the contact's stored hash and returns the time field from
	 * its header. 1 means not found: no hash, or fewer than 48 deciphered bytes.
	 */
	private static long readEncryptedTimestamp(byte[] data, String password) {
		byte[] storedHash = null;
		BlockCipher cipher = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream byteBaos = null;

		bais = new ByteArrayInputStream(data);

		if (password != null) {
			storedHash = (byte[]) passwords.get(password);

			if (storedHash == null) {
				return 1;
			}
		}

		// The hash must give at least 8 ints, that is 32 bytes, for the two 4-int halves copied
		// below.
		int[] intKey = new int[storedHash.length / 4];

		BlockCipher.bytesToInts(storedHash, intKey);

		byteBaos = new ByteArrayOutputStream();

		int[] key1 = new int[4];
		int[] key2 = new int[4];

		System.arraycopy(intKey, 0, key1, 0, 4);
		System.arraycopy(intKey, 4, key2, 0, 4);

		// Flag 1 is passed on every deciphering call in this class, and 0 on every enciphering
		// one.
		cipher = new KeyedBlockCipher("", key1, key2, 1);

		cipher.process(bais, byteBaos);
		cipher.reset();

		int kl = key1.length;

		for (int i = 0; i < kl; i++) {
			key1[i] = 0;
		}

		kl = key2.length;
		for (int i = 0; i < kl; i++) {
			key2[i] = 0;
		}

		byte[] tempData = byteBaos.toByteArray();

		long time = 1L;

		try {
			bais.close();
			bais = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		bais = new ByteArrayInputStream(tempData);
		byte[] check = new byte[32];


		// The header is 32 check bytes, then the 8-byte time; shorter output cannot hold it.
		if (tempData.length < 48) {
			return 1;
		} else {
			try {
				bais.read(check);


				time = Contact.readLong(bais);
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return time;
	}

	/*
	 * With extra bit 0 set, the data gets a 48 byte header before ciphering:
	 * 32 byte check (hash xored with the time), the time, the status and the length.
	 * With extra bit 2 set, that header is checked and stripped after deciphering.
	 */
	private byte[] cryptData(int type, int cipherFlags, int[] key, byte[] data, int extra) {
		byte[] raw = null;
		BlockCipher cipher = null;
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais;

		if (data == null) {
			return null;
		}

		// Every type except 0 needs a key.
		if (key == null && type != 0) {
			return null;
		}

		try {
			if ((extra & (1 << 0)) != 0) {

				ByteArrayOutputStream preBaos = new ByteArrayOutputStream();

				// The current time goes into the header and also masks the check bytes, so the
				// same text stored twice gets different check values.
				long base = System.currentTimeMillis();

				// For type 0 the check is 32 zero bytes, which the check on reading expects when
				// it copies only.
				if (type != 0) {
					byte[] check = xorWithKey(hashPassword(data), base);

					preBaos.write(check);
				} else {
					for (int i = 0; i < 32; i++) {
						preBaos.write(0);
					}
				}

				Contact.writeLong(preBaos, base);

				// The status is the top byte of extra: sendMessageRecord passes 1 | (0x28 << 24) =
				// 0x28000001, and 0x28000001 >>> 24 writes 0x28.
				Contact.writeInt(preBaos, extra >>> 24);

				Contact.writeInt(preBaos, data.length);
				preBaos.write(data);
				preBaos.close();

				bais = new ByteArrayInputStream(preBaos.toByteArray());
			} else {
				bais = new ByteArrayInputStream(data);
			}

			baos = new ByteArrayOutputStream();

			// Type 0 leaves halfLength at 0, so both key halves are empty and the data is copied
			// rather than ciphered.
			boolean copyOnly = false;

			int halfLength = 0;

			switch (type) {
			case STORAGE_CIPHER:
				halfLength = 4;
				break;
			case 0:
				copyOnly = true;
				break;
			default:
			}

			// With an 8-int key and halfLength 4, key1 gets ints 0..3 and key2 ints 4..7.
			int[] key1 = new int[halfLength];
			int[] key2 = new int[halfLength];

			if (key != null) {
				System.arraycopy(key, 0, key1, 0, halfLength);
			}

			if (key != null) {
				System.arraycopy(key, halfLength, key2, 0, halfLength);
			}

			switch (type) {
			case STORAGE_CIPHER:
				cipher = new KeyedBlockCipher("", key1, key2, cipherFlags);
				break;
			case 0:

				break;
			default:
				System.err.println("AC: ? Sifra " + type);

				return null;
			}


			if (!copyOnly) {
				cipher.process(bais, baos);

				cipher.reset();

				// The key halves are cleared after use; the caller's key array is left as it is.
				int kl = key1.length;
				for (int i = 0; i < kl; i++) {
					key1[i] = 0;
				}

				kl = key2.length;
				for (int i = 0; i < kl; i++) {
					key2[i] = 0;
				}
			} else {
				while (bais.available() > 0) {
					baos.write(bais.read());
				}
			}

			raw = baos.toByteArray();

			bais.close();
			bais = null;

			// On reading, the 48-byte header is parsed and removed; a failure in any check returns
			// null, which the callers treat as a wrong key or wrong cipher.
			if ((extra & (1 << 2)) != 0) {
				bais = new ByteArrayInputStream(raw);

				byte[] check = new byte[32];


				if (raw.length < 48) {
					return null;
				}

				bais.read(check);
				long timestamp = Contact.readLong(bais);

				int status = Contact.readInt(bais);

				int trueSize = -1;

				// A length beyond the deciphered data (raw.length - 48) means a wrong key.
				if ((trueSize = Contact.readInt(bais)) > raw.length - 48) {
					return null;
				}


				// The padding after the data must be shorter than 16 bytes: for 64 deciphered
				// bytes, trueSize must be 1..16.
				if (trueSize <= raw.length - 64) {
					return null;
				}

				// All bytes after the body must be zero; for trueSize 10 in 64 bytes, bytes 58..63
				// are checked.
				for (int i = trueSize + 48; i < raw.length; i++) {
					if (raw[i] != 0) {
						return null;
					}
				}

				byte[] body = new byte[trueSize];

				System.arraycopy(raw, 48, body, 0, trueSize);

				baos = null;

				byte[] verification;

				// The check is recomputed from the body and the stored time in the same way as
				// when writing, so only the right key and intact data match.
				if (!copyOnly) {
					verification = xorWithKey(hashPassword(body), timestamp);
				} else {
					verification = new byte[32];

					for (int i = 0; i < 32; i++) {
						verification[i] = 0;
					}
				}

				if (!compareByteArray(verification, check)) {
					return null;
				}

				// The status is put back in front, big-endian, as 4 bytes. Callers drop these 4
				// bytes, and decryptWithKnownKeys reads the flags from byte 3.
				raw = new byte[body.length + 4];

				for (int k = 0; k < 4; k++) {
					raw[k] = (byte) (status >>> (3 - k) * 8);
				}

				System.arraycopy(body, 0, raw, 4, body.length);

			}
		} catch (IOException ioe) {
			System.err.println("ac-IOex");
			return null;
		}

		return raw;
	}

	/**
	 * Reads the single record of storeName and deciphers it under the hash named passwordName.
	 * Throws CryptoException 2 for a missing or empty store and 1024 for a failed decryption, then
	 * returns the body without its 4 status bytes.
	 */
	private ByteArrayInputStream openEncryptedStream(String storeName, int keyIndex, String passwordName) throws CryptoException, RecordStoreException {
		byte[] data = null;
		byte[] encData = null;
		ByteArrayInputStream bais = null;

		data = readRecord(storeName, true);

		if (data != null) {
			encData = cryptWithPassword(STORAGE_CIPHER, 1, data, 4, passwordName, null);

			if (encData == null) {
				throw new CryptoException(1024);
			} else {

				byte[] trueEncData = new byte[encData.length - 4];
				System.arraycopy(encData, 4, trueEncData, 0, trueEncData.length);
				bais = new ByteArrayInputStream(trueEncData);
			}
		} else {
			throw new CryptoException(2);
		}

		return bais;
	}


	/**
	 * Each store name holds a single record, and this returns the first one found. It returns null
	 * when the store is missing and forceCreate is false, and also when the store is empty.
	 */
	private byte[] readRecord(String key, boolean forceCreate) {

		int recordCount = -1;
		byte[] data = null;

		try {
			synchronized (this) {
				RecordStore rs = null;

				// forceCreate true creates an empty store, and the empty store then yields null
				// just like a missing one.
				rs = RecordStore.openRecordStore(key, forceCreate);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);

				recordCount = -1;
				try {
					// Only the first record is read; writeRecord keeps exactly one record per
					// store.
					if (re.hasNextElement()) {
						recordCount = re.nextRecordId();
					}
				} catch (NoSuchElementException badEnum) {
					recordCount = -1;
				}


				if (recordCount != -1) {
					data = rs.getRecord(recordCount);
				}

				rs.closeRecordStore();
			}
		} catch (RecordStoreException rsx) {
		} catch (NullPointerException npe) {
		}
		return data;
	}

	/**
	 * Reads restoreStream in the order saveAllData wrote it: accounts (10), messages (30), then
	 * autDelMes and autInterv, each shown with a progress line.
	 */
	private void loadSettings() {
		appendRuntimeText(290);

		loadStoreFromStream(restoreStream, 10);

		appendRuntimeText(291);
		loadStoreFromStream(restoreStream, 30);

		appendRuntimeText(292);

		try {
			int autDel = Contact.readInt(restoreStream);
			int autInter = Contact.readInt(restoreStream);

			// Out-of-range settings are ignored and the current values stay in place.
			if (autDel >= 0 && autDel <= 1) {
				autDelMes = autDel;
			}

			if (autInter >= 0 && autInter <= 5) {
				autInterv = autInter;
			}
		} catch (IOException iox) {
			System.err.println("LACS I/O ex " + iox);
		} catch (Exception dataNotRead) {
			autDelMes = 1;
			autInterv = 2;
		}

		try {
			restoreStream.close();
		} catch (Exception e) {
		}
		restoreStream = null;
	}

	/**
	 * Loads one store in the older layout, which keeps group data and snapshot in two separately
	 * encrypted stores. A missing store still leaves a master group with sequence 2, created by
	 * createMasterGroup.
	 */
	private void loadStore(String storeName, String groupStoreName, int keyType) {
		long nextSequence = 4L;

		Vector groups = new Vector();
		Hashtable byName = new Hashtable();
		Vector freeSequences = new Vector();

		RecordGroup masterGroup = null;

		try {
			// Both old stores are enciphered under the root hash; a missing group store after a
			// readable data store keeps the master group read from the data store.
			ByteArrayInputStream bais = openEncryptedStream(storeName, 4, CryptoSMS.ROOT);

			masterGroup = new RecordGroup(bais);

			if (storeName.equals("CPMSB")) {
				Account.readAll(bais, masterGroup);
			} else if (storeName.equals("CPMSM")) {
				Record.readAllRecords(bais, masterGroup);
			}

			bais = openEncryptedStream(groupStoreName, 4, CryptoSMS.ROOT);

			nextSequence = Contact.readSnapshot(bais, freeSequences, groups);

		} catch (IOException iox) {
			System.err.println("fLL IOEx " + iox);
		} catch (RecordStoreException rsx) {
			// A store that cannot be opened starts with a fresh master group named by text 213.
			masterGroup = createMasterGroup(UiResources.getString(213), keyType);
		} catch (CryptoException cx) {
			switch (cx.getCode()) {

				case 2: {
					if (masterGroup == null) {
						masterGroup = createMasterGroup(UiResources.getString(213), keyType);
					}

					break;
				}

				default: {
				}
			}
		}


		// The master group always goes to index 0 of the group list, even when it came from
		// createMasterGroup.
		groups.insertElementAt(masterGroup, 0);

		if (storeName.equals("CPMSB")) {
			Account.nextSequence = nextSequence;

			Account.init(groups, masterGroup, freeSequences, byName);

			Account.loaded = true;
		} else if (storeName.equals("CPMSM")) {
			Record.nextSequence = nextSequence;

			Record.init(groups, masterGroup, freeSequences, byName);

			Record.loaded = true;
		}

		Contact.indexByName(masterGroup, groups, byName);
	}

	/**
	 * Reads one tree from the shared stream: the master group, its items (Accounts for 10, Records
	 * for 30), then the snapshot with the free sequences and the other groups. The stream stays
	 * open and positioned for the next call.
	 */
	private void loadStoreFromStream(ByteArrayInputStream bais, int keyType) {
		long nextSequence = 4L;

		Vector groups = new Vector();
		Hashtable byName = new Hashtable();
		Vector freeSequences = new Vector();

		RecordGroup masterGroup = null;

		try {
			// A null stream is handled like a missing store, so a fresh empty master group is
			// created.
			if (bais == null) {
				throw new CryptoException(2);
			}

			masterGroup = new RecordGroup(bais);

			if (keyType == 10) {
				Account.readAll(bais, masterGroup);
			} else if (keyType == 30) {
				Record.readAllRecords(bais, masterGroup);
			}

			nextSequence = Contact.readSnapshot(bais, freeSequences, groups);

		} catch (IOException iox) {
			System.err.println("fLL IOEx " + iox);
		} catch (CryptoException cx) {
			switch (cx.getCode()) {
				case 2: {
					if (masterGroup == null) {
						masterGroup = createMasterGroup(UiResources.getString(213), keyType);
					}
					break;
				}
				default: {
				}
			}
		}


		// The master group is put first, in front of the groups read from the snapshot.
		groups.insertElementAt(masterGroup, 0);

		if (keyType == 10) {
			Account.nextSequence = nextSequence;

			Account.init(groups, masterGroup, freeSequences, byName);

			Account.loaded = true;
		} else if (keyType == 30) {
			Record.nextSequence = nextSequence;

			Record.init(groups, masterGroup, freeSequences, byName);

			Record.loaded = true;
		}

		// The name index is rebuilt from the tree just installed, after init has replaced the
		// static lists.
		Contact.indexByName(masterGroup, groups, byName);
	}

	/**
	 * Applied after each password table load: if no hash is stored under ROOT, the table's root
	 * entry is looked up under ROOT2 from then on.
	 */
	private static void fallbackRootKey() {
		if (CryptoSMS.passwords == null) {
			return;
		}

		if (CryptoSMS.passwords.get(CryptoSMS.ROOT) == null) {
			CryptoSMS.ROOT = CryptoSMS.ROOT2;
		}
	}

	/**
	 * Deciphers the old separate password store with the key derived from the typed password.
	 * Returns 4 when the store is missing or the key does not match, 0 otherwise.
	 */
	private int loadPasswordStore(int[] key) {
		byte[] data = null;

		data = readRecord("CPMSP", true);

		if (data != null) {
			try {
				byte[] encData = null;

				encData = cryptData(STORAGE_CIPHER, 1, key, data, 4);

				if (encData == null) {
					return 4;
				} else {
					byte[] trueEncData = new byte[encData.length - 4];
					System.arraycopy(encData, 4, trueEncData, 0, trueEncData.length);
					int num;

					ByteArrayInputStream bais = new ByteArrayInputStream(trueEncData);
					// The count comes first: with 3, --num yields 2, 1 and 0, so exactly three
					// name and hash pairs are read.
					for (num = Contact.readInt(bais); --num >= 0;) {
						passwords.put(Contact.readString(bais), Contact.readBytes(bais));
					}

					passwordsLoaded = true;
					fallbackRootKey();
					bais.close();
				}
			} catch (IOException e) {
				System.err.println(e);
			}
		} else {
			return 4;
		}

		return 0;
	}

	/**
	 * Same result codes as loadPasswordStore, but the stream is kept in restoreStream after the
	 * password table so that loadSettings can read the rest.
	 */
	private int loadMainStore(int[] key) {
		byte[] data = null;

		data = readRecord("CPMST", true);

		if (data != null) {
			try {
				byte[] encData = null;

				encData = cryptData(STORAGE_CIPHER, 1, key, data, 4);

				if (encData == null) {
					return 4;
				} else {

					byte[] trueEncData = new byte[encData.length - 4];
					System.arraycopy(encData, 4, trueEncData, 0, trueEncData.length);

					// An I/O error while reading the table still returns 0, with the pairs read so
					// far in place.
					restoreStream = new ByteArrayInputStream(trueEncData);

					int num;

					for (num = Contact.readInt(restoreStream); --num >= 0;) {
						passwords.put(Contact.readString(restoreStream), Contact.readBytes(restoreStream));
					}

					passwordsLoaded = true;
					fallbackRootKey();
				}
			} catch (IOException e) {
				System.err.println(e);
			}
		} else {
			return 4;
		}

		return 0;
	}

	/**
	 * Digests the whole input through Sha256Digest and returns the digest bytes.
	 */
	private static byte[] hashPassword(byte[] in) {
		ByteArrayInputStream bais = new ByteArrayInputStream(in);

		ByteArrayOutputStream hashedKey = new ByteArrayOutputStream();

		Sha256Digest d = new Sha256Digest();

		d.process(bais, hashedKey);

		return hashedKey.toByteArray();
	}

	/**
	 * Returns 1 without change when the name already has a hash and force is false; otherwise
	 * stores the hash and returns the result of saveAllData.
	 */
	private int storePassword(String key, byte[] in, boolean force) {
		if (passwords.containsKey(key) && !force) {
			return 1;
		}

		byte[] out = hashPassword(in);

		passwords.put(key, out);


		return saveAllData();
	}

	/**
	 * Replaces the store as a whole: delete, recreate, add one record. readRecord relies on this
	 * single-record layout.
	 */
	private void writeRecord(String recordStoreName, boolean cipher, byte[] data) throws RecordStoreException {
		synchronized (this) {
			RecordStore store = null;

			// Writing CPMSP still goes ahead; the exception here is thrown and caught only to
			// print a stack trace of the caller.
			if (recordStoreName.equals("CPMSP")) {
				System.err.println("Save record to storage: writing to password store!!!");

				try {
					throw new CryptoException(1);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}

			if (data == null) {
				throw new RecordStoreException();
			}

			try {
				// A store that does not exist yet makes delete fail, which is ignored.
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (RecordStoreException rsex) {
			}

			store = RecordStore.openRecordStore(recordStoreName, true);

			try {
				store.addRecord(data, 0, data.length);
			} catch (RecordStoreException rsx) {
				store.closeRecordStore();
				throw rsx;
			}

			try {
				RecordEnumeration numberOfRecords = store.enumerateRecords(null, null, false);

				numberOfRecords.numRecords();

				numberOfRecords.nextRecordId();

				store.closeRecordStore();
			} catch (RecordStoreException rsx) {
				throw rsx;
			}
		}
	}

	/**
	 * Equal when the lengths and every byte match. A null a2 gives false, and a null a1 throws
	 * NullPointerException.
	 */
	public static boolean compareByteArray(byte[] a1, byte[] a2) {
		if (a2 == null) {
			return false;
		}

		if (a1.length == a2.length) {
			for (int i = 0; i < a1.length; ++i) {
				if (a1[i] != a2[i]) {
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * A wrong password shows alert 50 before returning false.
	 */
	public boolean testPassword(String passwordName, String password) {
		boolean matchesPassword = compareByteArray(hashPassword(getBytes(password)), (byte[]) passwords.get(passwordName));

		if (!matchesPassword) {
			disp.setCurrent(UiResources.createAlert(50, 0));
		}

		return matchesPassword;
	}

	public void setReturnIndex(int retIndex) {
		returnIndex = retIndex;
	}

	/**
	 * Validates the form flags first, then acts on the screen state in the low byte of state. It
	 * returns false when a check fails; otherwise it shows currentScreen, with an info alert when
	 * waiting messages were moved.
	 */
	public boolean sendPassword(String passwordName, String password, String oldPassword, int flags, boolean replace,
			Object[] actionData) {

		int alertType = 0;

		// With FLAG_BASE set, both FLAG_MATCH bits must be present; otherwise alert 51 is shown.
		if ((flags & PasswordForm2.FLAG_BASE) != 0) {
			if ((flags & PasswordForm2.FLAG_MATCH) != PasswordForm2.FLAG_MATCH) {
				alertType = 51;
			}
		}

		if ((flags & PasswordForm2.FLAG_TOO_SHORT) != 0) {
			alertType = 51;
		}

		// The old password has to match before the new hash replaces it. It replaces the stored
		// hash only when none was stored or replace is set.
		if (oldPassword != null && (flags & PasswordForm2.FLAG_OLD_PASSWORD) != 0) {
			if (!testPassword(passwordName, oldPassword)) {
				return false;
			}

			if (!passwords.containsKey(passwordName) || replace) {
				byte[] in = getBytes(password);

				byte[] out = hashPassword(in);

				passwords.put(passwordName, out);
			}
		}

		// FLAG_STORAGE overrides an earlier 51 with alert 54.
		if ((flags & PasswordForm2.FLAG_STORAGE) != 0) {
			alertType = 54;
		}

		if (alertType != 0) {
			disp.setCurrent(UiResources.createAlert(alertType, flags));

			return false;
		}

		int movedCount = 0;

		switch (state & 0xFF) {
			// First setup: passwordsLoaded is set before storePassword, so its saveAllData call
			// writes the first main store instead of returning early.
			case 1: {
				Displayable current = disp.getCurrent();

				current.removeCommand(UiResources.okCommand);

				runtimeForm = (BaseForm) current;
				runtimeForm.deleteAll();

				passwordsLoaded = true;

				storePassword(ROOT, getBytes(password), true);

				dataLoaded = true;

				movedCount = moveMessagesFromProvisToRegular();

				currentScreen = UiResources.createScreen(5);

				break;
			}

			// Unlock: the typed password's hash becomes the int key for the stores.
			case 2: {
				byte[] pureBytes = getBytes(password);
				byte[] hashedKey = hashPassword(pureBytes);

				// Rounds up: a 32-byte hash gives 8 ints, and a 33-byte one would give 9.
				int keyLength = hashedKey.length / 4;

				if (hashedKey.length % 4 != 0) {
					++keyLength;
				}

				int[] key = new int[keyLength];

				BlockCipher.bytesToInts(hashedKey, key);


				boolean hasPasswordStore = false;

				try {
					String[] storeNames = RecordStore.listRecordStores();

					if (storeNames != null) {
						for (int i = storeNames.length - 1; i >= 0; i--) {
							String storeName = storeNames[i];

							if (storeName.equals("CPMSP")) {

								hasPasswordStore = true;
							}
						}
					}
				} catch (Exception e) {
				}

				int status;

				// old installations keep the passwords in a store of their own
				if (hasPasswordStore) {
					status = loadPasswordStore(key);
				} else {
					status = loadMainStore(key);
				}

				// A wrong password returns false with no alert, and the password screen stays.
				if (status != 0) {
					return false;
				}

				currentScreen = (Screen) disp.getCurrent();

				runtimeForm = (BaseForm) currentScreen;

				runtimeForm.deleteAll();

				runtimeForm.removeCommand(UiResources.okCommand);
				runtimeForm.removeCommand(UiResources.backCommand);

				runtimeForm.append(new ImageItem("", UiResources.getImage(27), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, UiResources.getString(3)));

				runtimeForm.setTitle(UiResources.getString(286));

				appendRuntimeText(287);

				if (hasPasswordStore) {

					System.out.println("Password store from 103 case: calling load()");

					appendRuntimeText(290);

					// Old layout: accounts from CPMSB and CPMSB-G, messages from CPMSM and
					// CPMSM-G, then settings from CPMSC.
					loadStore("CPMSB", "CPMSB-G", 10);
					appendRuntimeText(291);

					loadStore("CPMSM", "CPMSM-G", 30);

					appendRuntimeText(292);

					try {
						ByteArrayInputStream bais = openEncryptedStream("CPMSC", 4, CryptoSMS.ROOT);

						int autDel = Contact.readInt(bais);
						int autInter = Contact.readInt(bais);

						if (autDel >= 0 && autDel <= 1) {
							autDelMes = autDel;
						}

						if (autInter >= 0 && autInter <= 5) {
							autInterv = autInter;
						}


					} catch (IOException iox) {
						System.err.println("LACS I/O ex " + iox);
					} catch (RecordStoreException rsx) {
					} catch (CryptoException cx) {
					}

					try {
						// the old stores go only once the main store holds what was read from them
						if (saveAllData() != 0) {
							throw new RecordStoreException();
						}

						System.out.println(" Mazeme store password_store");

						RecordStore.deleteRecordStore("CPMSP");

						System.out.println(" Mazeme store buddies_store");
						RecordStore.deleteRecordStore("CPMSB");

						System.out.println(" Mazeme store bg_store");
						RecordStore.deleteRecordStore("CPMSB-G");

						System.out.println(" Mazeme store messages_store");
						RecordStore.deleteRecordStore("CPMSM");

						System.out.println(" Mazeme store mg_store");
						RecordStore.deleteRecordStore("CPMSM-G");

					} catch (Exception e) {
						System.err.println(" Store from 103 case: exception " + e.getMessage());
					}
				} else {
					// New layout: the rest of the main store is still in restoreStream after
					// loadMainStore.
					loadSettings();
				}

				dataLoaded = true;

				movedCount = moveMessagesFromProvisToRegular();

				currentScreen = UiResources.createScreen(5);

				runtimeForm = null;

				break;
			}

			// Only stores the hash in memory and returns before the final screen switch.
			case 6: {
				byte[] in = getBytes(password);
				byte[] out = hashPassword(in);

				passwords.put(passwordName, out);

				setScreenState(6);
				return true;
			}

			// Changes the password named passwordName, writes the main store and goes to screen 7.
			case 9: {
				currentScreen = (Screen) disp.getCurrent();
				currentScreen.removeCommand(UiResources.okCommand);
				currentScreen.removeCommand(UiResources.backCommand);

				passwords.put(passwordName, hashPassword(getBytes(password)));

				runtimeForm = (BaseForm) currentScreen;
				runtimeForm.deleteAll();
				runtimeForm.append(new ImageItem("", UiResources.getImage(27), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, UiResources.getString(3)));
				runtimeForm.setTitle(UiResources.getString(288));

				appendRuntimeText(289);

				saveAllData();

				currentScreen = UiResources.createScreen(7);

				runtimeForm = null;

				break;
			}

			// Sets a contact's password; storePassword stores the same hash again and writes the
			// main store, then the screen remembered by getChangeBuddyPassword is shown.
			case 18: {
				passwords.put(passwordName, hashPassword(getBytes(password)));

				setScreenState(6);

				runtimeForm = (BaseForm) disp.getCurrent();
				runtimeForm.deleteAll();
				runtimeForm.removeCommand(UiResources.okCommand);
				runtimeForm.removeCommand(UiResources.backCommand);
				runtimeForm.append(new ImageItem("", UiResources.getImage(27), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, UiResources.getString(3)));
				runtimeForm.setTitle(UiResources.getString(288));

				storePassword(passwordName, getBytes(password), true);

				disp.setCurrent(currentScreen);

				break;
			}

			// Retry of opening a message with the password typed for it; actionData is the array
			// built by openMessageEditor.
			case 32:
			case 33:

				openMessageEditor(30, (Record) actionData[2], password, (RecordGroup) actionData[6],
						((Integer) actionData[7]).intValue(), ((Integer) actionData[8]).intValue());

				break;

			// Sending with a password typed just for this message; result 1 asks for a password
			// again on screen 34.
			case 34: {
				switch (sendMessageRecord(1, actionData, password)) {
					case 0: {
						currentScreen = UiResources.createScreen(5);
						setScreenState(5);

						break;
					}

					case 1: {
						currentScreen = UiResources.createScreenWithArgs(34, actionData);
						setScreenState(34);
						break;
					}
				}

				break;
			}

			default: {
				break;
			}
		}

		if (currentScreen != null) {
			if (movedCount > 0) {
				// The moved count goes into the top byte of the alert argument: 3 messages give 3
				// << 24 = 0x03000000.
				UiResources.createAlert(93, movedCount << 24);

				disp.setCurrent(UiResources.infoAlert, currentScreen);

				AlertType.INFO.playSound(disp);
			} else {
				disp.setCurrent(currentScreen);
			}
		}

		return true;
	}

	/**
	 * Resolves each waiting message to a contact, hands them all to the message tree in one
	 * operation 20 and returns how many there were. The pending list is emptied afterwards.
	 */
	public synchronized int moveMessagesFromProvisToRegular() {
		int moved = 0;

		if (pendingMessages != null) {
			int count = pendingMessages.size();

			Record p;
			String address;
			long foundTime = 1L;

			for (int i = 0; i < count; ++i) {
				p = (Record) pendingMessages.elementAt(i);

				if (p == null) {
					continue;
				}

				// A record without an address skips the lookup but still gets its label built.
				address = p.getAddress();

				if (address != null) {
					synchronized (this) {
						if (Account.phoneIndex != null) {
							Account account;

							account = (Account) Account.phoneIndex.get(address);

							if (account == null) {
								// An exact phone match is tried first, then a match by substring
								// of the stored numbers.
								account = findBySubstring(address);
							}

							if (account != null) {
								p.setDisplayName(account.getName());
								foundTime = readEncryptedTimestamp(p.getData(), account.getName());

								// 1 is the not-found value of readEncryptedTimestamp, so the
								// received time stays in that case.
								if (foundTime != 1) {
									p.setTimestamp(foundTime);
								}
							} else {

								// Bit 2 marks a sender with no matching contact, who is then shown
								// by number.
								p.flags2 |= 2;
								p.setDisplayName(address);
							}
						}
					}
				}

				p.buildLabel();
			}

			Record.getMasterGroup().handleOperation(20, pendingMessages, -1);

			moved = pendingMessages.size();

			pendingMessages.removeAllElements();
		}

		return moved;
	}

	/**
	 * type is the menu the index came from: 5 the main menu, 7 settings, 25 a submenu. The screen
	 * created is shown at the end.
	 */
	public void sendSelectedIndex(int type, int index) {
		System.out.println("sendSelectedIndex selected_index " + index + " type " + type);

		switch (type) {
			case 5: {
				switch (index) {
					case 0: {
						currentScreen = UiResources.createScreen(10);
						break;
					}
					case 1: {
						currentScreen = UiResources.createScreen(30);
						break;
					}
					case 2: {
						currentScreen = UiResources.createScreen(7);
						break;
					}
					case 3: {
						currentScreen = UiResources.createScreen(25);
						break;
					}
					case 4: {
						currentScreen = UiResources.createScreen(50);
						setScreenState(50);
						disp.setCurrent(currentScreen);
						break;
					}
				}
				break;
			}

			case 7: {
				switch (index) {
					case 0: {
						currentScreen = UiResources.createScreen(9);
						break;
					}
					case 1: {
						currentScreen = UiResources.createScreen(41);
						setScreenState(41);
						break;
					}
					case 2: {
						currentScreen = UiResources.createScreen(42);
						setScreenState(42);
						break;
					}
					case 3: {
						currentScreen = UiResources.createScreen(51);
						setScreenState(51);
						break;
					}
					case 4: {
						// Alert 92 gets the key field in parentheses appended to its text.
						Alert a = setAlert(92, 4096);

						if (key != null) {
							a.setString(a.getString() + " (" + this.key + ")");
						}
						// setAlert shows it; making it current again would make it return to itself
						return;
					}
					case 5: {
						currentScreen = UiResources.createScreen(57);
						setScreenState(57);
						break;
					}
					case 6: {
						currentScreen = UiResources.createScreen(UiResources.SCREEN_MENUSCREEN);

						mainScreen = (BackupMenu) currentScreen;
						setScreenState(UiResources.SCREEN_MENUSCREEN);
						break;
					}
				}

				disp.setCurrent(currentScreen);

				break;
			}

			case 25: {
				switch (index) {
					case 0: {
						currentScreen = UiResources.createScreen(62);
						break;
					}
					case 1: {
						currentScreen = UiResources.createScreen(63);
						break;
					}
					case 2: {
						currentScreen = UiResources.createScreen(64);
						break;
					}
					case 3: {
						currentScreen = UiResources.createScreen(65);
						break;
					}
					case 4: {
						currentScreen = UiResources.createScreen(66);
						break;
					}
				}
				break;
			}

			default: {
				break;
			}
		}

		disp.setCurrent(currentScreen);
	}

	/**
	 * type 11 or 12 creates a group for menuType 10 (contacts) or 30 (messages), and type 15
	 * renames the group in args[1]. A duplicate name stops the method before anything is saved.
	 */
	public void sendText(int type, int menuType, String name, Object[] args) {

		Vector groups = null;

		switch (type) {

			case 11:

			case 12: {
				RecordGroup newGroup = new RecordGroup(name, menuType);

				if (menuType == 10) {
					groups = Account.getGroups();

					if (isDuplicateName(groups, newGroup, name)) {
						return;
					}

					// assignSequence gives the group a sequence and returns the next free value,
					// which becomes the new counter.
					Account.nextSequence = RecordGroup.assignSequence(newGroup, Account.freeSequences, Account.nextSequence);

					groups.addElement(newGroup);
				} else if (menuType == 30) {
					groups = Record.getGroups();

					if (isDuplicateName(groups, newGroup, name)) {
						return;
					}

					Record.nextSequence = RecordGroup.assignSequence(newGroup, Record.freeSequences, Record.nextSequence);

					groups.addElement(newGroup);
				}

				newGroup.setExpanded(false);

				RecordGroup.sortGroup(groups);

				// A group made from the contact editor (12) returns to that editor; one made from
				// a list (11) rebuilds the list screen.
				if (type == 12) {
					if (menuType == 10) {
						groupListScreen.refreshGroupChoice();

						setScreenState(6);
						currentScreen = groupListScreen;
					}

				} else if (type == 11) {
					currentScreen = UiResources.createScreen(menuType);
				}

				break;
			}
			case 15: {
				RecordGroup changedRecord = (RecordGroup) args[1];

				groups = null;

				if (menuType == 10) {
					groups = Account.getGroups();
				} else if (menuType == 30) {
					groups = Record.getGroups();
				}

				if (isDuplicateName(groups, changedRecord, name)) {
					return;
				}

				changedRecord.setName(name);
				RecordGroup.sortGroup(groups);

				currentScreen = UiResources.createScreen(menuType);
				break;
			}
		}

		// OK and Back are removed from the input screen so that they cannot be pressed again while
		// saving.
		Displayable d = disp.getCurrent();

		d.removeCommand(UiResources.okCommand);
		d.removeCommand(UiResources.backCommand);

		saveAllData();

		disp.setCurrent(currentScreen);
	}

	/**
	 * Checks name against every group other than sample itself, so renaming a group to its own
	 * name passes. A clash shows alert 54.
	 */
	private boolean isDuplicateName(Vector groups, RecordGroup sample, String name) {
		RecordGroup group;

		if (groups != null) {
			int gc = groups.size();

			for (int i = 0; i < gc; ++i) {
				group = (RecordGroup) groups.elementAt(i);

				if (!sample.equals(group) && name.equals(group.getName())) {
					setAlert(54, 0);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Shows confirmation screen 19 naming the recipient; the answer comes back through sendYesOrNo
	 * case 19.
	 */
	public void sendMessage(Object[] args) {
		Record message = (Record) args[5];
		boolean groupMessage = (message.flags2 & 0x10) != 0;

		String nameDisplay = "";

		if (args[2] != null) {
			if (groupMessage) {
				if (args[2] instanceof RecordGroup) {
					nameDisplay = ((RecordGroup) args[2]).getName();
				}
			} else {
				if (args[2] instanceof Contact) {
					nameDisplay = ((Contact) args[2]).getName();
				}
			}
		}

		currentScreen = UiResources.createErrorScreen(19, args, nameDisplay);

		disp.setCurrent(currentScreen);
		AlertType.WARNING.playSound(disp);
	}

	/**
	 * Stores the message in the message tree as type 10 without sending it. It is enciphered with
	 * the contact's cipher when a hash is stored for the contact, and kept plain otherwise.
	 */
	public void saveMessage(Object[] args) {
		Record message = (Record) args[5];

		boolean groupMessage = (message.flags2 & 0x10) != 0;
		boolean attachmentMessage = (message.flags2 & 0x08) != 0;
		Account account = null;

		if (args[2] != null) {
			if (groupMessage) {
				message.body = ((RecordGroup) args[2]).getName();
			} else {
				message.displayName = (account = (Account) args[2]).getName();
			}
		}

		byte cipherType = 0;

		RecordGroup targetGroup = Record.getMasterGroup();

		if (!groupMessage) {
			if (account != null) {
				byte[] storedHash = null;

				storedHash = (byte[]) passwords.get(message.displayName);

				message.address = account.getPhone();

				if (storedHash == null) {
					cipherType = 0;
				} else {
					cipherType = account.getState();
				}
			} else {
				cipherType = 0;

				message.flags2 |= 2;
			}
		} else {
			message.body = ((RecordGroup) args[2]).getName();
		}

		message.setType(10);
		message.normalizeType();

		byte[] text = null;

		if (!attachmentMessage) {
			text = getText((String) args[4]);
		} else {
			text = message.attachment;
		}

		// Bit 0x20 is cleared so that the saved copy is kept and not removed after reading.
		if (((message.flags2 & 0x20) != 0)) {
			message.flags2 &= ~0x20;
		}

		// Only the first 350 bytes are kept: a 400-byte text becomes bytes 0..349.
		if (text.length > 350) {
			byte[] trimmed = new byte[350];

			System.arraycopy(text, 0, trimmed, 0, trimmed.length);

			text = trimmed;
		}

		message.buildLabel();

		// extra 1 adds the header with status 0; the key is looked up under displayName, the
		// contact's name.
		message.setData(cryptWithPassword(cipherType, 0, text, 1, message.displayName, null));

		targetGroup.handleOperation(10, message, -1);

		currentScreen = UiResources.createScreen(5);

		setScreenState(5);

		disp.setCurrent(UiResources.createAlert(96, 0), currentScreen);
	}

	/**
	 * Only type 10 is handled, by opening editor screen 6 on a new Account; any other type shows
	 * currentScreen as it was.
	 */
	public void newRecord(int type, int menuType) {

		Object[] args = null;

		switch (type) {
			case 10: {
				args = new Object[1];
				args[0] = new Account();
				currentScreen = UiResources.createScreenWithArgs(6, args);

				break;
			}

			default: {
			}
		}

		disp.setCurrent(currentScreen);
	}

	public void back(int howBack) {
		backIndex = howBack;

		back();
	}

	/**
	 * The flags are saved as three bytes to CPMSA, which initialize reads back in the same order.
	 */
	public void setAutostartup(boolean ring, boolean vibrate, boolean insideMel) {
		if (ring) {
			ringUponAutoStart = 1;
		} else {
			ringUponAutoStart = 0;
		}

		if (vibrate) {
			vibrateUponAutoStart = 1;
		} else {
			vibrateUponAutoStart = 0;
		}

		if (insideMel) {
			insideMelodyAutoStart = 1;
		} else {
			insideMelodyAutoStart = 0;
		}

		byte[] output = new byte[3];
		output[0] = (byte) ringUponAutoStart;
		output[1] = (byte) vibrateUponAutoStart;
		output[2] = (byte) insideMelodyAutoStart;

		try {
			writeRecord("CPMSA", true, output);
		} catch (Exception e) {
		}
	}

	public void writeMelody(byte[] melodyData) {
		try {
			writeRecord("CPMSMEL", true, melodyData);
		} catch (Exception e) {
		}
	}

	/**
	 * Chooses the parent screen for the current state. States with no case, and state 12 unless
	 * backIndex is 10, show currentScreen again.
	 */
	public void back() {
		boolean selectReturn = false;

		switch (state & 0xFF) {
			case 4:
				currentScreen = UiResources.createScreen(backIndex);
				break;
			case 6:
				currentScreen = UiResources.createScreen(10);
				break;
			case 7:
				currentScreen = UiResources.createScreen(5);
				break;
			case 9:
			case 41:
			case 42:
			case 51:
			case 57:
				currentScreen = UiResources.createScreen(7);
				setScreenState(7);
				break;
			case 10:
				currentScreen = UiResources.createScreen(5);
				break;
			case 11:
				currentScreen = UiResources.createScreen(backIndex);
				break;
			case 12:
				if (backIndex == 10) {
					currentScreen = groupListScreen;
					setScreenState(6);
				}
				break;
			case 15:
				currentScreen = UiResources.createScreen(backIndex);
				break;
			// Leaving a contact's password form: state 6 is restored and the remembered contact
			// screen in currentScreen is shown.
			case 18:
				setScreenState(6);
				break;
			case 25:
				currentScreen = UiResources.createScreen(5);
				break;
			// 31 shares the branch below and in addition reselects returnIndex in the rebuilt
			// list.
			case 31:
				selectReturn = true;
				// falls through
			case 26:
			case 32:
			case 33:
				currentScreen = UiResources.createScreen(30);
				if (selectReturn && currentScreen != null) {
					((RecordListScreen) currentScreen).selectItem(returnIndex);
				}
				break;
			case 30:
				currentScreen = UiResources.createScreen(5);
				break;
			// The compose screen is rebuilt from the args held by the list screen now shown.
			case 37:
				currentScreen = UiResources.createScreenWithArgs(4, ((RecordListScreen) disp.getCurrent()).args);
				break;
			case 62:
				currentScreen = UiResources.createScreen(25);
				break;
			default:
				break;
		}

		disp.setCurrent(currentScreen);
	}

	/**
	 * Opens compose screen 4 for a group. menuType 10 starts a new group message (flag 16 = 0x10),
	 * and 37 turns the message held by the current list screen into a group message. Other types
	 * return at once.
	 */
	public void sendToGroup(int menuType, RecordGroup destination, String destinationName) {
		if (menuType != 10 && menuType != 37) {
			return;
		}

		Object[] args = null;

		Record message = null;

		// args layout for screen 4: [1] menu type, [2] destination, [3] member count, [4] text,
		// [5] message Record.
		if (menuType != 37) {
			args = new Object[6];
			args[1] = new Integer(menuType);
			args[4] = "";
			message = new Record("GroupMessage", null, destination.getName(), 11, 16, null, System.currentTimeMillis());

			args[5] = message;
		} else {
			args = ((RecordListScreen) disp.getCurrent()).args;
			message = (Record) args[5];

			message.flags2 &= ~0x80;
			message.flags2 |= 0x10;
			message.body = destination.getName();
		}

		args[2] = destination;
		args[3] = new Integer(destination.size());

		message.buildLabel();

		currentScreen = UiResources.createScreenWithArgs(4, args);

		disp.setCurrent(currentScreen);
	}

	/**
	 * Opens compose screen 4 for one contact. 10 is a new message, 30 one with flag 0x80, 37
	 * retargets the message of the current list screen, and 266 sends the contact's details as an
	 * attachment. Any other type shows nothing.
	 */
	public void sendToRecord(int type, Contact contact) {

		Object[] args = null;
		Record message;

		if (type != 37) {
			args = new Object[6];
			args[1] = new Integer(type);
			args[4] = "";
		} else {
			args = ((RecordListScreen) disp.getCurrent()).args;
		}
		args[2] = contact;

		if (type == 10 || type == 37 || type == 30 || type == 266) {
			switch (type) {

				case 10: {
					message = new Record(((Account) contact).getPhone(), contact.getName(), null, 11, 0, null, System.currentTimeMillis());
					args[5] = message;
					break;
				}
				case 30: {
					message = new Record(null, null, null, 11, 128, null, System.currentTimeMillis());
					args[5] = message;
					break;
				}
				case 37: {
					message = (Record) args[5];

					message.flags2 &= ~0x80;
					message.flags2 &= ~0x10;

					message.displayName = contact.getName();
					message.address = ((Account) contact).getPhone();

					message.buildLabel();

					break;
				}
				// Flags 136 = 0x80 | 0x08, where 0x08 marks an attachment; args[1] becomes 10 and
				// args[2] null, as for a message with no contact.
				case 266: {
					message = new Record(null, null, null, 11, 136, null, System.currentTimeMillis());

					args[5] = message;
					args[1] = new Integer(10);

					packContactFields(message, (Account) contact);

					args[2] = null;
					break;
				}
			}

			if (args.length > 5 && (args[5] != null && args[5] instanceof Record)) {
				((Record) args[5]).buildLabel();
			}

			currentScreen = UiResources.createScreenWithArgs(4, args);

			disp.setCurrent(currentScreen);
		}
	}

	/**
	 * Packs name, phone, email and notes as successive strings into message.attachment, within 350
	 * bytes in total.
	 */
	private static void packContactFields(Record message, Account account) {
		if (message == null || account == null) {
			return;
		}

		String[] c = new String[4];

		c[0] = account.getName();
		c[1] = account.getPhone();
		c[2] = account.getEmail();
		c[3] = account.getNotes();

		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		ByteArrayOutputStream fieldOut = new ByteArrayOutputStream();
		int totalSize = 0;
		int cl = c.length;

		try {
			for (int i = 0; i < cl; i++) {
				fieldOut.reset();
				Contact.writeString(fieldOut, c[i]);
				byte[] fieldBytes = fieldOut.toByteArray();
				// A field that would pass 350 is skipped, while later ones can still fit: encoded
				// sizes 20, 15, 30 and 300 keep the first three (65) and drop the notes, since 65
				// + 300 = 365.
				if (totalSize + fieldBytes.length <= 350) {
					packed.write(fieldBytes);
					totalSize += fieldBytes.length;
				}
			}
			message.attachment = packed.toByteArray();
			message.summary = account.getName();
		} catch (IOException iox) {
			System.err.println("sCD IOEx");
		}

	}

	/**
	 * The contact editor is remembered for type 12 with menu 10, so sendText can refresh its group
	 * choice and return to it.
	 */
	public void newGroup(int type, int menuType) {
		if (type == 12 && menuType == 10) {
			groupListScreen = (BuddyEditForm) disp.getCurrent();
		}

		currentScreen = UiResources.createInputScreen(type, menuType);

		setScreenState(type);

		disp.setCurrent(currentScreen);

	}

	/**
	 * Sets state 18 so that sendPassword stores the typed password under buddyName; returnScreen
	 * is shown afterwards.
	 */
	public ComposeForm getChangeBuddyPassword(String buddyName, Screen returnScreen) {
		currentScreen = returnScreen;

		ComposeForm cf = UiResources.createPasswordScreen(true, buddyName, 6);

		cf.setTitle(cf.getTitle() + " " + buddyName);

		setScreenState(18);

		return cf;
	}

	/**
	 * args[1] carries the group that sendText case 15 renames.
	 */
	public void renameGroup(int menuType, RecordGroup group) {
		Object[] args = new Object[3];
		args[0] = new Integer(menuType);
		args[1] = group;
		args[2] = UiResources.getString(160) + " " + group.getName();

		currentScreen = UiResources.createScreenWithArgs(15, args);

		setScreenState(15);

		disp.setCurrent(currentScreen);

	}

	/**
	 * Appends one tree to out: 0 for accounts, 1 for messages. Returns -10 without a root hash, -5
	 * for another type, -20 when that tree was never loaded and -30 on an I/O error; otherwise it
	 * returns 0.
	 */
	public int saveData(int saveType, ByteArrayOutputStream out) {


		try {
			byte[] rootHash = (byte[]) passwords.get(CryptoSMS.ROOT);

			if (rootHash == null) {
				return -10;
			}

			RecordGroup[] aggregatedMasterGroups = { Account.getMasterGroup(), Record.getMasterGroup() };

			long[] aggregatedSequences = { Account.nextSequence, Record.nextSequence };

			Vector[] aggregatedFreeSequences = { Account.freeSequences, Record.freeSequences };

			Vector[] aggregatedGroups = { Account.getGroups(), Record.getGroups() };

			boolean[] aggregatedLoaded = { Account.loaded, Record.loaded };

			if (saveType >= aggregatedSequences.length) {
				return -5;
			}

			boolean allowed = aggregatedLoaded[saveType];


			if (!allowed) {
				return -20;
			}

			RecordGroup tree = aggregatedMasterGroups[saveType];

			if (tree != null) {
				synchronized (this) {

					if (saveType == 0) {
						appendRuntimeText(284);
					}

					if (tree == Record.getMasterGroup()) {
						appendRuntimeText(285);

						// Operation 800 runs on the message tree before it is written.
						tree.handleOperation(800, null, -1);

						// automatic removal of old messages
						if (autDelMes == 1) {
							int howMuchDays = 0;
							long autTimeRemove = CryptoSMS.day;

							switch (autInterv) {
								case (0): {
									howMuchDays = 1;
									break;
								}
								case (1): {
									howMuchDays = 3;
									break;
								}
								case (2): {
									howMuchDays = 7;
									break;
								}
								case (3): {
									howMuchDays = 14;
									break;
								}
								case (4): {
									howMuchDays = 30;
									break;
								}
								default: {
									howMuchDays = 14;
								}
							}

							// The int day count times the long day gives a long; autInterv 2 gives
							// 7 * 86,400,000 = 604,800,000 ms.
							autTimeRemove = howMuchDays * CryptoSMS.day;

							tree.handleOperation(400, new Long(autTimeRemove), -1);
						}
					}

					// The tree is written before the snapshot of sequences and groups, the order
					// loadStoreFromStream reads.
					Contact.writeGroup(tree, out);
				}
			}

			if (aggregatedGroups[saveType] != null) {
				if (aggregatedFreeSequences[saveType] != null) {
					Contact.writeSnapshot(aggregatedSequences[saveType], aggregatedFreeSequences[saveType], aggregatedGroups[saveType], out);
				}
			}
		} catch (IOException iox) {
			return -30;
		} catch (NullPointerException npe) {
			System.err.println("SD NPE");
		}

		return 0;
	}

	/**
	 * Saved to CPMSO as one byte, which initialize reads back.
	 */
	public void saveHelpStatus() {
		byte[] output = new byte[1];
		output[0] = (byte) helpTickersAllowed;

		try {
			writeRecord("CPMSO", true, output);
		} catch (Exception e) {
		}
	}

	/**
	 * Layout of the main store before encryption: the password count, then each name with its
	 * hash, then the account data, the message data, and finally autDelMes and autInterv.
	 * loadMainStore and loadSettings read back in exactly this order, so the two sides must change
	 * together. A store that cannot be written returns -30 or -40.
	 */
	public synchronized int saveAllData() {
		// Without a loaded password table nothing is written, and the existing CPMST stays as it
		// is.
		if (!passwordsLoaded) {
			return 0;
		}

		try {
			ByteArrayOutputStream whole = new ByteArrayOutputStream();

			try {
				appendRuntimeText(282);
				Enumeration e = passwords.keys();
				Contact.writeInt(whole, passwords.size());

				while (e.hasMoreElements()) {
					String key;
					Contact.writeString(whole, key = (String) e.nextElement());
					Contact.writeBytes(whole, (byte[]) passwords.get(key));
				}

			} catch (NoSuchElementException nsee) {
			}

			// Accounts before messages, the order loadSettings reads them in.
			saveData(0, whole);

			saveData(1, whole);

			Contact.writeInt(whole, autDelMes);
			Contact.writeInt(whole, autInterv);

			// extra 1 puts the header with status 0 in front, and the key is the root hash.
			byte[] encrypted = cryptWithPassword(STORAGE_CIPHER, 0, whole.toByteArray(), 1, CryptoSMS.ROOT, null);

			writeRecord("CPMST", true, encrypted);

		} catch (IOException io) {
			return -30;
		}

		catch (RecordStoreException rsx) {
			return -40;
		}


		return 0;
	}

	/**
	 * The transport is built with the app property Default-Port; a failure leaves
	 * connectionManager null and the method returns false.
	 */
	private boolean initConnection() {
		try {
			connectionManager = new SmsTransport(this, getAppProperty("Default-Port"));
		} catch (Exception e) {

			System.err.println("iSH: e" + e.getClass().getName());
		}

		if (connectionManager != null) {
			return true;
		}

		return false;
	}

	/**
	 * Sequence 2 marks a master group: askForRecordDeletion refuses to delete it, and deleteRecord
	 * removes items from everywhere when the owner has it.
	 */
	private static RecordGroup createMasterGroup(String name, int menuType) {
		RecordGroup listRoot;

		listRoot = new RecordGroup(name, menuType);


		listRoot.setSequence(2L);
		listRoot.setExpanded(true);

		return listRoot;
	}

	/**
	 * Handles answers of confirmation screens, with type naming the screen. For 10 and 30,
	 * passData is the array built by askForRecordDeletion.
	 */
	public void sendYesOrNo(int answer, int type, Object[] passData) {
		switch (type) {
			case 10:
			case 30: {
				boolean success = false;
				Alert a = null;

				if (answer == 1) {
					// Bit 0x00800000 in passData[2] asks for the whole group to be deleted;
					// otherwise the single record in passData[0] is removed.
					if (passData != null && passData.length > 3 && passData[2] instanceof Integer) {
						int dataLabel = ((Integer) passData[2]).intValue();

						// the flag marks a whole group to be deleted
						if ((dataLabel & 0x00800000) != 0) {
							success = deleteGroup(type, (RecordGroup) passData[1]);
						} else {
							success = deleteRecord(type, (Contact) passData[0], ((Integer) passData[3]).intValue(), (RecordGroup) passData[1]);
						}
					}

					if (success) {
						a = UiResources.createAlert(95, 0);
					} else {
						a = UiResources.createAlert(73, 0);
					}
				}

				currentScreen = UiResources.createScreen(type);
				setScreenState(type);

				if (a != null) {
					disp.setCurrent(a, currentScreen);
					return;
				}

				disp.setCurrent(currentScreen);
				return;
			}
			// answer is passed as confType: 1 enciphers for each contact that has a key, while
			// other answers send the text plain.
			case 19: {
				switch (sendMessageRecord(answer, passData, null)) {

					case 0: {
						currentScreen = UiResources.createScreen(5);
						setScreenState(5);
						disp.setCurrent(currentScreen);
						return;
					}

					case 1: {
						currentScreen = UiResources.createScreenWithArgs(34, passData);
						setScreenState(34);
						disp.setCurrent(currentScreen);
						return;
					}

					default: {
						disp.setCurrent(currentScreen);
						return;
					}
				}
			}

			// Operation 1000 runs on the message tree with the group list and the start index from
			// passData[0].
			case 26: {

				if (answer == 1) {
					Vector groups = Record.getGroups();

					int startIndex = ((Integer) passData[0]).intValue();

					Record.getMasterGroup().handleOperation(1000, groups, startIndex);
				}

				back();

				return;
			}

			// The same value 1024 appears in this request and is the only what that
			// sendConnectionSuccess and sendConnectionFailure act on.
			case 43: {

				if (answer == 1) {
					String postUrl = "/webshop/dl.do?action=binary_properties&key=" + this.key;

					new HttpRequestTask(this, "203.0.113.10", 8080, 0, postUrl, 0, 0, 1024, true, 5);
					setScreenState(48);

					currentScreen = UiResources.createScreen(48);

					downloadScreen = (TransferProgressForm) currentScreen;

					break;
				}

				if (answer == 0) {
					setScreenState(44);
					currentScreen = UiResources.createScreen(44);
				}

				break;
			}

			// Confirmed exit: all form items except the first are removed, a closing line is
			// shown, and shutdown(true) writes the main store before the app ends.
			case 50: {
				if (answer == 1) {
					runtimeForm = (Form) currentScreen;

					int menuLen = runtimeForm.size();

					for (int i = menuLen - 1; i > 0; --i) {
						runtimeForm.delete(i);
					}

					runtimeForm.removeCommand(UiResources.yesCommand);
					runtimeForm.removeCommand(UiResources.detailsCommand);

					appendRuntimeText(280);

					this.shutdown(true);

					notifyDestroyed();

					return;
				}

				setScreenState(5);

				currentScreen = UiResources.createScreen(5);

				break;
			}

			default: {
				break;
			}
		}

		disp.setCurrent(currentScreen);
	}

	public void exitAfterNo() {
		shutdown(false);
		notifyDestroyed();
	}

	/**
	 * Returns 2 before unlock, 1 when a single recipient has no stored hash, no one-off password
	 * was given and confType is 1, and 0 after queuing.
	 */
	private int sendMessageRecord(int confType, Object[] data, String extraPassword) {
		if (!dataLoaded) {
			System.err.println("Snaha odeslat zpravu, zatimco nemame natazena data!");
			return 2;
		}

		Record messageRecord = (Record) data[5];

		boolean groupMessage = (messageRecord.flags2 & 0x10) != 0;

		boolean attachmentMessage = (messageRecord.flags2 & 0x08) != 0;

		boolean notKept = (messageRecord.flags2 & 0x20) != 0;

		byte[] text = null;

		Account buddy;

		RecordGroup buddyGroup = Record.getMasterGroup();

		if (!attachmentMessage) {
			text = getText((String) data[4]);
		} else {
			text = messageRecord.attachment;
		}

		// Text beyond 350 bytes is cut to its first 350 bytes.
		if (text.length > 350) {
			byte[] trimmed = new byte[350];

			System.arraycopy(text, 0, trimmed, 0, trimmed.length);

			text = trimmed;
		}

		// Only the attachment bit 0x08 and the not-kept bit 0x20 travel in the header status.
		int statusFlags = messageRecord.flags2 & 0x08 | messageRecord.flags2 & 0x20;

		if (groupMessage) {
			Vector buddyList;
			RecordGroup group = (RecordGroup) data[2];

			if ((buddyList = (Vector) group.handleOperation(2, null, -1)) != null) {

				int buddyCount = buddyList.size();

				byte[] storedHash = null;
				byte msgType;
				byte[] encText;
				Record newMessageRecord;

				for (int i = 0; i < buddyCount; i++) {
					buddy = (Account) buddyList.elementAt(i);

					// Each member is enciphered with its own key and cipher; a member without a
					// hash, or any member when confType is not 1, gets type 0, a plain copy with
					// header.
					if ((storedHash = (byte[]) passwords.get(buddy.getName())) != null && confType == 1) {
						msgType = buddy.getState();
					} else {
						msgType = 0;
					}

					// The status goes to the top byte: flags 0x28 give extra 0x28000001, and
					// decryptWithKnownKeys later finds 0x28 in byte 3.
					encText = cryptWithPassword(msgType, 0, text, 1 | (statusFlags << 24), buddy.getName(), null);

					newMessageRecord = new Record(buddy.getPhone(), buddy.getName(), group.getName(), 12, statusFlags, encText, System.currentTimeMillis());

					newMessageRecord.buildLabel();

					// A message marked not-kept (0x20) is queued without being added to the
					// message tree.
					if (!notKept) {

						buddyGroup.handleOperation(10, newMessageRecord, -1);
					}

					connectionManager.enqueue(newMessageRecord);

				}
			}
		} else {
			buddy = (Account) data[2];
			byte[] storedHash = (byte[]) passwords.get(buddy.getName());

			if (storedHash == null) {

				messageRecord.flags2 |= 0x2;
			}

			byte msgType = 0;

			// An extraPassword typed for this message counts as a key even when no hash is stored
			// for the contact.
			if (storedHash == null && extraPassword == null) {
				if (confType == 1) {
					return 1;
				}
			} else {
				if (confType == 1) {
					msgType = buddy.getState();
				}
			}

			byte[] encText = cryptWithPassword(msgType, 0, text, 1 | (statusFlags << 24), buddy.getName(), extraPassword);

			// The same Record is reused with the contact's phone and name, type 12 and the new
			// ciphertext.
			messageRecord.setValues(buddy.getPhone(), buddy.getName(), null, 12, messageRecord.flags2, encText, System.currentTimeMillis());

			messageRecord.buildLabel();

			if (!notKept) {
				buddyGroup.handleOperation(10, messageRecord, -1);
			}

			connectionManager.enqueue(messageRecord);
		}

		return 0;
	}

	/**
	 * UTF-8 bytes, falling back to the platform default charset; null becomes an empty array.
	 */
	public static byte[] getText(String input) {
		if (input == null) {
			input = "";
		}
		byte[] output;
		try {
			output = input.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			output = input.getBytes();
		}
		return output;
	}

	/**
	 * Reverse of getText; null or empty input gives an empty string.
	 */
	public static String setText(byte[] input) {
		if (input == null || input.length == 0) {
			return "";
		}
		String output;
		try {
			output = new String(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			output = new String(input);
		}
		return output;
	}

	/**
	 * A whole-group delete of the master group (sequence 2) is refused with alert 72. With
	 * CONFIRM_DELETE set a confirmation screen is shown, and otherwise the delete runs at once.
	 */
	public void askForRecordDeletion(int menuType, Contact record, int style, RecordGroup group, boolean wholeGroup) {

		if (wholeGroup) {
			if (group != null && group.getSequence() == 2L) {
				setAlert(72, 0);
				return;
			}
		}

		if ((confirmationState & CONFIRM_DELETE) != 0) {
			Object[] args = new Object[5];

			args[0] = record;
			args[1] = group;

			int deleteType = menuType;

			if (wholeGroup) {
				// The group flag 0x00800000 rides in the type value that sendYesOrNo checks.
				deleteType |= 0x00800000;
			}

			args[2] = new Integer(deleteType);
			args[3] = new Integer(style);

			currentScreen = UiResources.createDeleteConfirmation(args, menuType, wholeGroup);

			disp.setCurrent(currentScreen);
			AlertType.WARNING.playSound(disp);

			return;
		} else {
			if (!wholeGroup) {
				deleteRecord(menuType, record, style, group);
			} else {
				deleteGroup(menuType, group);
			}
		}
	}

	/**
	 * In a group other than the master only the membership is removed. In the master the item is
	 * removed from every group, and for a contact also its password hash and index entries, before
	 * the main store is written.
	 */
	public boolean deleteRecord(int menuType, Contact currRec, int style, RecordGroup owner) {

		if (owner == null) {
			return false;
		}

		// outside the master group only the membership is removed
		if (owner.getSequence() != 2L) {
			owner.handleOperation(100, currRec, style);
			currRec.clearFlags(owner.getSequence());

			return true;
		} else {
			Account account = null;
			Vector elements = null;

			RecordGroup masterGroup = null;

			if (menuType == 10) {
				masterGroup = Account.getMasterGroup();
				elements = Account.getGroups();
			} else if (menuType == 30) {
				masterGroup = Record.getMasterGroup();
				elements = Record.getGroups();
			} else {
				return false;
			}

			// A null master group or an unknown menu type returns false; with no group list, the
			// item has already left the master group when false is returned.
			if (masterGroup != null) {
				masterGroup.handleOperation(100, currRec, style);

				if (currRec != null && currRec instanceof Account) {
					account = (Account) currRec;

					String name = account.getName();

					if (name != null) {
						passwords.remove(name);
					}

					String phone = account.getPhone();

					if (phone != null) {
						Account.phoneIndex.remove(phone);
					}

					Account.nameIndex.remove(name);

					account.updateFlags(8);
				}

				if (elements != null) {
					RecordGroup currGroup;
					int gclen = elements.size();

					for (int i = 0; i < gclen; i++) {
						currGroup = (RecordGroup) elements.elementAt(i);

						if (currGroup != null && currRec != null) {
							currGroup.handleOperation(100, currRec, -1);
						}
					}

					saveAllData();

					return true;
				}

				return false;
			}

			return false;
		}
	}

	/**
	 * Contacts open editor screen 40; messages go to openMessageEditor, where they are deciphered
	 * first.
	 */
	public void editRecord(int menuType, Contact currRec, RecordGroup objectParent, int orderDirection, int subtreeId) {
		if (currRec == null) {
			return;
		}

		if (menuType == 10) {

			Object[] data = new Object[1];

			data[0] = currRec;

			currentScreen = UiResources.createScreenWithArgs(40, data);

			disp.setCurrent(currentScreen);
		} else if (menuType == 30) {
			openMessageEditor(menuType, (Record) currRec, null, objectParent, orderDirection, subtreeId);
		}
	}

	/**
	 * Deciphers currRec and opens it on screen 31. When no key fits it asks for a password on
	 * screen 32 (known sender) or 33 (unknown), and sendPassword cases 32 and 33 call back here
	 * with that password.
	 */
	private void openMessageEditor(int menuType, Record currRec, String oldPassword, RecordGroup objectParent, int orderDirection, int subtreeId) {
		Object[] data = new Object[9];

		data[0] = new Integer(31);
		data[1] = new Integer(menuType);
		data[2] = currRec;
		data[4] = "";

		data[6] = objectParent;
		data[7] = new Integer(orderDirection);
		data[8] = new Integer(subtreeId);

		// Checked first, because a failure after a typed password shows alert 50 instead of
		// opening the password screen again.
		boolean onPasswordScreen = disp.getCurrent() instanceof PasswordForm;

		if (currRec != null) {
			String address = null;
			Account account = null;

			address = currRec.getAddress();

			// With no address, "Anon" is looked up instead.
			if (address == null) {
				address = "Anon";
			}

			if (address != null && Account.phoneIndex != null) {
				synchronized (this) {
					account = (Account) Account.phoneIndex.get(address);

					if (account == null) {
						account = findBySubstring(address);
					}
				}

				if (account != null) {

					if (decryptWithKnownKeys(currRec, account.getState(), account.getName(), oldPassword) == 0) {
						// Type 8, which handleIncomingBinaryMessage gives to received messages,
						// becomes 9 once opened.
						if (currRec.getType() == 8) {
							currRec.setType(9);
							currRec.normalizeType();
						}

						currentScreen = UiResources.createScreenWithArgs(31, data);
						setScreenState(31);
						// A message marked not-kept (0x20) is removed from the message tree once
						// it is opened.
						if ((currRec.flags2 & 0x20) != 0) {
							Record.getMasterGroup().handleOperation(100, currRec, -1);
						}
					} else {
						if (!onPasswordScreen) {
							currentScreen = UiResources.createScreenWithArgs(32, data);
							setScreenState(32);
						} else {
							setAlert(50, 0);
							// Shown once: this method and sendPassword show currentScreen again,
							// and an alert shown over itself returns to itself.
							currentScreen = null;
						}
					}
				} else {

					// With no contact, STORAGE_CIPHER is tried first, with no stored key, only the
					// typed password.
					if (decryptWithKnownKeys(currRec, STORAGE_CIPHER, null, oldPassword) == 0) {
						if (currRec.getType() == 8) {
							currRec.setType(9);
							currRec.normalizeType();
						}

						currentScreen = UiResources.createScreenWithArgs(31, data);
						setScreenState(31);

						if ((currRec.flags2 & 0x20) != 0) {
							Record.getMasterGroup().handleOperation(100, currRec, -1);
						}
					} else {
						if (!onPasswordScreen) {
							currentScreen = UiResources.createScreenWithArgs(33, data);
							setScreenState(33);
						} else {
							setAlert(50, 0);
							currentScreen = null;
						}
					}
				}
			}
		}

		if (currentScreen != null) {
			disp.setCurrent(currentScreen);
		}

	}

	/**
	 * Clears the group's sequence bit from every member, returns the sequence to the free list for
	 * assignSequence to reuse, removes the group and writes the main store.
	 */
	public boolean deleteGroup(int menuType, RecordGroup group) {
		int size = group.size();
		long sequence = group.getSequence();

		for (int i = 0; i < size; i++) {
			((Contact) group.elementAt(i)).clearFlags(sequence);
		}

		Long sequenceObj = new Long(sequence);
		Vector groups;

		if (menuType == 10) {
			Account.freeSequences.addElement(sequenceObj);
			groups = Account.getGroups();
		} else if (menuType == 30) {
			Record.freeSequences.addElement(sequenceObj);
			groups = Record.getGroups();
		} else {
			return false;
		}

		groups.removeElement(group);

		try {
			saveAllData();
		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * Returns the first indexed phone number containing text, or null for text shorter than 6
	 * characters. Incoming "601234567" matches the key "+420601234567". With several matches, the
	 * one returned follows Hashtable enumeration order.
	 */
	public static Account findBySubstring(String text) {
		Account current = null;

		if (text == null) {
			return null;
		}

		if (text.length() < 6) {
			return null;
		}

		if (Account.phoneIndex != null) {
			Enumeration index = Account.phoneIndex.keys();

			String indexKey;

			try {
				while (index.hasMoreElements()) {
					if ((indexKey = (String) index.nextElement()) != null) {
						if (indexKey.indexOf(text) != -1) {
							current = (Account) Account.phoneIndex.get(indexKey);

							break;
						}
					}
				}
			} catch (Exception e) {
				System.err.println("Exception findBysubstring: " + e + ", " + e.getClass());
			}
		}

		return current;
	}

	/**
	 * Before unlock the message only joins pendingMessages and CPMSI. After unlock it enters the
	 * message tree at once as type 8, named after the matching contact, and the main store is
	 * written.
	 */
	public void handleIncomingBinaryMessage(String address, byte[] data, long date) {
		Record currentReceived = new Record(address, null, null, 8, 0, data, date);

		// before the password is entered, messages wait in the provisional store
		if (!dataLoaded) {
			synchronized (this) {
				pendingMessages.addElement(currentReceived);

				if (storeLoaded) {
					saveMessages();
				}
			}

			return;
		}

		if (Account.phoneIndex != null) {
			Account account = null;

			synchronized (this) {
				account = (Account) Account.phoneIndex.get(address);

				// The record is added before the name lookup, so it is in the tree even when no
				// contact matches.
				Record.getMasterGroup().handleOperation(10, currentReceived, -1);


				if (account == null) {
					account = findBySubstring(address);
				}

				if (account != null) {
					currentReceived.displayName = account.getName();

					// The sent time from the header replaces the received date when the contact's
					// key deciphers it.
					long foundTime = readEncryptedTimestamp(currentReceived.getData(), account.getName());

					if (foundTime != 1L) {
						currentReceived.setTimestamp(foundTime);
					}
				} else {
					currentReceived.flags2 |= 2;
					currentReceived.displayName = address;
				}
			}

			currentReceived.buildLabel();

			// Checked before createAlert refreshes the alert, so an alert already shown is not
			// stacked over itself.
			boolean isAlertShown = UiResources.infoAlert.isShown();

			UiResources.createAlert(93, 4096);

			AlertType.INFO.playSound(disp);

			// When the message list (list type 30) is shown, the main menu, screen 5, is placed
			// behind the alert instead.
			if (currentScreen != null && currentScreen instanceof RecordListScreen
					&& ((RecordListScreen) currentScreen).getListType() == 30) {
				if (!isAlertShown) {
					currentScreen = UiResources.createScreen(5);

					setScreenState(5);

					disp.setCurrent(UiResources.infoAlert, currentScreen);
				}
			} else {
				if (!isAlertShown) {
					disp.setCurrent(UiResources.infoAlert);
				}
			}

			saveAllData();
		}
	}

	/**
	 * Tries the preferred cipher first and then the rest of encryptionOrder: primary 4 gives 4, 0,
	 * 2 and primary -1 gives 0, 4, 2. On the first success the cipher is stored as the record's
	 * state and the body as its attachment.
	 */
	private int decryptWithKnownKeys(Record rec, int primaryCipher, String address, String password) {

		byte[] possibleDecryption;

		int[] cipherOrder = new int[encryptionOrder.length];

		int candidateCount = 0;
		int cipherCount = encryptionOrder.length;

		// the preferred cipher goes first, the rest keep their order
		if (primaryCipher != -1) {
			cipherOrder[0] = primaryCipher;
			candidateCount = 1;
		}

		for (int c = 0; c < cipherCount; c++) {

			if (encryptionOrder[c] != primaryCipher) {
				cipherOrder[candidateCount++] = encryptionOrder[c];
			}
		}

		for (int a = 0; a < cipherCount; a++) {
			if ((possibleDecryption = cryptWithPassword(cipherOrder[a], 1, rec.getData(), 4, address, password)) != null) {
				rec.setState((byte) cipherOrder[a]);

				byte[] body = new byte[possibleDecryption.length - 4];

				System.arraycopy(possibleDecryption, 4, body, 0, body.length);

				// Byte 3 is the low byte of the header status, which carries flags 0x20 and 0x08
				// from sendMessageRecord.
				if ((possibleDecryption[3] & 0x20) != 0) {
					rec.flags2 |= 0x20;
				}

				if ((possibleDecryption[3] & 0x08) != 0) {
					rec.flags2 |= 0x08;
				}

				rec.setAttachment(body);

				return 0;
			}
		}

		return -1;
	}

	public void handleIncomingError(String s) {

	}

	/**
	 * Marks the sent message type 13 and shows alert 94 over the main menu.
	 */
	public void handleOutgoingOk(Record msg) {
		msg.setType(13);
		msg.normalizeType();

		Alert a = UiResources.createAlert(94, 0);

		Screen nextScreen = UiResources.createScreen(5);

		if (a != null && nextScreen != null) {
			disp.setCurrent(a, nextScreen);
		}
	}

	public void handleOutgoingCancel(Record currentPart, String displayName) {
		currentPart.setType(16);
		currentPart.normalizeType();
	}

	/**
	 * Marks the message type 15 and shows alert 59 over the message list.
	 */
	public void handleOutgoingError(Record msg, String friendName) {

		msg.setType(15);
		msg.normalizeType();

		disp.setCurrent(UiResources.createAlert(59, 0), UiResources.createScreen(30));
	}

	/**
	 * Slots: [0] number of contacts, [1] and [2] size and free space of CPMST, [3] number of
	 * messages; the size slots stay null when the store cannot be opened.
	 */
	public Object[] getMemoryInfo() {
		Object[] data = new Object[6];

		synchronized (this) {
			data[0] = new Integer(Account.getMasterGroup().size());

			try {
				RecordStore rs = RecordStore.openRecordStore("CPMST", false);
				data[1] = new Integer(rs.getSize());
				data[2] = new Integer(rs.getSizeAvailable());
				rs.closeRecordStore();
			} catch (Exception ex) {
			}

			data[3] = new Integer(Record.getMasterGroup().size());

		}


		return data;
	}

	/**
	 * The downloaded bytes replace store CPMSR and the texts are reloaded; on success the startup
	 * screen is shown again with alert 97. A failure shows screen 46 with -5 for I/O or -10 for
	 * storage.
	 */
	public void sendConnectionSuccess(InputStream is, int what, int howMuch, Object[] additionalParams) {
		if (what == 1024) {
			int total = 0;

			try {
				ByteArrayOutputStream streamOut = new ByteArrayOutputStream();

				int k = -1;
				while ((k = is.read()) != -1) {
					streamOut.write((byte) k);
				}

				streamOut.flush();
				streamOut.close();

				writeRecord("CPMSR", true, streamOut.toByteArray());

				UiResources.loadTexts();

			} catch (IOException iox) {
				total = -5;
			} catch (RecordStoreException rsx) {

				total = -10;
			}

			if (total == 0) {
				performStartup(true);
			} else {
				Object[] data = new Object[3];
				data[1] = new Integer(272);

				data[2] = new Integer(total);

				setScreenState(46);

				currentScreen = UiResources.createScreenWithArgs(46, data);

				disp.setCurrent(currentScreen);
			}
		}
	}

	/**
	 * Security errors go to screen 44 and a missing connection to 45. For I/O errors the message
	 * text picks a code for screen 46 (NPE 1, NFE 2, DSM 3), while "RR" alone leads to screen 47.
	 * Other exception types show nothing.
	 */
	public void sendConnectionFailure(int what, int howMuch, Object[] additionalParams, Exception e) {

		if (what == 1024) {
			if (e instanceof SecurityException) {
				setScreenState(44);

				currentScreen = UiResources.createScreen(44);

				disp.setCurrent(currentScreen);

				return;
			}

			if (e instanceof ConnectionNotFoundException) {
				setScreenState(45);

				currentScreen = UiResources.createScreen(45);

				disp.setCurrent(currentScreen);

				return;
			}

			if (e instanceof IOException) {
				String eText = e.getMessage();

				Object[] data = new Object[3];
				data[1] = new Integer(272);

				if ("NPE".equals(eText)) {
					data[2] = new Integer(1);
				} else if ("NFE".equals(eText)) {
					data[2] = new Integer(2);
				} else if ("DSM".equals(eText)) {
					data[2] = new Integer(3);
				} else if (!"BHR".equals(eText) && "RR".equals(eText)) {
					setScreenState(47);

					currentScreen = UiResources.createScreen(47);

					disp.setCurrent(currentScreen);

					return;
				}

				setScreenState(46);

				currentScreen = UiResources.createScreenWithArgs(46, data);

				disp.setCurrent(currentScreen);
			}
		}
	}

	public void sendProgress(int what, int percentDone) {
		if (downloadScreen != null) {
			downloadScreen.updateProgress(percentDone);
		}
	}

	public void sendConnectionState(int what, int connectionState) {
		if (downloadScreen != null) {
			downloadScreen.setStatus(connectionState);
		}
	}

	public void sendTotalSize(int what, int totalSize) {
		if (downloadScreen != null) {
			downloadScreen.setTotal(totalSize);
		}
	}

	/**
	 * Hands a tel: URI with the contact's phone to the platform; a refusal is ignored.
	 */
	public void callRecord(Contact currRec) {
		if (currRec == null || !(currRec instanceof Account)) {
			return;
		}

		Account rec = (Account) currRec;

		String phone = rec.getPhone();

		if (phone != null) {
			try {

				platformRequest("tel:" + phone);
			} catch (ConnectionNotFoundException cnfe) {
				return;
			}
		}
	}

	public String getPrefix() {
		return internationalPrefix;
	}

	/**
	 * The prefix is saved to CPMSPREF with the default charset, and initialize reads it back.
	 */
	public void setPrefix(String pref) {
		if (pref == null) {
			return;
		}
		internationalPrefix = pref;

		byte[] prefBytes = pref.getBytes();
		try {
			writeRecord("CPMSPREF", true, prefBytes);
		} catch (Exception e) {
		}
	}

	/**
	 * ISO-8859-1 bytes, one per character, used to hash passwords; null when the charset is
	 * missing.
	 */
	public byte[] getBytes(String str) {
		byte[] output = null;

		if (str == null) {
			return null;
		}

		try {
			output = str.getBytes("ISO8859_1");
		} catch (UnsupportedEncodingException e) {
		}

		return output;
	}

	public BluetoothConnector getBtConnector() {
		return btConnector;
	}

	public void toMain() {
		if (mainScreen != null) {
			disp.setCurrent(mainScreen);
		}
	}

	public void exitAtOnce() {

	}

	/**
	 * Shows an info alert for timeout milliseconds and then returns to the screen that was
	 * showing.
	 */
	public void setAlertOverScreen(String s, int timeout) {
		Alert a = new Alert("", s, null, AlertType.INFO);

		a.setTimeout(timeout);

		Displayable currentForm = disp.getCurrent();

		disp.setCurrent(a, currentForm);
	}

	public void setAlert(String s, int timeout) {
		Alert a = new Alert("", s, null, AlertType.INFO);

		a.setTimeout(timeout);

		disp.setCurrent(a);
	}

	public byte[] getBackupRecordToSend() {
		return backupRecordBytes;
	}

	public void setCtBackupAvailable(boolean available) {
		ctBackupAvailable = available;
	}

	public boolean getCtBackupAvailable() {
		return ctBackupAvailable;
	}

	/**
	 * Maps the ids 10000..10058 and 10101..10105 to UI strings; any other id logs and returns an
	 * empty string.
	 */
	public String getTextResource(int id) {
		switch (id) {
			case 10000: return UiResources.getString(27);
			case 10001: return UiResources.getString(35);
			case 10002: return UiResources.getString(400);
			case 10003: return UiResources.getString(401);
			case 10004: return UiResources.getString(402);
			case 10005: return UiResources.getString(413);
			case 10006: return UiResources.getString(414);
			case 10007: return UiResources.getString(430);
			case 10008: return UiResources.getString(431);
			case 10009: return UiResources.getString(432);
			case 10010: return UiResources.getString(439);
			case 10011: return UiResources.getString(440);
			case 10012: return UiResources.getString(442);
			case 10013: return UiResources.getString(443);
			case 10014: return UiResources.getString(444);
			case 10015: return UiResources.getString(445);
			case 10016: return UiResources.getString(446);
			case 10017: return UiResources.getString(447);
			case 10018: return UiResources.getString(448);
			case 10019: return UiResources.getString(449);
			case 10020: return UiResources.getString(450);
			case 10021: return UiResources.getString(451);
			case 10022: return UiResources.getString(460);
			case 10023: return UiResources.getString(461);
			case 10024: return UiResources.getString(462);
			case 10025: return UiResources.getString(463);
			case 10026: return UiResources.getString(464);
			case 10027: return UiResources.getString(465);
			case 10028: return UiResources.getString(466);
			case 10029: return UiResources.getString(467);
			case 10030: return UiResources.getString(468);
			case 10031: return UiResources.getString(469);
			case 10032: return UiResources.getString(470);
			case 10033: return UiResources.getString(471);
			case 10034: return UiResources.getString(480);
			case 10035: return UiResources.getString(481);
			case 10036: return UiResources.getString(482);
			case 10037: return UiResources.getString(483);
			case 10038: return UiResources.getString(487);
			case 10039: return UiResources.getString(488);
			case 10040: return UiResources.getString(489);
			case 10041: return UiResources.getString(490);
			case 10042: return UiResources.getString(491);
			case 10043: return UiResources.getString(453);
			case 10044: return UiResources.getString(454);
			case 10045: return UiResources.getString(455);
			case 10046: return UiResources.getString(456);
			case 10047: return UiResources.getString(457);
			case 10048: return UiResources.getString(458);
			case 10049: return UiResources.getString(801);
			case 10050: return UiResources.getString(802);
			case 10051: return UiResources.getString(803);
			case 10052: return UiResources.getString(810);
			case 10053: return UiResources.getString(811);
			case 10054: return UiResources.getString(812);
			case 10055: return UiResources.getString(813);
			case 10056: return UiResources.getString(820);
			case 10057: return UiResources.getString(459);
			case 10058: return UiResources.getString(492);
			case 10101: return UiResources.getString(23);
			case 10102: return UiResources.getString(39);
			case 10103: return UiResources.getString(20);
			case 10104: return UiResources.getString(19);
			case 10105: return UiResources.getString(22);
			default: {
				System.err.println("Trezor.getTextResource: asked for an unknown string " + id);
				return "";
			}
		}
	}

	public Image getImage(int id) {
		return UiResources.getBluetoothImage(id);
	}

	public CryptoSMS getBtConnectionMediator() {
		return this;
	}

	/**
	 * Sends the main store's record exactly as stored, still enciphered under the root hash,
	 * wrapped in a BlockRecord and ciphered again with bytes from UiResources. The result is kept
	 * for getBackupRecordToSend before the device search starts.
	 */
	public void askForDataToSend(DeviceListForm listScreen) {

		byte[] backupBytes = null;
		backupBytes = readRecord("CPMST", true);

		BlockRecord record = new BlockRecord("SMS 007 - Java", backupBytes);

		byte[] cipherKey = UiResources.getRawImageBytes();

		record.cipher(cipherKey);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		record.serialize(out);

		if ((backupBytes = bytes.toByteArray()) != null) {
			setDataToSend(backupBytes);
		}

		listScreen.onSearch();
	}

	/**
	 * Accepts deserialize results 0 and 1. The record is usable only when its name matches and its
	 * body deciphers under the current root hash; the message for the screen is kept in
	 * receivedRecordError.
	 */
	public int recordReceived(byte[] backup) {
		int status = 0;

		receivedRecordUsable = false;
		currentBackupRecord = null;

		ByteArrayInputStream bais = new ByteArrayInputStream(backup);
		DataInputStream in = new DataInputStream(bais);

		BlockRecord record = new BlockRecord("SMS 007 - Java", null);


		if ((status = record.deserialize(in)) == 0 || status == 1) {
			currentBackupRecord = record;


			if (!currentBackupRecord.getName().equals("SMS 007 - Java")) {
				System.err.println("SMS 007 Java: received record from something other than " + "SMS 007 Java: \"" + currentBackupRecord.getName() + "\" vs. " + "\"" + "SMS 007 - Java" + "\"");

				receivedRecordError = UiResources.getString(600);
			} else {
				System.out.println("SMS 007 Java: received record from SMS 007 Java.");
				byte[] recCrypted = record.getBody();


				// The decrypted result only proves the key fits; the body is kept as received, as
				// renewDataFromReceivedRecord writes it.
				byte[] decryptedRecord = cryptWithPassword(STORAGE_CIPHER, 1, recCrypted, 4, CryptoSMS.ROOT, null);

				if (decryptedRecord == null) {
					System.err.println("SMS 007 Java: could not decrypt the data.");

					receivedRecordError = UiResources.getString(601);
				} else {
					System.err.println("SMS 007 Java: can decrypt the data. OK");
					receivedRecordError = UiResources.getString(602);

					receivedRecordUsable = true;
				}
			}
		}

		return status;
	}

	public Vector getBackups() {
		return null;
	}

	public void setDataToSend(byte[] recordBody) {
		backupRecordBytes = recordBody;
	}

	public BlockRecord getCurrentBackupRecord() {
		return currentBackupRecord;
	}

	/**
	 * Returns Record.formatTime without its first three characters.
	 */
	public String getFormattedDate(long date) {
		String formatted = Record.formatTime(date);

		StringBuffer result = new StringBuffer();

		int length = formatted.length();

		for (int i = 3; i < length; ++i) {
			result.append(formatted.charAt(i));
		}

		return result.toString();
	}

	public void sendData() {
	}

	public boolean deleteBackupRecord(Object id) {

		return false;
	}

	/**
	 * Returns to the settings screen and drops the backup menu, so toMain does nothing afterwards.
	 */
	public void endBluetoothGui() {
		currentScreen = UiResources.createScreen(7);

		setScreenState(7);

		disp.setCurrent(currentScreen);

		mainScreen = null;
	}

	public boolean isReceivedRecordUsable() {
		return receivedRecordUsable;
	}

	public String getReceivedRecordErrorMessage() {
		return receivedRecordError;
	}

	/**
	 * Writes the received body as CPMST, shows a countdown on the current form and ends the app;
	 * it ends even when the write fails.
	 */
	public void renewDataFromReceivedRecord() {
		try {
			writeRecord("CPMST", true, currentBackupRecord.getBody());

			try {
				Form form = (Form) disp.getCurrent();

				form.deleteAll();

				form.append(new ImageItem(UiResources.getString(610), UiResources.getImage(27), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));

				StringItem welcomeLabel = new StringItem("", UiResources.getString(611));
				welcomeLabel.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
				form.append(welcomeLabel);

				StringItem countdownItem = new StringItem("", "");

				String countdownStart = UiResources.getString(612);
				String countdownEnd = UiResources.getString(613);

				form.append(countdownItem);

				// countdown before the application quits
				try {
					// --i runs 4, 3, 2, 1, so the countdown shows four steps about a second apart.
					for (int i = 5; --i > 0;) {
						countdownItem.setText(countdownStart + Integer.toString(i) + countdownEnd);

						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {

		}


		notifyDestroyed();
	}
}
