package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Screen;

import net.cynovel.cryptosms.CryptoSMS;

public class ConfirmForm extends BaseForm implements CommandListener {
	private Command confirmCommand; // Message prompt's OK command
	private Object[] params; // Stored parameters for action to take if prompt confirmed
	int actionType; // Type of the action that will be taken when yes user confirm this form
	private ChoiceGroup choice = null;
	private Record record = null; // see if Record sent as the last parameter.


	/**
	 * Default constructor. Creates an empty confirmation form.
	 * 
	 * @param app Reference to application that handles both global and local commands.
	 * @param label Label that is shown to user.
	 * @param formImage Image applied to this form (if any).
	 */
	public ConfirmForm(CryptoSMS app, String label, ImageItem formImage) {
		super(app,label,formImage);
	}

    /*=========================================================================*\
	** Constructors
	\*=========================================================================*/
	/**
     * 
     * Display a confirmation message to user. Standard modal dialog,
     * that run like alert displays.
     * 
     * @param app Reference to global application that can handle both local and global commands.
     * @param actionType Action that the confirmation is asked for.
     * @param label Label that is shown on this form.
     * @param formImage Image that is supplied with this form.
     * @param message Message that is display to user to ask him confirmation.
     * @param confirmCommand Not used.
     * @param params Parameters passed on together with the user's answer.
	 */
	public ConfirmForm(CryptoSMS app, int actionType, String label, ImageItem formImage, String message,Command confirmCommand, Object[] params) {
		super(app,label,formImage);
		this.actionType = actionType;
		this.params = params;
		// The confirmCommand argument is ignored, so the branch below that compares against
		// confirmCommand only matches a null command.
		this.confirmCommand = null;

		setCommandListener(this);
		append(message);
		addCommand(UiResources.yesCommand);		
		addCommand(UiResources.detailsCommand);

		// Optional flags travel as params[5]; fewer than six parameters or a non-Record value
		// leaves record null and the check box unticked.
		if (params != null && params.length > 5) {
			if (params[5] != null && (params[5] instanceof Record)) {
				record = (Record)params[5];
			}
		}
		
		if (actionType == 19) {
			choice = new ChoiceGroup("", Choice.MULTIPLE);
			choice.setLayout(ChoiceGroup.LAYOUT_CENTER);
			choice.setFitPolicy(Choice.TEXT_WRAP_ON);	
			// Check if checked.
			choice.append(UiResources.getString(248), null);
			if (record != null) {
				// Bit 0x20 of flags2 drives the single check box; Yes writes the box state back
				// into the same bit.
				if ((record.flags2 & 0x20) != 0) {
					choice.setSelectedIndex(0, true);
				}
			}
			append(choice);
		} else if (actionType == 26) {
			choice = new ChoiceGroup("", Choice.EXCLUSIVE);
			choice.append("3", null);
			choice.append("5", null);
			choice.append("7", null);
			choice.append("10", null);
			append(choice);
		}
	}

	/*=========================================================================*\
	** Other methods
	\*=========================================================================*/
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == this) {
			int proceed = 0;

			if (command == confirmCommand) {
				if (confirmCommand != null) {
					removeCommand(confirmCommand);
				}
				removeCommand(UiResources.yesCommand);
				removeCommand(UiResources.detailsCommand);
				if (actionType == 19) {
					Screen screen = UiResources.createScreenWithArgs(4,params);
					app.setScreenState(4);
					app.setScreen(screen);
					return;
				}
			}
			if (command == UiResources.yesCommand) {
				if (confirmCommand != null) {
					removeCommand(confirmCommand);
				}
				removeCommand(UiResources.yesCommand);
				removeCommand(UiResources.detailsCommand);

				// Only Yes sets proceed to 1; Details or any other command still reports to the
				// application, with proceed 0.
				proceed = 1;
				// Set or clear flag 0x20 of the passed item flags from the check box
				if (actionType == 19) {
					boolean[] checked = new boolean[1];
					choice.getSelectedFlags(checked);
					// This reads params[5] directly, so for action 19 the caller must pass at
					// least six parameters.
					if (params[5] != null) {
						Record rec = (Record)params[5];
						if (checked[0] == true) {
							rec.flags2 = rec.flags2 | 0x20;
						} else {
							rec.flags2 = rec.flags2 & (~0x20);
						}
					}				
				} else if (actionType == 26) {
					int idx = choice.getSelectedIndex();
					int value = 0;
					// Index 0..2 map to 3, 5, 7; any other index, including -1 for no selection,
					// yields 10. For example, picking the second entry sends Integer 5.
					if  (idx == 0) {
						value = 3;
					} else if (idx == 1) {
						value = 5;
					} else if (idx == 2) {
						value = 7;
					} else {
						value = 10;
					}
					params = new Object[1];
					params[0] = new Integer(value);
				}
			} else if (command == UiResources.detailsCommand) {
				if (confirmCommand != null) {
					removeCommand(confirmCommand);
				}
				removeCommand(UiResources.yesCommand);
				removeCommand(UiResources.detailsCommand);

			}
			// Every command from this form ends here, so the application always receives exactly
			// one answer per button press.
			app.sendYesOrNo(proceed,actionType,params);
		}
	}
}
