/*
 * Form with a PasswordField above a PasswordForm2 that share the same target. The primary command,
 * or UiResources.noCommand, submits the second field only when the first verifies. The secondary
 * command removes both commands and goes back. onFieldChanged makes the second field secure
 * whatever its argument is.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;

import net.cynovel.cryptosms.CryptoSMS;

public final class TwoFieldForm extends BaseForm
  implements CommandListener
{
  private PasswordField firstField;
  private PasswordForm2 secondField;
  private Command primaryCommand;
  private Command secondaryCommand;

  public TwoFieldForm(CryptoSMS app, String title, ImageItem icon, String firstLabel, String firstValue, String target, String passwordLabel, String confirmLabel, int secondMaxSize, Command primaryCmd, Command secondaryCmd, int flags)
  {
    super(app, title, icon);

    setCommandListener(this);
    primaryCommand = primaryCmd;
    secondaryCommand = secondaryCmd;
    firstField = new PasswordField(app, firstLabel, firstValue, 30, target);
    append(firstField);
    // The second field is made with the first field's target and a fixed value of 8.
    secondField = new PasswordForm2(app, passwordLabel, confirmLabel, secondMaxSize, target, 8);
    secondField.addTo(this);
    addCommand(primaryCmd);

    if (secondaryCmd != null)
    {
      addCommand(secondaryCmd);
    }
  }

  public final void onFieldChanged(boolean changed)
  {
    secondField.setSecure(true);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (displayable != this)
    {
      return;
    }

    // A failed verify leaves the form as it is, so the user can correct the first field.
    if ((command == primaryCommand) || (command == UiResources.noCommand))
    {
      if (firstField.verify())
      {
        secondField.submit();
      }
    }

    if (command == secondaryCommand)
    {
      // Both commands are removed before leaving, so this form carries no commands afterwards.
      removeCommand(primaryCommand);
      removeCommand(secondaryCommand);
      app.back();
    }
  }
}
