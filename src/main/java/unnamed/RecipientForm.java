/*
 * Lets the user pick a recipient from the contact list or by typing a phone number, and writes the
 * result into the shared args array. Choosing the list opens a RecordListScreen of type 37 that
 * carries the same args. A typed number is looked up in Account.phoneIndex, then by substring, and
 * a new Account is made if neither finds it. The account goes into args[2], the number into the
 * Record at args[5], and screen 4 is then built from args.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.cynovel.cryptosms.CryptoSMS;

public final class RecipientForm extends Form
  implements CommandListener
{
  private ChoiceGroup options;
  private TextField phoneInput;
  /**
   * Shared with the screens opened from here: slot 2 receives the chosen Account and slot 5 holds
   * the Record being addressed.
   */
  private Object[] args;
  private CryptoSMS app;

  public RecipientForm(CryptoSMS main, Object[] args)
  {
    super(UiResources.getString(169));
    setCommandListener(this);
    addCommand(UiResources.backCommand);
    addCommand(UiResources.selectCommand);
    StringItem prompt = new StringItem("", UiResources.getString(171));
    prompt.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    append(prompt);
    options = new ChoiceGroup("", Choice.EXCLUSIVE);
    options.setFitPolicy(Choice.TEXT_WRAP_ON);
    options.append(UiResources.getString(172), null);
    options.append(UiResources.getString(173), null);
    append(options);
    // A phone number of at most 15 characters.
    phoneInput = new TextField(UiResources.getString(151), "", 15, TextField.PHONENUMBER);
    append(phoneInput);
    this.args = args;
    app = main;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (displayable == this)
    {
      if (command == UiResources.selectCommand)
      {
        int selectedChoice = options.getSelectedIndex();

        if (selectedChoice == 0)
        {
          // The list screen gets the same args so its selection fills the same array.
          RecordListScreen contactList = new RecordListScreen(app, 37, UiResources.getString(174), Account.getGroups());
          contactList.args = args;
          app.setScreenState(37);
          CryptoSMS.disp.setCurrent(contactList);
          return;
        }

        if (selectedChoice == 1)
        {
          String typedNumber = phoneInput.getString();

          if (typedNumber != null)
          {
            typedNumber = typedNumber.trim();

            if (!typedNumber.equals(""))
            {
              // A number without a leading '+' triggers alert 57. The field is rewritten with the
              // app prefix in front, and the method returns so the user must select again. For
              // example "777123456" becomes the prefix followed by "777123456".
              if (typedNumber.charAt(0) != '+')
              {
                app.setAlert(57, 0);

                try
                {
                  phoneInput.setString((new StringBuffer()).append(app.getPrefix()).append(typedNumber).toString());
                }
                catch (IllegalArgumentException e)
                {
                  // If setString rejects the prefixed text, this fixed prefix is used instead, when the
                  // result fits the field; else the typed number stays.
                  String defaultPrefix = "+420";
                  if (defaultPrefix.length() + typedNumber.length() <= phoneInput.getMaxSize())
                    phoneInput.setString((new StringBuffer()).append(defaultPrefix).append(typedNumber).toString());
                }

                return;
              }

              // Bits 0x80 and 0x10 are cleared (-129 and -17 are their complements) so that
              // buildLabel uses the display name rather than the fixed texts those bits select.
              Record record = (Record)args[5];
              record.flags2 &= -129;
              record.flags2 &= -17;
              Account contact = null;

              if (Account.phoneIndex != null)
              {
                contact = (Account)Account.phoneIndex.get(typedNumber);
              }

              if (contact == null)
              {
                contact = CryptoSMS.findBySubstring(typedNumber);
              }

              // For a number no lookup knows, bit 0x02 is set on the record and the new account
              // gets the name and phone of the typed number and state 4.
              if (contact == null)
              {
                contact = new Account();
                contact.setName(typedNumber);
                contact.setPhone(typedNumber);
                record.flags2 |= 2;
                contact.setState((byte)4);
              }

              args[2] = contact;
              record.address = typedNumber;
              record.displayName = contact.getName();
              // The label is rebuilt only after address and displayName are set, since it is made
              // from them.
              record.buildLabel();
            }
            else
            {
              app.setAlert(56, 0);
              return;
            }
          }
          else
          {
            app.setAlert(56, 0);
            return;
          }
        }
      }

      // Reached both after choosing a number and when the select command isn't the one used, such as
      // view.
      CryptoSMS.disp.setCurrent(UiResources.createScreenWithArgs(4, args));
    }
  }
}
