/*
 * Holds an ordered list of records that form a named group, together with its display state (icon
 * index, expanded flag) and a numeric sequence that is passed to each record as it is stored.
 * handleOperation is the synchronized entry point for reading, copying, sorted insertion and bulk
 * removal, while sortGroup and assignSequence work on a caller's Vector of groups. writeTo and the
 * stream constructor persist the group's attributes but not its elements, and reading rebuilds the
 * icon through setExpanded.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class RecordGroup extends Vector {
    private String name;
    private Image icon;
    /**
     * Index passed to UiResources.getImage; setExpanded overwrites it for kinds 10 and 30, so a
     * stored value lasts only for other kinds.
     */
    private int imageIndex;
    private int kind;
    private boolean expanded = false;
    /**
     * Persisted by writeTo and restored on read; nothing else in this class reads or changes it.
     */
    private int rank = 0;
    /**
     * Value handed to addFlags on every record stored here; assignSequence hands out doubling
     * values, and sortGroup pins the group whose value is 2 first.
     */
    private long sequence;

    public RecordGroup(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }

    /**
     * Reads fields in the same order writeTo writes them. Changing either side breaks stored data.
     * The trailing byte goes through setExpanded so the icon gets rebuilt as well.
     */
    public RecordGroup(InputStream stream) throws IOException {
        this.name = Contact.readString(stream);
        this.imageIndex = Contact.readInt(stream);
        this.sequence = Contact.readLong(stream);
        this.rank = Contact.readInt(stream);
        this.kind = Contact.readInt(stream);
        if (stream.read() == 1) {
            this.setExpanded(true);
        } else {
            this.setExpanded(false);
        }
    }

    // Groups are told apart by identity, as CLDC's Vector does; the host's Vector compares contents,
    // so two empty groups would be equal and removeElement could take the wrong one.
    public final boolean equals(Object other) {
        return this == other;
    }

    public final int hashCode() {
        return System.identityHashCode(this);
    }

    public final void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public final long getSequence() {
        return this.sequence;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    // Moves the group with sequence 2 to the front, then sorts the rest by name.
    public static void sortGroup(Vector groups) {
        Object candidate = null;

        // Only the first group with sequence 2 is moved; if none exists, whatever sits at index 0
        // stays there, because the sort below starts at 1.
        for(int i = 0; i < groups.size(); ++i) {
            RecordGroup group = (RecordGroup)groups.elementAt(i);
            if (group.sequence == 2L) {
                groups.removeElementAt(i);
                groups.insertElementAt(group, 0);
                break;
            }
        }

        // Selection sort from index 1: each pass moves the smallest later name into position i.
        // For example, [X, c, a, b] becomes [X, a, c, b] and then [X, a, b, c]. A group with a
        // null name is never picked as smallest and leaves its own position unchanged.
        for(int i = 1; i < groups.size(); ++i) {
            RecordGroup smallest = (RecordGroup)groups.elementAt(i);
            int smallestIndex = i;
            if (smallest.name != null) {
                for(int j = i + 1; j < groups.size(); ++j) {
                    RecordGroup other = (RecordGroup)groups.elementAt(j);
                    if (other.name != null && other.name.compareTo(smallest.name) < 0) {
                        smallest = other;
                        smallestIndex = j;
                    }
                }

                groups.removeElementAt(smallestIndex);
                groups.insertElementAt(smallest, i);
            }
        }

    }

    // Operation codes: 1 get element, 2 copy, 10 insert record, 20 insert records,
    // 100 remove, 400 remove old records, 800 remove flagged records, 1000 remove from other groups.
    public final Object handleOperation(int operation, Object argument, int index) {
        // The whole dispatch holds this group's monitor, so multi-step changes are not interleaved
        // with other synchronized calls; operations 10, 20 and 100 fall through to the final null
        // return.
        synchronized(this) {
            if (operation == 1) {
                if (index >= this.size()) {
                    return null;
                } else {
                    return this.elementAt(index);
                }
            } else if (operation == 2) {
                // Shallow snapshot taken under the lock, so a caller can iterate it while the
                // group itself changes.
                Vector copy = new Vector(this.size());
                int count = this.size();

                for(int i = 0; i < count; ++i) {
                    copy.addElement(this.elementAt(i));
                }

                return copy;
            } else if (argument == null && operation != 800 && operation != 1000) {
                System.err.println(new StringBuffer().append("G.pRW null t ").append(operation).toString());
                return null;
            } else {
                if (operation == 10) {
                    // Index -1 asks for the sorted position; for example, existing keys [a, c] and
                    // a record with key b give position 1.
                    if (index == -1) {
                        if (!(argument instanceof Contact)) {
                            System.err.println("pRWO !rec WE");
                            return null;
                        }

                        index = this.findRecordIndex((Contact)argument);
                    }

                    // An index past the end is clamped to size, so insertElementAt receives a
                    // valid position.
                    if (index > this.size()) {
                        System.err.println(new StringBuffer().append("pRWO, I>>! ").append(index).toString());
                        index = this.size();
                    }

                    this.insertRecord((Contact)argument, index);
                } else if (operation == 20) {
                    if (!(argument instanceof Vector)) {
                        System.err.println("pRWO !vectWS");
                    } else {
                        Vector records = (Vector)argument;
                        Object element = null;
                        int count = records.size();

                        // Each valid Contact goes to its own sorted position; null and non-Contact
                        // entries are logged by position and skipped without stopping the batch.
                        for(int i = 0; i < count; ++i) {
                            if ((element = records.elementAt(i)) == null) {
                                System.err.println(new StringBuffer().append("pRWO null@WS ").append(i).toString());
                            } else if (!(element instanceof Contact)) {
                                System.err.println(new StringBuffer().append("pRWO !rec WS ").append(i).toString());
                            } else {
                                Contact record = (Contact)element;
                                int position;
                                if ((position = this.findRecordIndex(record)) > this.size()) {
                                    System.err.println(new StringBuffer().append("pRW at ").append(i).append(", I>! ").append(index).toString());
                                    position = this.size();
                                }

                                this.insertRecord(record, position);
                            }
                        }
                    }
                }

                if (operation == 100) {
                    // With index -1, the first element equal to the argument is removed. With an
                    // index, the argument must equal the element there, but removeElement still
                    // removes the first equal element in the list.
                    if (index == -1) {
                        if (argument != null) {
                            this.removeElement(argument);
                        }
                    } else if (argument != null) {
                        if (index < this.size() && argument.equals(this.elementAt(index))) {
                            this.removeElement(argument);
                        } else {
                            System.err.println("GpRW: bad 100");
                        }
                    } else if (index < this.size()) {
                        this.removeElementAt(index);
                    }
                }

                // Matches are gathered first and removed after the scan, because removing inside
                // the loop would shift later elements past i. For 400 the argument is a Long
                // maximum age in milliseconds: with now 10000, timestamp 4000 and maxAge 5000, the
                // age 6000 exceeds the limit, so the record is removed unless bit 4 of flags2 is
                // set.
                if (operation == 400 || operation == 800) {
                    int count = this.size();
                    Vector toRemove = new Vector();
                    long now = System.currentTimeMillis();
                    long maxAge = 0L;
                    if (operation == 400) {
                        maxAge = (Long)argument;
                    }

                    for(int i = 0; i < count; ++i) {
                        Object element = this.elementAt(i);
                        if (element instanceof Record && element != null) {
                            Record record = (Record)element;
                            if (operation == 400) {
                                if ((now - record.timestamp) > maxAge && (record.flags2 & 4) == 0) {
                                    toRemove.addElement(element);
                                }
                            } else if (operation == 800 && (record.flags2 & 32) != 0) {
                                toRemove.addElement(element);
                            }
                        }
                    }

                    int removed = toRemove.size();

                    for(int i = 0; i < removed; ++i) {
                        this.removeElement(toRemove.elementAt(i));
                    }

                    return new Integer(removed);
                }

                // Collects Records from index onward whose flags2 bit 4 is clear and removes each
                // one from every group in the argument Vector, so this group loses them only if it
                // is in that Vector. The returned count is the number of collected records,
                // whether or not any group held them.
                if (operation == 1000) {
                    int start = index;
                    int removedCount = 0;
                    Vector pending = new Vector();
                    int count = this.size();

                    for(int i = start; i < count; ++i) {
                        Object element = this.elementAt(i);
                        if (element instanceof Record && element != null && (((Record)element).flags2 & 4) == 0) {
                            pending.addElement(element);
                        }
                    }

                    Vector groups = (Vector)argument;
                    int pendingCount = pending.size();
                    int groupCount = groups.size();

                    for(int i = 0; i < pendingCount; ++i) {
                        for(int j = 0; j < groupCount; ++j) {
                            ((RecordGroup)groups.elementAt(j)).removeElement(pending.elementAt(i));
                        }

                        ++removedCount;
                    }

                    return new Integer(removedCount);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Only kinds 10 and 30 change the image index: 2 or 20 when expanded, 3 or 21 otherwise. Other
     * kinds keep their current index but still reload the icon.
     */
    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            if (this.kind == 10) {
                this.imageIndex = 2;
            } else if (this.kind == 30) {
                this.imageIndex = 20;
            }
        } else if (this.kind == 10) {
            this.imageIndex = 3;
        } else if (this.kind == 30) {
            this.imageIndex = 21;
        }

        this.icon = UiResources.getImage(this.imageIndex);
    }

    public final int getImageIndex() {
        return this.imageIndex;
    }

    public final void setIcon(Image icon) {
        this.icon = icon;
    }

    public final Image getIcon() {
        return this.icon;
    }

    /**
     * Appends without looking for a sorted position, unlike operations 10 and 20.
     */
    public final void addRecord(Contact record) {
        record.addFlags(this.sequence);
        this.addElement(record);
    }

    /**
     * Linear scan that returns the first index whose record compares greater than or equal to the
     * given one, or size if there is none, so insertion keeps ascending order and places a new
     * record before its equals. Non-Contact elements are logged and skipped.
     */
    public final int findRecordIndex(Contact record) {
        int i = -1;

        while(true) {
            ++i;
            if (i >= this.size()) {
                return i;
            }

            if (!(this.elementAt(i) instanceof Contact)) {
                System.err.println("Mame group, jejiz prvky nejsou recordy!!!");
            } else {
                Contact existing;
                if ((existing = (Contact)this.elementAt(i)) != null && existing.compareTo(record) >= 0) {
                    return i;
                }
            }
        }
    }

    public final void insertRecord(Contact record, int position) {
        record.addFlags(this.sequence);
        this.insertElementAt(record, position);
    }

    // Reuses a freed sequence if available, otherwise takes the next one and returns its successor.
    public static long assignSequence(RecordGroup group, Vector freeSequences, long nextSequence) {
        int count;
        // Freed sequences are reused last-in first-out and the counter is left as it is; otherwise
        // the group takes the counter, which is then doubled. For example, with an empty free list
        // and 8, the group gets 8 and 16 is returned; with a free list [4, 32], the group gets 32
        // and 8 is returned. The caller must keep the returned value.
        if ((count = freeSequences.size()) > 0) {
            long reused = (Long)freeSequences.elementAt(count - 1);
            group.sequence = reused;
            freeSequences.removeElementAt(count - 1);
        } else {
            group.sequence = nextSequence;
            nextSequence <<= 1;
        }

        return nextSequence;
    }

    /**
     * The field order must match the stream constructor. The icon is not written, because reading
     * rebuilds it from kind, imageIndex and the expanded byte.
     */
    public final void writeTo(OutputStream stream) throws IOException {
        Contact.writeString(stream, this.name);
        Contact.writeInt(stream, this.imageIndex);
        Contact.writeLong(stream, this.sequence);
        Contact.writeInt(stream, this.rank);
        Contact.writeInt(stream, this.kind);
        if (this.expanded) {
            stream.write(1);
        } else {
            stream.write(0);
        }

    }
}
