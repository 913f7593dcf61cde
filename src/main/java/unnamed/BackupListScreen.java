/*
 * Shows the stored backups as an implicit list and reacts to its commands. Each BlockRecord from
 * the app becomes one row of name, formatted date and image, appended in vector order. Send
 * serializes the selected backup to bytes, stores them in the app and starts sending. Info opens a
 * small form whose Delete and Cancel commands come back to this same listener; it uses the row
 * saved in selectedRow to find the backup and the row to remove.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

public final class BackupListScreen extends List
  implements CommandListener
{
  private Vector backups;
  private CryptoSMS app;
  private Command backCommand;
  private Command infoCommand;
  private Command deleteCommand;
  private Command cancelCommand;
  private Command sendCommand;
  /**
   * Row picked when the info form was opened; Delete is read later, when the info form and not
   * this list is current, so the index must be kept here.
   */
  private int selectedRow = 0;

  public BackupListScreen(CryptoSMS app, int width, boolean includeNew)
  {
    super(app.getTextResource(10005), List.IMPLICIT);
    BlockRecord backup;
    int backupCount;
    setFitPolicy(List.TEXT_WRAP_ON);
    this.app = app;
    backups = app.getBackups();
    backCommand = new Command(app.getTextResource(10000), Command.BACK, 1);
    addCommand(backCommand);
    setCommandListener(this);
    // With no backups only a placeholder row and Back are added; the other commands are never
    // created.
    if ((backups == null) || (backups.size() == 0))
    {
      append(app.getTextResource(10056), null);
      return;
    }

    backupCount = backups.size();
    infoCommand = new Command(app.getTextResource(10101), Command.SCREEN, 1);
    deleteCommand = new Command(app.getTextResource(10102), Command.SCREEN, 1);
    cancelCommand = new Command(app.getTextResource(10103), Command.SCREEN, 1);
    sendCommand = new Command(app.getTextResource(10104), Command.OK, 1);
    addCommand(infoCommand);
    addCommand(sendCommand);

    for (int k = 0; k < backupCount; k++)
    {
      backup = (BlockRecord)backups.elementAt(k);
      String displayText = backup.getName();
      // Row text is the name, a comma and the app-formatted timestamp, e.g. name "Inbox" gives
      // "Inbox, " followed by the date.
      displayText = (new StringBuffer()).append(displayText).append(", ").append(app.getFormattedDate(backup.getTimestamp())).toString();
      Image backupImage = backup.getAttachmentImage();

      // Rows without an image take image 50004 instead.
      if (backupImage == null)
      {
        backupImage = app.getImage(50004);

      }

      append(displayText, backupImage);
    }
  }

  public final void commandAction(Command cmd, Displayable screen)
  {
    if (cmd == backCommand)
    {
      app.toMain();
    }

    // The selected row index is used directly as the index into the backups vector; the record is
    // written into an in-memory stream and the bytes handed to the app before sendData runs.
    if ((cmd == sendCommand) && (size() > 0))
    {
      int selectedIndex = getSelectedIndex();
      BlockRecord backup = (BlockRecord)backups.elementAt(selectedIndex);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream os = new DataOutputStream(bos);
      backup.serialize(os);
      app.setDataToSend(bos.toByteArray());
      app.sendData();
    }

    if ((cmd == infoCommand) && (size() > 0))
    {
      // The row is saved now because the Delete or Cancel that follows arrives from the info form.
      selectedRow = getSelectedIndex();
      Form infoForm = new Form("");
      StringItem infoText = new StringItem("", app.getTextResource(10057));
      infoText.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
      infoForm.append(infoText);
      infoForm.addCommand(deleteCommand);
      infoForm.addCommand(cancelCommand);
      // This object also listens to the info form, so its Delete and Cancel come back into
      // commandAction.
      infoForm.setCommandListener(this);
      app.setScreen(infoForm);
    }

    if ((cmd == deleteCommand) || (cmd == cancelCommand))
    {
      if (cmd == deleteCommand)
      {
        BlockRecord backup = (BlockRecord)backups.elementAt(selectedRow);

        // The row is removed and the alert shown only when the app reports the deletion succeeded;
        // Delete and Cancel both return to this list.
        if (app.deleteBackupRecord(backup))
        {
          delete(selectedRow);
          app.setAlertOverScreen(app.getTextResource(10058), 2500);
        }
      }

      app.setScreen(this);
    }
  }
}
