/*
 * Shows record groups as one flat implicit list: each group row is followed by its records' labels
 * while the group is expanded. The constructor adds commands by list type (10, 30 or 37), and
 * rebuildItems fills the rows, caching each group's record vector in recordsByGroup. commandAction
 * maps the command to a pendingAction code. It then walks the groups to turn the selected row into
 * a group or a record inside one, and calls the matching app method or expands and collapses the
 * group in place. The creator may set args so a selection screen can pass it on.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import net.cynovel.cryptosms.CryptoSMS;

public final class RecordListScreen extends List
  implements CommandListener
{
  private Vector groups;
  private CryptoSMS app;
  /**
   * Codes: 0 expand/collapse, 2 delete, 4 open or rename, 8 send or select, 64 send card, 128 call
   * (acted on for record rows only).
   */
  private int pendingAction = 0;
  public Object[] args;
  private int listType;
  private int selectedRow = 0;
  /**
   * Set once from the groups vector's size; the selection walk visits only this many groups.
   */
  private int groupCount = 0;
  private Hashtable recordsByGroup;

  public RecordListScreen(CryptoSMS main, int type, String title, Vector vector)
  {
    // An IMPLICIT list: a plain select fires List.SELECT_COMMAND through commandAction.
    super(title, List.IMPLICIT);
    addCommand(UiResources.backCommand);
    // Type 10 adds send, settings, cancel and send-card; type 30 adds new-message and delete-old;
    // both add open, delete and new-group. Type 37 adds only select; Back is always present.
    if (type == 10 || type == 30)
    {
      if (type == 10)
      {
        addCommand(UiResources.sendCommand);
        addCommand(UiResources.settingsCommand);
        addCommand(UiResources.cancelCommand);
        addCommand(UiResources.sendCardCommand);
      } else
      {
        setFitPolicy(List.TEXT_WRAP_ON);
        addCommand(UiResources.newMessageCommand);
      }
      addCommand(UiResources.openCommand);
      addCommand(UiResources.deleteCommand);
      addCommand(UiResources.newGroupCommand);
    }
    if (type == 37)
      addCommand(UiResources.selectCommand);
    if (type == 30)
      addCommand(UiResources.deleteOldCommand);
    listType = type;
    setCommandListener(this);
    if (vector == null)
      System.out.println("BuddyList groups null");
    groups = vector;
    app = main;
    // A null vector is reported, then vector.size() throws NullPointerException.
    groupCount = vector.size();
    recordsByGroup = new Hashtable(groupCount);
    rebuildItems();
  }

  public final int getListType()
  {
    return listType;
  }

  private synchronized void rebuildItems()
  {
    // All rows are removed first so that rebuilding doesn't append duplicates.
    for (; size() > 0; delete(0));
    for (Enumeration enumeration = groups.elements(); enumeration.hasMoreElements();)
    {
      RecordGroup groupWrapper;
      try
      {
        groupWrapper = (RecordGroup)enumeration.nextElement();
      }
      catch (NoSuchElementException e)
      {
        return;
      }
      append(groupWrapper.getName(), groupWrapper.getIcon());
      // A null result leaves the group with only its header row and no cache entry.
      Vector records = (Vector)groupWrapper.handleOperation(2, null, -1);
      if (records != null)
      {
        recordsByGroup.put(groupWrapper, records);
        if (groupWrapper.isExpanded())
        {
          for (int l = 0; l < records.size(); l++)
          {
            Object element = records.elementAt(l);
            if (element != null && (element instanceof Contact))
            {
              Contact entry = (Contact)element;
              String s = entry.getLabel();
              if (s == null)
              {
                System.err.println((new StringBuffer()).append("Group ").append(groupWrapper.getName()).append(", record ").append(entry.getName()).append(" at index ").append(l).append(" has null label!").toString());
                // A record with no label is shown as "???" and reported on the error stream.
                s = "???";
              }
              append(s, UiResources.getImage(entry.getIconIndex()));
            } else
            {
              System.err.println("BL O-null!");
            }
          }

        }
      }
    }

  }

  public final void commandAction(Command command, Displayable displayable)
  {
    boolean handleSelection = false;
    boolean selectPressed = false;
    // Absolute row, kept because selectedRow is later reduced during the walk; set() redraws the
    // group header at this position.
    int index = getSelectedIndex();
    if (displayable == this)
    {
      if (command == UiResources.backCommand)
        app.back();
      else
      if (command == UiResources.sendCommand)
        app.newRecord(listType, getSelectedIndex());
      else
      if (command == UiResources.newGroupCommand)
        app.newGroup(11, listType);
      else
      if (command == UiResources.newMessageCommand)
      {
        if (listType == 30)
        {
          app.sendToRecord(listType, null);
          return;
        }
      } else
      {
        if (command == UiResources.deleteOldCommand)
        {
          app.setScreenState(26);
          app.setScreen(UiResources.createScreen(26));
          return;
        }
        // Every other command, including List.SELECT_COMMAND, goes on to the selection walk with
        // pendingAction reset.
        handleSelection = true;
        pendingAction = 0;
        if (command == UiResources.deleteCommand)
          pendingAction = 2;
        else
        if (command == UiResources.openCommand)
          pendingAction = 4;
        else
        if (command == UiResources.cancelCommand)
          pendingAction = 8;
        else
        if (command == UiResources.selectCommand)
          pendingAction = 8;
        else
        if (command == UiResources.sendCardCommand)
          pendingAction = 64;
        else
        if (command == UiResources.settingsCommand)
          pendingAction = 128;
        else
        if (command == List.SELECT_COMMAND)
          selectPressed = true;
      }
    }
    if (handleSelection)
    {
      // The walk subtracts each expanded earlier group's records, so the header of group i ends at
      // row i and record rows give index selectedRow - i - 1. Example: A expanded with 3 records,
      // then B: rows are A=0, a0..a2=1..3, B=4. Row 2 gives a1 (2-0-1). Row 4 exceeds 0+3, becomes
      // 1 with offset 3, and matches B at i=1.
      selectedRow = getSelectedIndex();
      // Rows of expanded groups before the current one, used to map list rows back to records
      int offset = 0;
      boolean found = false;
      for (int i = 0; i < groupCount; i++)
      {
        RecordGroup groupWrapper = (RecordGroup)groups.elementAt(i);
        Vector records = (Vector)recordsByGroup.get(groupWrapper);
        if (records == null)
          System.err.println((new StringBuffer()).append("Entr null ").append(groupWrapper.getName()).toString());
        if (groupWrapper.isExpanded())
        {
          if (selectedRow == i)
          {
            found = true;

          } else
          {
            if (selectedRow > i + records.size())
            {
              selectedRow -= groupWrapper.size();
              offset += groupWrapper.size();
              continue;
            }
            // A plain select on a record maps by list type: 10 and 37 send or select (8), 30 opens
            // (4).
            if (selectPressed)
            {
              if (listType == 10)
                pendingAction = 8;
              else
              if (listType == 30)
                pendingAction = 4;
              else
              if (listType == 37)
                pendingAction = 8;
            }
            switch (pendingAction)
            {
              case 8:
                app.sendToRecord(listType, (Contact)records.elementAt(selectedRow - i - 1));
                return;

              case 128:
                app.callRecord((Contact)records.elementAt(selectedRow - i - 1));
                break;

              case 4:
                app.editRecord(listType, (Contact)records.elementAt(selectedRow - i - 1), groupWrapper, selectedRow - i - 1, index);
                return;

              case 2:
                app.askForRecordDeletion(listType, (Contact)records.elementAt(selectedRow - i - 1), selectedRow - i - 1, groupWrapper, false);
                return;

              case 64:
                app.sendToRecord(listType + 256, (Contact)records.elementAt(selectedRow - i - 1));
                return;

              default:
                return;
            }
            return;
          }
        } else
        if (selectedRow == i)
        {
          found = true;
        }
        if (!found)
          continue;
        // On a group row, a plain select leaves code 0 and toggles the group; 64 shows alert 75, 2
        // asks to delete the whole group, 8 sends to the group, 4 renames it, and 128 does
        // nothing.
        switch (pendingAction)
        {
          case 0:
            if (groupWrapper.isExpanded())
            {
              // Rows are deleted from last to first so earlier indexes don't shift; adding offset
              // turns the walk's reduced row back into an absolute one.
              for (int k = selectedRow + 1 + records.size() - 1; k >= selectedRow + 1; k--)
                delete(k + offset);

              groupWrapper.setExpanded(false);
              set(index, groupWrapper.getName(), UiResources.getImage(groupWrapper.getImageIndex()));
            } else
            {
              for (int l = 0; l < records.size(); l++)
              {
                Contact entry = (Contact)records.elementAt(l);
                String s = entry.getLabel();
                if (s == null)
                  s = "???";
                // Each label goes right after the header in order, at absolute row selectedRow +
                // offset + 1 + l.
                insert(selectedRow + l + 1 + offset, s, UiResources.getImage(entry.getIconIndex()));
              }

              groupWrapper.setExpanded(true);
              set(index, groupWrapper.getName(), UiResources.getImage(groupWrapper.getImageIndex()));
            }
            break;

          case 64:
            app.setAlert(75, 0);
            break;

          case 2:
            app.askForRecordDeletion(listType, null, -1, groupWrapper, true);
            break;

          case 8:
            app.sendToGroup(listType, groupWrapper, "");
            break;

          case 4:
            app.renameGroup(listType, groupWrapper);
            break;
        }
        pendingAction = 0;
        return;
      }

    }
  }

  public final void selectItem(int i)
  {
    // Only rows 1 to size()-1 can be selected this way; 0 and out-of-range values are ignored.
    if (i > 0 && i < size())
      super.setSelectedIndex(i, true);
  }
}
