/*
 * Confirmation form with a message, a one-option checkbox, dismiss and details commands and an
 * optional extra command; its results go to app.sendYesOrNo. The constructor sets actionType 19,
 * for which the checkbox starts from bit 0x20 of the Record at args[5] and dismiss writes it back.
 * The extra command opens screen 4 with the same args instead of answering. Each handled command
 * first removes this form's commands.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Screen;

import net.cynovel.cryptosms.CryptoSMS;

public final class YesNoForm extends ConfirmForm
{
  private Command extraCommand;
  private Object[] args;
  private ChoiceGroup confirmBox;
  private Record record;

  public YesNoForm(CryptoSMS app, int screenType, String title, ImageItem image, String confirmMessage, Command extraCommand, Object[] args)
  {
    super(app, title, image);

    actionType = 19;
    this.args = args;
    this.extraCommand = extraCommand;

    setCommandListener(this);
    append(confirmMessage);

    addCommand(UiResources.dismissCommand);
    addCommand(UiResources.detailsCommand);

    if (extraCommand != null)
    {
      addCommand(extraCommand);
    }

    // The record is taken only when args has more than five slots and slot 5 holds a Record;
    // otherwise the box starts unchecked.
    if ((args != null) && (args.length > 5) && (args[5] instanceof Record))
    {
      record = ((Record)args[5]);
    }

    confirmBox = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
    confirmBox.setLayout(ChoiceGroup.LAYOUT_CENTER);
    confirmBox.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
    confirmBox.append(UiResources.getString(248), null);

    if ((record != null) && ((record.flags2 & 0x20) != 0))
    {
      confirmBox.setSelectedIndex(0, true);
    }

    append(confirmBox);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    int confirmed = 0;

    if (displayable != this)
    {
      return;
    }

    if (command == extraCommand)
    {
      if (extraCommand != null)
      {
        removeCommand(extraCommand);
      }
      removeCommand(UiResources.dismissCommand);
      removeCommand(UiResources.detailsCommand);

      if (actionType == 19)
      {
        Screen buddyScreen = UiResources.createScreenWithArgs(4, args);
        app.setScreenState(4);
        app.setScreen(buddyScreen);
        return;
      }
    }

    if (command == UiResources.dismissCommand)
    {
      if (extraCommand != null)
      {
        removeCommand(extraCommand);
      }
      removeCommand(UiResources.dismissCommand);
      removeCommand(UiResources.detailsCommand);

      // Dismiss reports 1; details and any other command report 0.
      confirmed = 1;

      if (actionType == 19)
      {
        boolean[] flags = new boolean[1];
        confirmBox.getSelectedFlags(flags);

        if (args[5] != null)
        {
          Record rec = (Record)args[5];

          // flags[0] is the single checkbox; it sets bit 0x20 or clears it (-33 is its
          // complement).
          if (flags[0])
          {
            rec.flags2 |= 32;
          }
          else
          {
            rec.flags2 &= -33;
          }
        }
      }

    }
    else if (command == UiResources.detailsCommand)
    {
      if (extraCommand != null)
      {
        removeCommand(extraCommand);
      }
      removeCommand(UiResources.dismissCommand);
      removeCommand(UiResources.detailsCommand);
    }

    // Reached for every command from this form except the extra command under actionType 19, which
    // has already returned.
    app.sendYesOrNo(confirmed, actionType, args);
  }
}
