/*
 * Shows one message, centred in bold italic, and calls app.exitAfterNo when its OK command is
 * used. OK is added only when messageId isn't 49, so with that id this form offers no command.
 */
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

    if (messageId != 49)
    {
      addCommand(UiResources.okCommand);
    }

    StringItem info = new StringItem("", message);
    // Bold-italic font, centred on a line of its own.
    info.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
    info.setLayout(StringItem.LAYOUT_CENTER | StringItem.LAYOUT_NEWLINE_AFTER);
    append(info);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // Commands from other screens, or any command but OK, are ignored.
    if ((displayable != this) || (command != UiResources.okCommand))
    {
      return;
    }

    app.exitAfterNo();
  }
}
