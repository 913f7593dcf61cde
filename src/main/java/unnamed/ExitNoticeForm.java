package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

public final class ExitNoticeForm extends BaseForm
  implements CommandListener
{
  public ExitNoticeForm(CryptoSMS main, String title, ImageItem icon, int messageId, String message, Object[] args)
  {
    super(main, title, icon);
    setCommandListener(this);

    // Message 49 gets no OK command, so that notice cannot be closed from here.
    if (messageId != 49)
    {
      addCommand(UiResources.okCommand);
    }

    StringItem info = new StringItem("", message);
    // Large bold-italic font (size 16, style 3), centred by layout 515.
    info.setFont(Font.getFont(64, 3, 0));
    info.setLayout(515);
    append(info);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if ((displayable != this) || (command != UiResources.okCommand))
    {
      return;
    }

    app.exitAfterNo();
  }
}
