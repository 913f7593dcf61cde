package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Formulário que exibe as opções de processamento de backup
 * 
 */
public final class BackupMenu extends List implements CommandListener
	{
	private CryptoSMS _sms = null;
    private Command   _cmdBack = null;				// Botão Voltar

	/**
	 * Construtor padrão
	 * 
	 * 
	 * @param sms aplicativo proprietário
	 */
	public BackupMenu (CryptoSMS sms, boolean gettingStarted)
		{
		// Chama o construtor da classe pai
		super ("BT Backup Utility", Choice.IMPLICIT);
        
		// Referências
	    _sms = sms;

        // Row order fixes the switch indices in commandAction: row 0 opens the connection status,
        // row 1 the backup device list, row 2 the restore device list.
        append (_sms.getTextResource (10002), _sms.getImage (50000));
        append (_sms.getTextResource (10003), _sms.getImage (50001));
		append (_sms.getTextResource (10004), _sms.getImage (50002));
        
		// Botões
        _cmdBack = new Command (_sms.getTextResource (10000), Command.BACK, 1);
		
		// Registra os botões
		addCommand (_cmdBack);
		
		// Registra o CommandListener
		setCommandListener (this);
		} // Construtor
	
	/**
	 * Manipulador de comandos
	 *
	 */
	public final void commandAction (Command command, Displayable displayable)
		{
		// Cliente Bluetooth
		BluetoothConnector btClient = _sms.getBtConnector ();
		
		// Qualificação do formulário de origem
		if (displayable == this)
			{
			// Opção selecionada
			if (command == List.SELECT_COMMAND)
				{
				// Indice do item selecionado
				int index = this.getSelectedIndex ();

				// Exibe o item solicitado
				switch (index)
					{
                    case 0:
                        ConnectStatusForm statusForm = new ConnectStatusForm (_sms);
                        _sms.setScreen (statusForm);
                        break;
                        
					// The flag is cleared before the device list opens; with no known devices the
					// list is built with its first flag set, otherwise with it cleared.
					case 1:
						_sms.setCtBackupAvailable (false);
						if (btClient.getDeviceCount () == 0)
							{
							DeviceListForm deviceForm = new DeviceListForm (_sms, true, false, true);
							_sms.setScreen (deviceForm);
							}
						else
							{
							DeviceListForm deviceForm = new DeviceListForm (_sms, false, false, true);
							_sms.setScreen (deviceForm);
							}
						break;
						
					case 2:
						DeviceListForm deviceForm = new DeviceListForm (_sms, true, true, false);
						_sms.setScreen (deviceForm);
						break;
					
					// Cases 3 and 4 are reached only if more rows are appended than the three
					// added in the constructor.
					case 3:
						BackupListScreen bckupListForm = new BackupListScreen (_sms, 3, false);
						_sms.setScreen (bckupListForm);
						break;
					
					// Saiu
					case 4:
						_sms.exitAtOnce ();
		        		break;
					}
				}
			
            // The Back check is separate from the selection branch, so any other command on this
            // list is ignored.
            if (command != null)
    			{
                // Voltar
    			if (command == _cmdBack)
    	        	{
    	        	_sms.endBluetoothGui ();
    	        	}
                }
			} // Item List
		} // commandAction
	} // class BackupMenu
