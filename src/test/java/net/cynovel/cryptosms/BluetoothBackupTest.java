package net.cynovel.cryptosms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import unnamed.BackupMenu;
import unnamed.BackupSelectForm;
import unnamed.BlockRecord;
import unnamed.BluetoothConnector;
import unnamed.BuddyEditForm;
import unnamed.ConnectStatusForm;
import unnamed.ConnectionStatusForm;
import unnamed.DeviceConnectForm;
import unnamed.DeviceListForm;
import unnamed.KeyedBlockCipher;
import unnamed.RecordListScreen;

/**
 * Bluetooth backup, between the MIDlet's phone A and a second emulated phone B in this JVM:
 * B offers the backup service (the server of ConnectStatusForm) and later sends with
 * BluetoothConnector.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothBackupTest extends MidletDriver {

	/**
	 * Test a_ expects A's device details to list this service, so its UUID must be the one A
	 * searches for.
	 */
	private static final String BACKUP_SERVICE = "btspp://localhost:fe9fd518578a11dbad340060b36e0fda"
			+ ";authenticate=true;encrypt=true;name=SMS 007 Bluetooth Backup";

	/**
	 * BlueCove stack ids. Each thread works on one, and a thread without its own uses the default.
	 */
	private static Object stackA, stackB;
	private static volatile String nameB, addressB;
	/**
	 * Set once B's server has read its one connection to the end; tests poll it.
	 */
	private static volatile byte[] receivedByB;

	@BeforeClass
	public static void start() throws Exception {
		// The in-process server links the emulated stacks so A and B can see each other.
		EmulatorTestsHelper.startInProcessServer();
		startEmulator("+420111000012");
		// The MIDlet's stack (phone A) stays the stack of every thread that has none of its own.
		stackA = BlueCoveImpl.getThreadBluetoothStackID();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(stackA);
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					stackB = BlueCoveImpl.getThreadBluetoothStackID();
					LocalDevice b = LocalDevice.getLocalDevice();
					// Discoverable so that A's and, later, B's own inquiries list it.
					b.setDiscoverable(DiscoveryAgent.GIAC);
					StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open(BACKUP_SERVICE);
					nameB = b.getFriendlyName();
					addressB = b.getBluetoothAddress();
					// Accepts a single connection, the backup that b_ sends.
					StreamConnection c = server.acceptAndOpen();
					InputStream in = c.openInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					for (int ch; (ch = in.read()) != -1;)
						data.write(ch);
					in.close();
					c.close();
					receivedByB = data.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// B's address is set only after its service is open, so waiting on it ensures the service
		// can be found.
		waitUntil(() -> addressB != null, 10000);

		// Sets the root password on first start; d_ logs in with it again after the restart.
		type(new String[] { "secret12", "secret12" });
		press(text(19));
		waitForTitle(text(219));
		// Bob is in the backup b_ makes; Carol, added in d_, is not, which is how d_ sees the
		// restore.
		addContact("Bob", "+420777000021");
	}

	/**
	 * Tests run in name order, and each ends on BackupMenu, where the next one begins.
	 */
	@Test
	public void a_deviceDetailsShowTheOtherPhoneAndItsBackupService() throws Exception {
		openBackupMenu();
		select(2);
		DeviceListForm list = (DeviceListForm) waitFor(DeviceListForm.class);
		waitUntil(() -> list.getString(0).equals(bt(10009)), 20000);
		select(row(nameB));
		DeviceConnectForm details = (DeviceConnectForm) waitFor(DeviceConnectForm.class);
		waitUntil(() -> details.size() == 6, 10000);
		assertEquals(bt(10035) + "|" + nameB + "|" + bt(10037) + "|" + addressB + "|" + bt(10009) + "|" + bt(10038),
				texts(details));

		press(text(27));
		waitFor(DeviceListForm.class);
		press(text(27));
		waitFor(BackupMenu.class);
	}

	@Test
	public void b_sendBackupReachesTheOtherPhone() throws Exception {
		select(1);
		waitFor(DeviceListForm.class);
		select(row(nameB));
		ConnectionStatusForm status = (ConnectionStatusForm) waitFor(ConnectionStatusForm.class);
		// State 0 comes with the last send step or with any failure; the text check below tells
		// them apart.
		waitUntil(() -> status.getState() == 0, 20000);
		assertEquals(bt(10009) + "|" + bt(10038) + "|" + bt(10052), texts(status));

		waitUntil(() -> receivedByB != null, 10000);
		BlockRecord backup = new BlockRecord(null, null);
		// B must get the backup record back intact: name and body equal the store's first record.
		assertEquals(0, backup.deserialize(new DataInputStream(new ByteArrayInputStream(receivedByB))));
		assertEquals("SMS 007 - Java", backup.getName());
		assertArrayEquals(RecordStore.openRecordStore("CPMST", false).getRecord(1), backup.getBody());

		press(text(27));
		waitFor(DeviceListForm.class);
		press(text(27));
		waitFor(BackupMenu.class);
	}

	/** B sends the backup of b_ with one checksum byte altered: A's receive screen says so. */
	@Test
	public void c_damagedBackupShowsChecksumMismatch() throws Exception {
		select(0);
		ConnectStatusForm receiving = (ConnectStatusForm) waitFor(ConnectStatusForm.class);
		// Waits until A's receive server is up before B sends.
		waitUntil(() -> texts(receiving).startsWith(bt(10023) + "|" + bt(10028)), 10000);
		byte[] sent = midlet.getBackupRecordToSend();
		// A copy, so the intact record can be put back for d_.
		byte[] damaged = sent.clone();
		// The checksum follows total, version, name length, the 14-byte name, timestamp,
		// attachment length, cipher id and checksum length: 46 bytes.
		damaged[46] ^= 1;
		midlet.setDataToSend(damaged);

		sendFromB();
		// Put back right after sending, so d_ sends the intact record.
		midlet.setDataToSend(sent);

		waitForAlert(bt(10055));
		// The receive screen stays current under the alert.
		assertSame(receiving, waitFor(ConnectStatusForm.class));
		press(bt(10000));
		waitFor(BackupMenu.class);
	}

	/** B sends back the backup A sent it in b_; A has a contact more since. */
	@Test
	public void d_receivedBackupIsRestored() throws Exception {
		press(text(27));
		waitForTitle(text(122));
		press(text(27));
		waitForTitle(text(219));
		addContact("Carol", "+420777000022");
		openBackupMenu();
		select(0);
		ConnectStatusForm receiving = (ConnectStatusForm) waitFor(ConnectStatusForm.class);
		waitUntil(() -> texts(receiving).startsWith(bt(10023) + "|" + bt(10028)), 10000);

		sendFromB();

		BackupSelectForm details = (BackupSelectForm) waitFor(BackupSelectForm.class);
		assertTrue(texts(details).startsWith(bt(10044) + "|SMS 007 - Java|"));
		assertTrue(texts(details).endsWith("|" + text(602)));
		byte[] sent = midlet.getCurrentBackupRecord().getBody();
		press(BackupSelectForm.replyCommand.getLabel());
		// Restoring ends the MIDlet. The store is checked directly, then through a fresh start.
		assertNull("the MIDlet ended", MIDletBridge.getMIDletContext(midlet));
		assertArrayEquals(sent, RecordStore.openRecordStore("CPMST", false).getRecord(1));

		restart();
		login("secret12");
		waitForTitle(text(219));
		select(0);
		waitFor(RecordListScreen.class);
		// After the restore only Bob is listed; Carol is gone.
		assertEquals("All|Bob", rows());
		press(text(27));
		waitForTitle(text(219));
	}

	@Test
	public void e_receivedRecordNotOfTheRootPasswordIsRefused() throws Exception {
		ByteArrayOutputStream foreign = new ByteArrayOutputStream();
		// 64 zero bytes are whole blocks, so 64 bytes come out, enciphered under a key that isn't
		// the root password's.
		new KeyedBlockCipher("", new int[] { 1, 2, 3, 4 }, new int[] { 5, 6, 7, 8 }, 0)
				.process(new ByteArrayInputStream(new byte[64]), foreign);

		assertEquals(0, midlet.recordReceived(record("SMS 007 - Java", foreign.toByteArray())));
		assertFalse(midlet.isReceivedRecordUsable());
		assertEquals(text(601), midlet.getReceivedRecordErrorMessage());
		Display.getDisplay(midlet).setCurrent(new BackupSelectForm(midlet, midlet.getCurrentBackupRecord(), null,
				new Command("Back", Command.BACK, 1)));
		waitFor(BackupSelectForm.class);
		// No restore command is offered for an unusable record.
		assertNull(command(BackupSelectForm.replyCommand.getLabel()));

		byte[] store = RecordStore.openRecordStore("CPMST", false).getRecord(1);
		// The store's own body under another name is refused with 600 rather than 601, so the name
		// is checked as well as the body.
		assertEquals(0, midlet.recordReceived(record("Other", store)));
		assertFalse(midlet.isReceivedRecordUsable());
		assertEquals(text(600), midlet.getReceivedRecordErrorMessage());
	}

	/** B finds A and sends it the MIDlet's backup record to send, through a BluetoothConnector. */
	private static void sendFromB() throws Exception {
		// B's connector and the threads it starts use B's stack.
		BlueCoveImpl.setThreadBluetoothStackID(stackB);
		BlueCoveImpl.setDefaultThreadBluetoothStackID(stackB);
		try {
			BluetoothConnector sender = new BluetoothConnector(midlet);
			ConnectionStatusForm sending = new ConnectionStatusForm(midlet, "B", null,
					new Command("Back", Command.BACK, 1), new Command("Stop", Command.STOP, 1));
			sender.setListener(sending);
			sender.execute(1);
			waitUntil(() -> sender.getDeviceCount() > 0, 20000);
			// Stops the inquiry once any device is found; device 0 is taken as A, the only other
			// stack.
			sender.cancelInquiry();
			sender.selectDevice(0);
			// Action 6 searches A's backup service and then sends (action 10), as
			// ConnectionStatusForm reports.
			sender.execute(6);
			waitUntil(() -> sending.getState() == 0, 20000);
			assertTrue(texts(sending).endsWith(bt(10052)));
		} finally {
			// Put back even when sending fails, so later steps run on A's stack.
			BlueCoveImpl.setThreadBluetoothStackID(stackA);
			BlueCoveImpl.setDefaultThreadBluetoothStackID(stackA);
		}
	}

	private static byte[] record(String name, byte[] body) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new BlockRecord(name, body).serialize(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	private static void addContact(String name, String number) throws Exception {
		select(0);
		waitFor(RecordListScreen.class);
		press(text(31));
		waitFor(BuddyEditForm.class);
		type(new String[] { name, number, "", "pass1234", "pass1234" });
		press(text(19));
		waitFor(RecordListScreen.class);
		press(text(27));
		waitForTitle(text(219));
	}

	/** From the main menu: Settings, Bluetooth. */
	private static void openBackupMenu() throws Exception {
		select(2);
		waitForTitle(text(122));
		select(6);
		waitFor(BackupMenu.class);
	}

	private static String bt(int id) {
		return midlet.getTextResource(id);
	}

	/** The texts of the form's string items, joined with '|'. */
	private static String texts(Form form) {
		StringBuffer texts = new StringBuffer();
		for (int i = 0; i < form.size(); i++)
			texts.append(i == 0 ? "" : "|").append(((StringItem) form.get(i)).getText());
		return texts.toString();
	}

	private static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			// Polls every 20 ms and fails with the screen shown at the timeout.
			if (System.currentTimeMillis() > end)
				fail("waited in vain; shown: " + current() + " " + current().getTitle());
			Thread.sleep(20);
		}
	}
}
