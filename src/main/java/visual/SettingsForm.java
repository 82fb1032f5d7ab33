/*
 * Edits two application-wide settings, the server polling rate in minutes and the online-only
 * contact filter, and mirrors them in the public static fields pollIntervalMs and onlineOnly that
 * other screens read. The static initializer creates the single form instance, which is then
 * reused. Each getInstance call updates the return screen and reloads values from the record store
 * ImMIDPSettings, where record 1 holds the rate and record 2 the filter, each as an int. Saving
 * writes both records, updates the statics, asks RetryScheduler to retry, and reloads MainView
 * when the filter changed.
 */
package visual;

import core.IMLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import net.RetryScheduler;

public class SettingsForm extends Form implements CommandListener {

	private Command saveCommand = new Command("Save", Command.SCREEN, 1);
	private Command cancelCommand = new Command("Cancel", Command.BACK, 2);
	private static SettingsForm instance = null;
	private Displayable previous = null;
	
	/**
	 * A maximum size of 2 limits the rate to two digits, at most 99 minutes.
	 */
	private TextField pollRateField = new TextField("Server polling rate (min): ", "", 2, TextField.NUMERIC);
	private ChoiceGroup onlineOnlyGroup = new ChoiceGroup("Online Only Mode: ", Choice.MULTIPLE);
	
	/**
	 * 300000 ms is 5 minutes, the same as the default in loadSettings.
	 */
	public static int pollIntervalMs = 300000;
	public static boolean onlineOnly = false;
	
	static {
		// Runs when the class loads, so the statics are read from storage before another class
		// first reads pollIntervalMs or onlineOnly.
		getInstance(null);
	}
	
	private SettingsForm(Displayable previous) {
		super("Settings");
		this.previous = previous;
		
		onlineOnlyGroup.append("Enabled", null);
		
		append(this.pollRateField);
		append(this.onlineOnlyGroup);
		
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			// The field is NUMERIC but may be empty or "-3"; empty counts as 0, and values below 1
			// are raised to 1.
			int pollInterval = 0;
			try {
				pollInterval = Integer.parseInt(this.pollRateField.getString());
			} catch (NumberFormatException e) {
			}
			if (pollInterval < 1) {
				pollInterval = 1;
				this.pollRateField.setString("" + pollInterval);
			}
			
			// The old filter value is captured before saveSettings overwrites the static, so a
			// change can be detected afterwards.
			boolean onlineOnlyValue = onlineOnly;
			// A failed save keeps this form current behind its error alert.
			if (!saveSettings(pollInterval, this.onlineOnlyGroup.isSelected(0))) {
				return;
			}
			
			// update main form`s OnlineOnly filter
			if (onlineOnlyValue != this.onlineOnlyGroup.isSelected(0)) {
				IMLoader.getMainView().reload();
			}
			
			IMLoader.getDisplay().setCurrent(this.previous);
		} else if (command == cancelCommand) {
			IMLoader.getDisplay().setCurrent(this.previous);
		}
	}
	
	public static SettingsForm getInstance(Displayable previous) {
		if (null == instance) {
			instance = new SettingsForm(previous);
		}
		
		// Reloading on every call drops any unsaved edits left in the fields from an earlier
		// visit.
		instance.previous = previous;
		instance.loadSettings();
		
		return instance;
	}
	
	public static void show(Displayable previous) {
		IMLoader.getDisplay().setCurrent(getInstance(previous));
	}
	
	private void loadSettings() {
		int pollInterval = 5;
		RecordStore settingsStore = null;
        
        try {
        	// With false, a missing store throws and the catch applies the defaults.
        	settingsStore = RecordStore.openRecordStore("ImMIDPSettings", false);
            byte[] data = settingsStore.getRecord(1);
            
            // 1st record = pollRate
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            pollInterval = (new DataInputStream(bais)).readInt();
            
            // 2nd record = OnlineOnly filter
            data = settingsStore.getRecord(2);
            
            bais = new ByteArrayInputStream(data);
            // Any non-zero int counts as enabled.
            onlineOnly = (new DataInputStream(bais)).readInt() != 0;
            
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        	// On any failure, including a missing record 2 after record 1 was read, both values
        	// fall back to their defaults.
        	if (null != settingsStore) try { settingsStore.closeRecordStore(); } catch (Exception ex) { }
        	pollInterval = 5;
        	onlineOnly = false;
        }
        
        this.pollRateField.setString(pollInterval + "");
        // Example: 5 minutes gives 5 * 60 * 1000 = 300000 ms.
        pollIntervalMs = pollInterval * 60 * 1000;
        
        this.onlineOnlyGroup.setSelectedIndex(0, onlineOnly);
	}
	
	private boolean saveSettings(int pollInterval, boolean onlineOnly) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        RecordStore settingsStore = null;
        boolean saved = false;
        
        try {
        	// Records are written with setRecord on ids 1 and 2, so a new store gets them added
        	// first.
        	settingsStore = RecordStore.openRecordStore("ImMIDPSettings", true);
        	// getNextRecordID is 1 for a new store, so empty records are added until ids 1 and 2
        	// exist; once two records have been added the loop no longer runs.
        	while (settingsStore.getNextRecordID() <= 2) {
        		settingsStore.addRecord(null, 0, 0);
        	}
        	
        	// record 1 = poll interval
        	dos.writeInt(pollInterval);
            // At this point the buffer holds exactly the four bytes of the int.
            settingsStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);

            // record 2 = "online only" filter
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(onlineOnly ? 1 : 0);
            settingsStore.setRecord(2, baos.toByteArray(), 0, baos.toByteArray().length);

            settingsStore.closeRecordStore();
            
            // The statics change only after both records are written, so a failed save leaves them
            // as they were.
            pollIntervalMs = pollInterval * 60 * 1000;
            SettingsForm.onlineOnly = onlineOnly;
            saved = true;
		} catch (Exception e) {
			if (null != settingsStore) try { settingsStore.closeRecordStore(); } catch (Exception ex) { }
			Alert a = new Alert("Save error", e.getMessage(), null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			IMLoader.getDisplay().setCurrent(a, this);
		}
		
		// Runs whether or not the save succeeded.
		RetryScheduler.getInstance().retry();
		return saved;
	}
	
}
