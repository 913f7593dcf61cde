/*
 * Builds a read-only details screen for one BlockRecord: label and value rows for name, timestamp,
 * cipher with status, total length and body length, then any received-record error message. The
 * title, labels and value texts come from the CryptoSMS text resources, and the date comes from
 * its formatter. When a record is given, the back command is always added, while the shared reply
 * command is added only when CryptoSMS reports the received record usable. The caller's listener
 * handles both commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

public final class BackupSelectForm extends Form {

	//These fonts are requested but never kept.
	static {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	/**
	 * Small fonts shared by every instance: values are plain and labels bold, so each row reads as
	 * a bold label followed by its value.
	 */
	private static Font valueFont =Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font labelFont =Font.getFont(Font.FACE_PROPORTIONAL, 
		Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Static and public, so every form adds the same Command object; its label comes from the text
	 * resources of the first construction only.
	 */
	public static Command replyCommand;

	/**
	 * Creates the details form for a backup record.
	 * @param sms Main component of the software.
	 * @param blr BlockRecord instance - displayed by the form.
	 * @param cl The form's command listener
	 * @param backCom Command added to the form.
	 */
	public BackupSelectForm(CryptoSMS sms, BlockRecord blr, 
		CommandListener cl, Command backCom)	{
        super(sms.getTextResource(10043));
        //Next two lines create the "reply" command once.
        if (replyCommand ==null)	{
        	replyCommand =new Command(sms.getTextResource(10105), 
        		Command.SCREEN, 1);
        }
        //invalid record so no items and no commands set
        if (blr ==null)	return;
        //Next code builds the user interface.
        StringItem item =new StringItem("", sms.getTextResource(10044));
        item.setFont(labelFont);
        // Labels keep the default layout and each value ends with a line break, so a label and its
        // value share one row.
        item.setLayout(Item.LAYOUT_DEFAULT);
        append(item);
        item =new StringItem("", blr.getName());
        item.setFont(valueFont);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        item =new StringItem("", sms.getTextResource(10046));
        item.setFont(labelFont);
        item.setLayout(Item.LAYOUT_DEFAULT);
        append(item);
        long millis =blr.getTimestamp();
        item =new StringItem("", sms.getFormattedDate(millis));
        item.setFont(valueFont);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        item =new StringItem("", sms.getTextResource(10045));
        item.setFont(labelFont);
        item.setLayout(Item.LAYOUT_DEFAULT);
        append(item);
        String str;
        // Cipher id 105 selects one text and any other id selects the other; for example, id 7
        // falls to the default.
        switch(blr.getCipherId())	{
        	case 105:
        		str =sms.getTextResource(10050);
        		break;
        	default:
        		str =sms.getTextResource(10051);
        		break;
        }
        str +=" ";
        // Status 1 and 2 each append their own text; any other status leaves str ending with the
        // added space.
        switch ( blr.getStatus() ) {
        	case 1: {
        		str += sms.getTextResource(10049);
        		break;
        	}
        	case 2: {
        		str += sms.getTextResource(10055);
        		break;
        	}
        }
        item =new StringItem("", str);
        item.setFont(valueFont);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        item =new StringItem("", sms.getTextResource(10047));
        item.setFont(labelFont);
        item.setLayout(Item.LAYOUT_DEFAULT);
        append(item);
        str =Integer.toString(blr.getTotalLength());
        item =new StringItem("", str);
        item.setFont(valueFont);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        item =new StringItem("", sms.getTextResource(10048));
        item.setFont(labelFont);
        item.setLayout(Item.LAYOUT_DEFAULT);
        append(item);
        str =Integer.toString(blr.getBodyLength());
        item =new StringItem("", str);
        item.setFont(valueFont);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        addCommand( backCom );
        // The error message is read from CryptoSMS state, not from blr, and it is shown in the
        // bold label font only when it is non-null.
        String errorMessage =sms.getReceivedRecordErrorMessage();
		System.out.println( "Backup Record Details Screen: mes1 is " 
			+ errorMessage );
        if ( errorMessage != null ) {
        	item =new StringItem("", errorMessage);
        	item.setFont(labelFont);
	        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
	        append(item);
        }
        // Reply depends on the same CryptoSMS state; when the record is reported not usable, only
        // the back command is present.
        if ( sms.isReceivedRecordUsable() ) {
        	addCommand( replyCommand );
        }	
        setCommandListener(cl);
    }

}
