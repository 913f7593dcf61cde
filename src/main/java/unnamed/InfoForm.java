package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Formulário utilizado para exibir uma informação com imagem, a partir
 * de outros formulários
 * 
 */

public final class InfoForm extends BaseForm implements CommandListener
	{
	private int		_index	= 0;

	/**
	 * Construtor padrão
	 * 
	 * @param title título da informação
	 * @param info texto da informação
	 * @param subtitle subtítulo do formulário
	 * @param ii imagem a ser exibida
	 */
	public InfoForm (CryptoSMS sms, String title, String info, String subtitle, ImageItem ii)
		{
		// The parent form supplies the subtitle and image; the text item is appended after them.
		super (sms, subtitle, ii);
		
		append (new StringItem (title, info, Item.HYPERLINK));

		// Botão OK
		addCommand (UiResources.backCommand);
		
		// Eventos são usados
		setCommandListener (this);
		} // Construtor
	
	/**
	 * Manipulador de comandos
	 */
	public final void commandAction (Command cmd, Displayable disp)
		{
		if (disp == this)
			{
			// Botão OK
			if (cmd == UiResources.backCommand)
			    {
	            // The return index is reset to zero before going back, so the previous screen
	            // reopens at its first entry.
	            app.setReturnIndex (0);
				app.back ();
				}
			}
		}
	} // Classe InfoForm
