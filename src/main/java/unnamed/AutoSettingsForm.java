/*
 * Lets the user pick one of two delete options and an interval level, and writes both into the
 * app's static settings only when OK is pressed. The constructor loads five interval labels, seeds
 * the choice group and gauge from the current static values, and registers the form as both
 * command listener and item-state listener. The item-state callback keeps the text above the gauge
 * in step with the gauge position.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Automatic message settings form screen
 */
public final class AutoSettingsForm extends Form implements CommandListener, ItemStateListener {
    private ChoiceGroup deleteChoice;
    private Gauge intervalGauge;
    private CryptoSMS app;
    private String[] intervalLabels = null;
    private StringItem intervalText = null;
    

    public AutoSettingsForm(CryptoSMS app, String title) {
        super(title);
        
        int i, count;
        
        // With count 5 the labels come from resources 370 to 374, and the gauge maximum is count -
        // 1 = 4, so every gauge value from 0 to 4 indexes intervalLabels directly.
        count = 5;
        intervalLabels = new String[count];
        
        for (i = 0; i < count; i++) {
            this.intervalLabels[i] = UiResources.getString(370 + i);
        }

        this.app = app;
        
        deleteChoice = new ChoiceGroup(title, ChoiceGroup.EXCLUSIVE);
        deleteChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
        deleteChoice.append(UiResources.getString(252), null);
        deleteChoice.append(UiResources.getString(253), null);
        // Only two entries exist, so autDelMes must be 0 or 1; ChoiceGroup rejects any other
        // index.
        deleteChoice.setSelectedIndex(CryptoSMS.autDelMes, true);
        append(deleteChoice);
        
        intervalGauge = new Gauge("", true, count - 1, CryptoSMS.autInterv);
        // autInterv is used both as the gauge start value and as an array index, so it must lie in
        // 0..4.
        intervalText = new StringItem("", intervalLabels[CryptoSMS.autInterv], StringItem.PLAIN);
        append(intervalText);
        append(intervalGauge);
        
        addCommand(UiResources.okCommand);
        addCommand(UiResources.backCommand);
        
        setCommandListener(this);
        setItemStateListener(this);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (displayable == this) {
            // Values are written back only on OK; the back command just leaves without saving.
            if (command == UiResources.okCommand) {
                CryptoSMS.autDelMes = deleteChoice.getSelectedIndex();
                CryptoSMS.autInterv = intervalGauge.getValue();
            }
            
            app.back();
        }
    }
    
    public final void itemStateChanged(final Item item) {
        if (item == intervalGauge) {
            // For example, moving the gauge to 3 shows intervalLabels[3], loaded from resource
            // 373.
            intervalText.setText(intervalLabels[intervalGauge.getValue()]);
        }
    }
}
