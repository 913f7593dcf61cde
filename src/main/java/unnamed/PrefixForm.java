package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Formulário utilizado para informar o prefixo internacional
 * 
 */

public final class PrefixForm extends BaseForm implements CommandListener, ItemStateListener
	{
	// Campo editável
	private TextField _prefixField = null;
    private StringItem _hintItem   = null;
    private StringItem _statusItem = null;
    
	/**
	 * Construtor padrão
	 * 
	 * @param subTitle subtítulo do formulário
	 * @param ii imagem a ser exibida
	 */
	public PrefixForm (CryptoSMS sms, String subTitle, ImageItem ii)
		{
		super (sms, subTitle, ii);
		
		// Fonte
		Font textFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        // Monta a descrição
        _hintItem = new StringItem ("", UiResources.getString (556));
        _hintItem.setFont (textFont);
        _hintItem.setLayout (Item.LAYOUT_NEWLINE_AFTER);

        // Adiciona o texto
        append (_hintItem);
        
        // Status
        _statusItem = new StringItem ("", "");
        _statusItem.setFont (textFont);
        _statusItem.setLayout (Item.LAYOUT_NEWLINE_AFTER);
        
		// Cria o objeto
		_prefixField = new TextField (UiResources.getString (557), sms.getPrefix (), 6, TextField.PHONENUMBER);

		// Configura o objeto
		_prefixField.setLayout (Item.LAYOUT_NEWLINE_AFTER);
		
		// Exibe o campo
		append (_prefixField);
		
        // Status
        validatePrefix ();
        
		// Exibe o campo
        append (_statusItem);
		
		// Botões
		addCommand (UiResources.backCommand);
		
		// Eventos são usados
		setCommandListener (this);
		setItemStateListener (this);
		} // Construtor
	
	/**
	 * Manipulador de comandos
	 */
	public final void commandAction (Command cmd, Displayable disp)
		{
		// Valida o formulário de origem
		if (disp == this)
			{
			// Botão OK
			if (cmd == UiResources.backCommand)
			    {
	            // Both commands are removed before leaving; OK goes back without saving the
	            // prefix.
	            removeCommand (UiResources.backCommand);
	            removeCommand (UiResources.noCommand);
				app.back ();
				}
			// Registra o novo prefixo
			else if (cmd == UiResources.noCommand)
			    {
	            removeCommand (UiResources.backCommand);
	            removeCommand (UiResources.noCommand);
	            // The prefix is saved only through this command, which validatePrefix adds only
	            // when status is 0.
	            app.setPrefix (_prefixField.getString ());
				app.back ();
				}
			}
		}
	
    /**
     * Revalida o prefixo a cada alteração do campo
     * 
     */
    public final void itemStateChanged (Item item)
        {
        // Apenas se informado o controle correto
        if (item == _prefixField)
            {
            validatePrefix ();
            }        
        }
    
    /**
     * Valida o prefixo informado e atualiza o status exibido
     *         
     */
    private int validatePrefix ()
        {
        String prefix = null;
        int    status = 0;
        
            // Status codes map to text resources 560 to 564: 0 valid, 1 empty, 2 no international
            // start, 3 too short, 4 non-digit after the first character.
            if (_prefixField != null)
                {
                // Obtem a string
                prefix = _prefixField.getString ();
                
                // Valida o prefixo
                if (prefix == null) status = 1;
                else
                if (prefix.length () < 1) status = 1; // Valor obrigatório
                else
                if (prefix.length () < 2) status = 3; // Muito curto
                else
                if (!BuddyEditForm.isInternationalNumber (prefix)) status = 2; // Não inicia com +DDI
                else
                    {
                    int sLen = prefix.length ();
                    
                    // Verifica se os demais caracteres são dígitos
                    for (int sIdx = 1; sIdx < sLen; sIdx++)
                        {
                        if (Character.isDigit (prefix.charAt (sIdx))) continue;
                        
                        // Caractere inválido
                        status = 4;
                        }
                    }
                }
            else status = 1;
            
            // Registra então um comando
            if (status != 0)
                removeCommand (UiResources.noCommand);
            else
                addCommand (UiResources.noCommand);
            
            // Exibe a descrição do status
            _statusItem.setText (UiResources.getString (status + 560));
        
        // Retorna o status
        return (status);
        }
	} // Classe PrefixForm
