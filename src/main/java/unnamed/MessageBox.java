/*
 * A text box for writing one message, driven by the shared argument array it is given: index 5
 * holds the Record, 2 the recipient contact or group, 3 the group's record count, 4 the text and 1
 * an optional back index. The refresh method reads the record's flags2 bits to build the title,
 * choose the recipient commands and fill the body. The command handler first copies the edited
 * text back into index 4 and then sends, saves, clears, goes back, opens the recipient picker or
 * unlinks the recipient.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Caixa de texto utilizada para editar e enviar uma mensagem
 * 
 */

public final class MessageBox extends TextBox implements Runnable, CommandListener
	{
	/**
	 * Static, so both commands are built once by the first instance and reused by later ones.
	 */
	private static Command cmdRecipient = null;
	private static Command cmdRemoveRecipient = null;

	private CryptoSMS _sms      = null;
	private Object[]  _args     = null;
	private Record    _message  = null;

	// Thread auxiliar
	private Thread    worker    = null;

	/**
	 * Construtor padrão
	 * 
	 */
	public MessageBox (CryptoSMS sms, int maxSize, Object[] inArgs)
		{
		// Starts with an empty title and text, a 270-character limit and constraint 0 (any input);
		// refresh fills in the title and text.
		super ("", "", 270, 0);


		if (cmdRecipient == null)
			{
			cmdRecipient = new Command (
						UiResources.getString (169),
						Command.SCREEN,
						1);
			}

		if (cmdRemoveRecipient == null)
			{
			cmdRemoveRecipient = new Command (
						UiResources.getString (170),
						Command.SCREEN,
						2);
			}
    
		// Registro o aplicativo principal e os argumentos
		_sms    = sms;
		// The array is kept by reference, so the edits made here (text at 4, recipient at 2) are
		// seen by whoever passed it in.
		_args   = inArgs;

		// Eventos são capturados
		setCommandListener (this);
    
    refresh ();

		worker = new Thread (this);
		worker.start ();
		
		} // Construtor
    
    private void refresh ()
        {
		StringBuffer  buffer = new StringBuffer ();

        // Requires index 5 to hold a Record; refresh reads it again on every call, so it sees the
        // flag changes made by remove recipient.
        _message = (Record)_args[5]; 
        
        _sms.setScreenState (4);
		boolean isContactCard = (_message.flags2 & 0x08) != 0;
        
        // Bit 0x80 marks a message with no recipient; only then is the recipient command offered
        // instead of remove recipient and cancel.
        if ((_message.flags2 & 0x80) != 0)
            {
            buffer.append (UiResources.getString (161));
            buffer.append (UiResources.getString (168));
            // Remove o delete
            removeCommand (cmdRemoveRecipient);
            removeCommand (UiResources.cancelCommand);
            addCommand (cmdRecipient);
            }
		else
			{
            removeCommand (cmdRecipient);
            addCommand (cmdRemoveRecipient);
            addCommand (UiResources.cancelCommand);

			// Bit 0x10 marks a group recipient, and index 3 must then be an Integer count. The
			// plural form follows it: 1 picks string 215, 2 to 4 pick 216, and 0 or 5 and above
			// pick 217.
			if ((_message.flags2 & 0x10) != 0)
                {
                buffer.append (UiResources.getString (162));
                RecordGroup recGroup = null;
                if (_args[2] instanceof RecordGroup)
                    if ((recGroup = (RecordGroup)_args[2]) != null)
                        buffer.append (recGroup.getName ());
                buffer.append (" ");
                buffer.append (UiResources.getString (214));
                // Número de registros do grupo
                int records = ((Integer)_args[3]).intValue ();
                buffer.append (records + " ");
                if (records == 1)
                    buffer.append (UiResources.getString (215));
                else
                if (records > 1 & records < 5)
                    buffer.append (UiResources.getString (216));
                else
                    buffer.append (UiResources.getString (217));
                buffer.append (UiResources.getString (218));
                }
			else
			    {
                buffer.append (UiResources.getString (161));
                Contact contact = null; 
                if (_args[2] instanceof Contact)
                    if ((contact = (Contact)_args[2]) != null)
                        buffer.append (contact.getName ());    
    				}
			}

        // Refresh runs again after remove recipient, and adding a command that is already on the
        // screen has no effect in MIDP.
        addCommand (UiResources.helpCommand);
        addCommand (UiResources.replyCommand);
        addCommand (UiResources.deleteCommand);
    
        setTitle (buffer.toString ());
    
    	// A contact card replaces the body with string 250 followed by the summary in parentheses,
    	// or by "()" when the summary is null.
    	if (isContactCard)
    			{
    			if (buffer.length () > 0) buffer.delete (0, buffer.length ());
    			buffer.append (UiResources.getString (250));
    			buffer.append (" ");
    			buffer.append ("(");
    			if (_message.summary != null)
    				buffer.append (_message.summary);
    			buffer.append (")");
    			setString (buffer.toString ());
    			}
    		else
    		if (_args[4] != null)
    			setString ((String)_args[4]);
    
        } // refresh ()


	/**
	 * Sem processamento
	 */
	public final void run ()
		{
		} // run ()
	
	/**
	 * Manipulador de comandos
	 */
	public final void commandAction (Command cmd, Displayable disp)
		{
		// Valida o formulário de origem
		if (disp == this)
			{
			// Recupera o texto atual
			_args[4] = getString ();
			// Envia a mensagem
			if (cmd == UiResources.cancelCommand)
			    {
				// The text was stored in index 4 just before this, so the sent or saved arguments
				// hold the current edit.
				_sms.sendMessage (_args);
				}
            else
			if (cmd == UiResources.replyCommand)
                {
				_sms.saveMessage (_args);
				}
			else
			if (cmd == UiResources.deleteCommand)
		    {
		    if (size () > 0)
		    	{
		      // Clears the whole text, from offset 0 to the current size.
		      delete (0, size ());
				  }
		    }
			else
            if (cmd == UiResources.helpCommand)
			    {
                // If index 1 holds an Integer, it is passed as the target of back; otherwise a
                // plain back is used.
                if (_args != null)
                    if (_args.length > 1)
                        if (_args[1] instanceof Integer)
                			{
                            _sms.back (((Integer)_args[1]).intValue ());
                			return;
                			}
    			_sms.back ();
				}
			else
            if (cmd == cmdRecipient)
			    {
				CryptoSMS.disp.setCurrent (UiResources.createScreenWithArgs (38, _args));
				}
			// Desvincula o destinatário da mensagem
			else
                if (cmd == cmdRemoveRecipient)
                {
                // Sets the no-recipient bit and clears 0x10 and 0x02, then drops the record's
                // address fields and index 2. The refresh that follows then shows the recipient
                // command instead of remove recipient and cancel.
                _message.flags2 |= 0x80;
                _message.flags2 &= ~0x10;
                _message.flags2 &= ~0x02;
                _message.displayName    = null;
                _message.body           = null;
				_message.address        = null;
                _args[2]   = null;
                _message.buildLabel ();
				refresh ();
				}
			}
		}
	} // Classe MessageBox
