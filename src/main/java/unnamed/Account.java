package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Account record: a contact with a second name, a number and a key; instances are looked up
 * through the static nameIndex (by name2) and keyIndex (by getName()).
 */
public final class Account extends Contact {
    public static boolean autoConnect = false;
    
    public static long retryDelay = 4;

    private int flags3;
    private String name2;
    private String number;
    private String key;

    /**
     * The records vector, settings group, activeList and keyIndex are shared by all accounts and
     * are only set through init.
     */
    private static Vector records;

    private static RecordGroup settings;

    public static Vector activeList;
    public static Hashtable keyIndex;
    public static Hashtable nameIndex;

    public Account() {
            super();
    }
        
    public static Vector getRecords()
    {
            return records;
    }
        
    public static RecordGroup getSettings()
    {
            return settings;
    }

    public final void setName2(String value)
    {
            // A null value leaves the previous name2 unchanged rather than clearing it; any other
            // value is stored trimmed.
            if (value != null) {
                    name2 = value.trim();
            }
    }
    
    public final String getName2() {
            return name2;
    }
    
    public final void setNumber(String value)
    {
            // Null is stored as empty, so getNumber never returns null after this setter runs.
            number = nullToEmpty(value);
    }
    
    public final String getNumber()
    {
            return number;
    }
    
    public final void setKey(String value)
    {
            key = nullToEmpty(value);
    }
    
    public final String getKey()
    {
            return key;
    }

    /**
     * Order matters: the names must be set before applySelection and setState, which run against
     * the current settings and records.
     */
    private void configure(String name, String name2, String number, String key, boolean[] selection, byte state)    
    {
            setName(name);
            setName2(name2);
            setNumber(number);
            setKey(key);
            applySelection(selection, settings, records);
            setState(state);
    }
        
    /**
     * Replaces the shared collections on every call, but nameIndex is created only once and
     * survives repeated init calls.
     */
    public static synchronized void init(Vector records, RecordGroup settings, Vector activeList, Hashtable keyIndex)
    {
            Account.records = records;
            Account.settings = settings;
            Account.activeList = activeList;
            Account.keyIndex = keyIndex;

            if (nameIndex == null) {
                    nameIndex = new Hashtable();
            }
    }
    
    /**
     * Bit 8 detaches matching records (clears the display name, sets flags2 bit 2); bit 1 attaches
     * them (uses getName(), clears bit 2). Both bits in one mask apply attach first, then detach.
     */
    public final void updateFlags(int mask)
    {
            synchronized (this) {
                    int i;
                    int length;
                    Vector vector;
                    Record record;

                    // Operation 2 on the current group is expected to return a Vector of Record;
                    // on null the loop is skipped and nothing changes.
                    if ((vector = (Vector) Record.getCurrentGroup().handleOperation(2, null, -1)) != null) {
                            length = vector.size();

                            for (i = 0; i < length; i++) {
                                    record = (Record) vector.elementAt(i);

                                    // A record matches when its address equals name2; with a null
                                    // name2 nothing matches.
                                    if ((mask & 1) != 0 && name2 != null && record != null && name2.equals(record.address)) {
                                            record.setDisplayName(getName());
                                            record.flags2 &= ~2;
                                            record.buildLabel();
                                    }

                                    if ((mask & 8) != 0 && name2 != null && record != null && name2.equals(record.address)) {
                                            record.setDisplayName(null);
                                            record.flags2 |= 2;
                                            record.buildLabel();
                                    }
                            }
                    }
            }
    }
    
    /**
     * Re-keys the account: old index and password entries are removed under the old names, the
     * fields are replaced, then the entries are put back under the new names.
     */
    public final void save(String name, String name2, String number, boolean[] selection, String key, byte state) {
            try {
                    byte[] data;
                    
                    data = null;
                    
                    synchronized (this) {
                            updateMatching(records);

                            if (this.name2 != null) {
                                    nameIndex.remove(this.name2);
                            }

                            if (getName() != null) {
                                    keyIndex.remove(getName());

                                    // The stored password bytes are carried over so a rename keeps
                                    // them under the new getName().
                                    data = (byte[]) CryptoSMS.passwords.get(getName());
                                    CryptoSMS.passwords.remove(getName());
                            }

                            // Detach must run while name2 still holds the old value, and attach
                            // only after configure has set the new one.
                            updateFlags(8);
                            configure(name, name2, number, key, selection, (byte) 4);
                            updateFlags(1);

                            // With no second name, old or new, the account is not indexed by it.
                            if (this.name2 != null) {
                                    nameIndex.put(this.name2, this);
                            }

                            if (getName() != null) {
                                    keyIndex.put(getName(), this);

                                    if (data != null) {
                                            CryptoSMS.passwords.put(getName(), data);
                                    }
                            }
                    }
            } catch (NumberFormatException nfe) {
                    return;
            } catch (Exception e) {
                    return;
            }
    }
    
    /**
     * Restores an account only when a password is already stored under name; otherwise nothing
     * happens.
     */
    public final void reload(String name, String name2, String number, boolean[] selection, String key, byte state) {
            try {
                    byte[] data;
                    
                    data = (byte[]) CryptoSMS.passwords.get(name);
                    
                    if (data != null) {
                            synchronized (this) {
                                    configure(name, name2, number, key, selection, (byte) 4);
                                    setCount(1);
                                    keyIndex.put(name, this);
                                    nameIndex.put(this.name2, this);
                            }
                            
                            // Called outside the lock; updateFlags takes the same monitor itself.
                            updateFlags(1);
                    }
            } catch (NumberFormatException nfe) {
                    return;
            }
    }
    
    /**
     * Looks up the exact name2 first, then falls back to a substring match. Returns null when the
     * only match is this account.
     */
    public final Account findAccount(String address) {

            if (nameIndex != null) {
                    Account account;

                    account = (Account) nameIndex.get(address);
                    
                    if (account == null) {
                            account = CryptoSMS.findBySubstring(address);
                    }

                    return (account != null && !account.equals(this)) ? account : null;
            }
            
            return null;
    }
    
    /**
     * True only when another account already holds this key; the key held by this account itself
     * does not count.
     */
    public final boolean isKeyRegistered(String key) {
            Account account;
            
            if ((account = (Account) keyIndex.get(key)) != null && !equals(account)) {
                    return true;
            }

            return false;
    }
    
    /**
     * Stream layout: an int count followed by that many accounts. The stream is closed afterwards,
     * including when count is 0.
     */
    public static void readAll(InputStream in, Vector vector) throws IOException {
            int i;
            int count;
            Account account;
            
            account = null;
            count = readInt(in);
            
            if (nameIndex == null) {
                    nameIndex = new Hashtable();
            }

            for (i = 0; i < count; i++) {
                    account = new Account();
                    account.read(in);
                    
                    vector.addElement(account);
                    
                    nameIndex.put(account.name2, account);
            }
            
            in.close();
    }
    
    /**
     * Field order must match read exactly: the Contact fields, then flags3, name2, number, key and
     * state.
     */
    public final void write(OutputStream out) throws IOException {
            super.write(out);

            writeInt(out, flags3);
            writeString(out, name2);
            writeString(out, number);
            writeString(out, key);
            writeInt(out, state);
    }
    
    public final void read(InputStream in) throws IOException {
            super.read(in);
            
            flags3 = readInt(in);
            name2 = readString(in);
            number = readString(in);
            key = readString(in);
            // State is written as a full int but read back truncated to a byte.
            state = (byte) readInt(in);
    }
}
