package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Account record: a contact with a phone number, an e-mail address and notes; instances are looked up
 * through the static phoneIndex (by phone) and nameIndex (by getName()).
 */
public final class Account extends Contact {
    public static boolean loaded = false;
    
    public static long nextSequence = 4;

    private int flags3;
    private String phone;
    private String email;
    private String notes;

    /**
     * The groups vector, master group, freeSequences and nameIndex are shared by all accounts and
     * are only set through init.
     */
    private static Vector groups;

    private static RecordGroup masterGroup;

    public static Vector freeSequences;
    public static Hashtable nameIndex;
    public static Hashtable phoneIndex;

    public Account() {
            super();
    }
        
    public static Vector getGroups()
    {
            return groups;
    }
        
    public static RecordGroup getMasterGroup()
    {
            return masterGroup;
    }

    public final void setPhone(String value)
    {
            // A null value leaves the previous phone unchanged rather than clearing it; any other
            // value is stored trimmed.
            if (value != null) {
                    phone = value.trim();
            }
    }
    
    public final String getPhone() {
            return phone;
    }
    
    public final void setEmail(String value)
    {
            // Null is stored as empty, so getEmail never returns null after this setter runs.
            email = nullToEmpty(value);
    }
    
    public final String getEmail()
    {
            return email;
    }
    
    public final void setNotes(String value)
    {
            notes = nullToEmpty(value);
    }
    
    public final String getNotes()
    {
            return notes;
    }

    /**
     * Order matters: the names must be set before applySelection and setState, which run against
     * the current master group and groups.
     */
    private void configure(String name, String phone, String email, String notes, boolean[] selection, byte state)    
    {
            setName(name);
            setPhone(phone);
            setEmail(email);
            setNotes(notes);
            applySelection(selection, masterGroup, groups);
            setState(state);
    }
        
    /**
     * Replaces the shared collections on every call, but phoneIndex is created only once and
     * survives repeated init calls.
     */
    public static synchronized void init(Vector groups, RecordGroup masterGroup, Vector freeSequences, Hashtable nameIndex)
    {
            Account.groups = groups;
            Account.masterGroup = masterGroup;
            Account.freeSequences = freeSequences;
            Account.nameIndex = nameIndex;

            if (phoneIndex == null) {
                    phoneIndex = new Hashtable();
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
                    if ((vector = (Vector) Record.getMasterGroup().handleOperation(2, null, -1)) != null) {
                            length = vector.size();

                            for (i = 0; i < length; i++) {
                                    record = (Record) vector.elementAt(i);

                                    // A record matches when its address equals phone; with a null
                                    // phone nothing matches.
                                    if ((mask & 1) != 0 && phone != null && record != null && phone.equals(record.address)) {
                                            record.setDisplayName(getName());
                                            record.flags2 &= ~2;
                                            record.buildLabel();
                                    }

                                    if ((mask & 8) != 0 && phone != null && record != null && phone.equals(record.address)) {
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
    public final void save(String name, String phone, String email, boolean[] selection, String notes, byte state) {
            try {
                    byte[] data;
                    
                    data = null;
                    
                    synchronized (this) {
                            updateMatching(groups);

                            if (this.phone != null) {
                                    phoneIndex.remove(this.phone);
                            }

                            if (getName() != null) {
                                    nameIndex.remove(getName());

                                    // The stored password bytes are carried over so a rename keeps
                                    // them under the new getName().
                                    data = (byte[]) CryptoSMS.passwords.get(getName());
                                    CryptoSMS.passwords.remove(getName());
                            }

                            // Detach must run while phone still holds the old value, and attach
                            // only after configure has set the new one.
                            updateFlags(8);
                            configure(name, phone, email, notes, selection, (byte) 4);
                            updateFlags(1);

                            // With no second name, old or new, the account is not indexed by it.
                            if (this.phone != null) {
                                    phoneIndex.put(this.phone, this);
                            }

                            if (getName() != null) {
                                    nameIndex.put(getName(), this);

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
    public final void reload(String name, String phone, String email, boolean[] selection, String notes, byte state) {
            try {
                    byte[] data;
                    
                    data = (byte[]) CryptoSMS.passwords.get(name);
                    
                    if (data != null) {
                            synchronized (this) {
                                    configure(name, phone, email, notes, selection, (byte) 4);
                                    setIconIndex(1);
                                    nameIndex.put(name, this);
                                    phoneIndex.put(this.phone, this);
                            }
                            
                            // Called outside the lock; updateFlags takes the same monitor itself.
                            updateFlags(1);
                    }
            } catch (NumberFormatException nfe) {
                    return;
            }
    }
    
    /**
     * Looks up the exact phone first, then falls back to a substring match. Returns null when the
     * only match is this account.
     */
    public final Account findAccount(String address) {

            if (phoneIndex != null) {
                    Account account;

                    account = (Account) phoneIndex.get(address);
                    
                    if (account == null) {
                            account = CryptoSMS.findBySubstring(address);
                    }

                    return (account != null && !account.equals(this)) ? account : null;
            }
            
            return null;
    }
    
    /**
     * True only when another account already holds this name; the name held by this account itself
     * does not count.
     */
    public final boolean isNameRegistered(String name) {
            Account account;
            
            if ((account = (Account) nameIndex.get(name)) != null && !equals(account)) {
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
            
            if (phoneIndex == null) {
                    phoneIndex = new Hashtable();
            }

            for (i = 0; i < count; i++) {
                    account = new Account();
                    account.read(in);
                    
                    vector.addElement(account);
                    
                    phoneIndex.put(account.phone, account);
            }
            
            in.close();
    }
    
    /**
     * Field order must match read exactly: the Contact fields, then flags3, phone, email, notes and
     * state.
     */
    public final void write(OutputStream out) throws IOException {
            super.write(out);

            writeInt(out, flags3);
            writeString(out, phone);
            writeString(out, email);
            writeString(out, notes);
            writeInt(out, state);
    }
    
    public final void read(InputStream in) throws IOException {
            super.read(in);
            
            flags3 = readInt(in);
            phone = readString(in);
            email = readString(in);
            notes = readString(in);
            // State is written as a full int but read back truncated to a byte.
            state = (byte) readInt(in);
    }
}
