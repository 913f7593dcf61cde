/*
 * Holds a message-like entry on top of Contact: flags, timestamp, type, address, label, display
 * name, body and raw data. write and read stream these fields after Contact's own, in the same
 * fixed order. buildLabel joins flag-chosen text, or the name or address, with formatTime's
 * output. formatTime fills one shared static Calendar and uses separators fixed on its first call.
 * init stores the shared groups, master group and free-sequence vector, and compareTo puts newer
 * timestamps first.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public final class Record extends Contact
{
  public static boolean loaded = false;
  public static long nextSequence = 4L;

  private static Vector groups;
  private static RecordGroup masterGroup;
  public static Vector freeSequences;

  /**
   * 1 gives 24-hour time and day.month., 2 gives 12-hour time with am/pm and month/day; other
   * values print only the separators and the dash.
   */
  private static int dateFormat = 1;
  private static char timeSeparator = ':';
  private static char dateSeparator = '.';
  private static boolean formatInitialized = false;

  /**
   * Bit 0x10 makes the label string 160 plus the body, 0x80 makes it string 221, and 0x20 mirrors
   * YesNoForm's checkbox.
   */
  public int flags2;
  private int type;
  public long timestamp;
  public String address;
  private String label;
  public String displayName;
  public String body;
  public String summary;
  private byte[] data;
  public byte[] attachment;

  /**
   * Set afresh by every formatTime call, which then reads its fields, in the device's default time
   * zone.
   */
  private static Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

  public Record()
  {
  }

  public Record(String address, String displayName, String body, int type, int flags, byte[] data, long timestamp)
  {
    setValues(address, displayName, body, type, flags, data, timestamp);
  }

  public final void setValues(String address, String displayName, String body, int type, int flags, byte[] data, long timestamp)
  {
    this.timestamp = timestamp;
    this.address = address;
    this.displayName = displayName;
    this.body = body;
    this.type = type;
    this.data = data;
    this.flags2 = flags;
    // Runs last so the icon follows the newly set type.
    normalizeType();
  }

  /**
   * Maps the type to the icon index: types 10–12 share icon 10, 16 uses 15, and
   * 14 or any unknown type leaves it as it was.
   */
  public final void normalizeType()
  {
    int typeCode = type;
    switch (typeCode) {
      // Types 8, 9, 13 and 15 use their own number as the icon index.
      case 15:
      case 13:
      case 9:
      case 8:
        setIconIndex(typeCode);
        return;

      case 10:
      case 11:
      case 12:
        setIconIndex(10);
        return;

      case 16:
        setIconIndex(15);
        return;

      case 14:
      default:
        return;
    }
  }

  public final void setTimestamp(long value)
  {
    timestamp = value;
  }

  public final int getType()
  {
    return type;
  }

  public final void setType(int newType)
  {
    type = newType;
  }

  public final String getBody()
  {
    return body;
  }

  public final String getDisplayName()
  {
    return displayName;
  }

  public final void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public final void buildLabel()
  {
    StringBuffer labelBuffer = new StringBuffer();

    // Bit 0x10 is checked first and wins over 0x80; without either, a null name falls back to the
    // address, and both null leave only the time.
    if ((flags2 & 0x10) != 0)
    {
      labelBuffer.append(UiResources.getString(160));
      if (body != null)
      {
        labelBuffer.append(body);
      }

    }
    else
    {
      if ((flags2 & 0x80) != 0)
      {
        labelBuffer.append(UiResources.getString(221));

      }
      else
      {
        if (displayName != null)
        {
          labelBuffer.append(displayName);

        }
        else if (address != null)
        {
          labelBuffer.append(address);
        }

      }
    }

    // Example: name "Ann" at 09:05:03 on 7 March with format 1 gives "Ann - 09:05:03, 7.3.".
    labelBuffer.append(formatTime(timestamp));
    label = labelBuffer.toString();
  }

  public static String formatTime(long timestamp)
  {
    // Separators are chosen only once, so a later change of dateFormat doesn't change them.
    if (!formatInitialized)
    {
      if (dateFormat == 1)
      {
        dateSeparator = '.';
        timeSeparator = ':';

      }
      else if (dateFormat == 2)
      {
        dateSeparator = '/';
        timeSeparator = ':';
      }

      formatInitialized = true;
    }

    StringBuffer formattedTime = new StringBuffer();
    calendar.setTime(new Date(timestamp));

    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);
    int seconds = calendar.get(Calendar.SECOND);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int month = calendar.get(Calendar.MONTH);
    boolean isPM = false;

    formattedTime.append(" - ");

    if (dateFormat == 1)
    {

      if (hours <= 9)
      {
        formattedTime.append("0");
      }
      formattedTime.append(hours);
      formattedTime.append(timeSeparator);

      if (minutes <= 9)
      {
        formattedTime.append("0");
      }
      formattedTime.append(minutes);
      formattedTime.append(timeSeparator);

      if (seconds <= 9)
      {
        formattedTime.append("0");
      }
      formattedTime.append(seconds);

    }
    else if (dateFormat == 2)
    {
      // Traces: hour 13 prints "01 pm", 0 prints "12 am", 12 prints "12 pm", 9 prints "09 am".
      if (hours > 12)
      {
        isPM = true;
        hours += -12;
      }
      else if (hours == 0)
      {
        hours = 12;

      }
      else if (hours == 12)
      {
        isPM = true;
      }

      if (hours <= 9)
      {
        formattedTime.append("0");
      }
      formattedTime.append(hours);
      formattedTime.append(timeSeparator);

      if (minutes <= 9)
      {
        formattedTime.append("0");
      }
      formattedTime.append(minutes);
      formattedTime.append(timeSeparator);

      if (seconds <= 9)
      {
        formattedTime.append("0");
      }
      formattedTime.append(seconds);

      if (isPM)
      {
        formattedTime.append(" pm");
      }
      else
      {
        formattedTime.append(" am");
      }
    }

    formattedTime.append(", ");

    if (dateFormat == 1)
    {
      formattedTime.append(day);
      formattedTime.append(dateSeparator);
      // Calendar months count from zero, hence the +1; day and month aren't zero-padded, and
      // format 1 ends with a separator while format 2 doesn't (e.g. "3/7").
      formattedTime.append(month + 1);
      formattedTime.append(dateSeparator);
    }
    else if (dateFormat == 2)
    {
      formattedTime.append(month + 1);
      formattedTime.append(dateSeparator);
      formattedTime.append(day);
    }

    return formattedTime.toString();
  }

  public static RecordGroup getMasterGroup()
  {
    return masterGroup;
  }

  public static Vector getGroups()
  {
    return groups;
  }

  public final String getLabel()
  {
    return label;
  }

  public final String getAddress()
  {
    return address;
  }

  public final void setData(byte[] data)
  {
    this.data = data;
  }

  public final byte[] getData()
  {
    return data;
  }

  public final byte[] getAttachment()
  {
    return attachment;
  }

  public final void setAttachment(byte[] attachment)
  {
    this.attachment = attachment;
  }

  public static synchronized void init(Vector groups, RecordGroup masterGroup, Vector freeSequences, Hashtable params)
  {
    Record.groups = groups;
    Record.freeSequences = freeSequences;
    Record.masterGroup = masterGroup;
  }

  /**
   * An earlier own timestamp gives 1, equal gives 0, later gives -1, so sorting puts newer records
   * first; any non-Record argument also gives -1.
   */
  public final int compareTo(Contact obj)
  {
    if (obj instanceof Record)
    {
      Record otherRecord = (Record)obj;

      if (timestamp < otherRecord.timestamp)
      {
        return 1;
      }

      if (timestamp == otherRecord.timestamp)
      {
        return 0;
      }
    }
    return -1;
  }

  public static void readAllRecords(InputStream stream, Vector result)
    throws IOException
  {
    Record record = null;
    // The stream starts with a record count, then that many records in write's format; the stream
    // is closed after the last one.
    int count = Contact.readInt(stream);

    for (int i = 0; i < count; i++)
    {
      record = new Record();
      record.read(stream);
      result.addElement(record);
    }

    stream.close();
  }

  public final void write(OutputStream out)
    throws IOException
  {
    // Order must stay identical to read, field for field; the label is written as stored, not
    // rebuilt.
    super.write(out);
    writeInt(out, flags2);
    writeLong(out, timestamp);
    writeInt(out, type);
    writeString(out, address);
    writeString(out, label);
    writeString(out, displayName);
    writeString(out, body);
    writeBytes(out, data);
  }

  public final void read(InputStream in)
    throws IOException
  {
    super.read(in);
    flags2 = readInt(in);
    timestamp = readLong(in);
    type = readInt(in);
    address = readString(in);
    label = readString(in);
    displayName = readString(in);
    body = readString(in);
    data = readBytes(in);
  }
}
