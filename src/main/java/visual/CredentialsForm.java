/*
 * Builds an edit screen for one protocol's login and password, plus a choice between two character
 * encodings that appears only for ICQ and AOL. The constructor lays out the fields and then fills
 * them from RecordSettings for that protocol. Save writes them back as a Hashtable under the keys
 * login, password and, where the choice is shown, enc. Both Save and Cancel return to the screen
 * that opened the form.
 */
package visual;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.SessionManager;
import util.RecordSettings;

public class CredentialsForm extends Form implements CommandListener {

	private Command saveCommand = new Command("Save", Command.SCREEN, 1);
	private Command cancelCommand = new Command("Cancel", Command.BACK, 2);
	
	private TextField loginField = new TextField("Login:", "", 30, TextField.ANY);
	private TextField passwordField = new TextField("Password:", "", 30, TextField.PASSWORD);
	
	private ChoiceGroup encodingGroup = new ChoiceGroup("Encoding: ", Choice.EXCLUSIVE);
	
	private Displayable previous = null;
	/**
	 * Transport code compared with SessionManager.ICQ and AOL to decide which fields appear and
	 * which keys are stored.
	 */
	private char protocol;
	
	public CredentialsForm(Displayable previous, char protocol) {
		super("Configuring " + IMLoader.getSession().getTransportName(protocol));
		
		this.protocol = protocol;
		this.previous = previous;
		
		// ICQ logins are numeric, so only for that protocol the field accepts digits alone.
		if (protocol == SessionManager.ICQ.charValue()) {
			loginField.setConstraints(TextField.NUMERIC);
		}
		
		append(loginField);
		append(passwordField);
		
		// The encoding group gets its two entries only here; for other protocols it stays empty
		// and off the form, and every later use of it is guarded by this same protocol test.
		if (protocol == SessionManager.ICQ.charValue() || protocol == SessionManager.AOL.charValue()) {
			encodingGroup.append("Cp1252", null);
			encodingGroup.append("Cp1251", null);
			append(encodingGroup);
		}
		
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		
		// Loading must follow the appends above, because setSelectedIndex needs the encoding
		// entries to exist already.
		loadCredentials();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			saveCredentials();
			IMLoader.getDisplay().setCurrent(previous);
		} else {
			IMLoader.getDisplay().setCurrent(previous);
		}
	}
	
	private void saveCredentials() {
		Hashtable credentials = new Hashtable();
		
		credentials.put("login", this.loginField.getString());
		credentials.put("password", this.passwordField.getString());
		
		if (protocol == SessionManager.ICQ.charValue() || protocol == SessionManager.AOL.charValue()) {
			int encoding = this.encodingGroup.getSelectedIndex();
			// getSelectedIndex returns -1 when nothing is selected, and that is stored as 0; a
			// stored enc of "1" means Cp1251.
			if (encoding < 0) { encoding = 0; }
			credentials.put("enc", "" + encoding);
		}
		
		RecordSettings.getInstance().saveSettings(protocol, credentials);
	}
	
	private void loadCredentials() {
		Hashtable credentials = RecordSettings.getInstance().loadSettings(protocol);
		
		String login = (String)credentials.get("login");
		// Absent keys are read as empty strings, so the text fields never receive null.
		login = (null == login) ? "" : login;
		loginField.setString(login);
		
		String password = (String)credentials.get("password");
		password = (null == password) ? "" : password;
		passwordField.setString(password);
		
		if (protocol == SessionManager.ICQ.charValue() || protocol == SessionManager.AOL.charValue()) {
			int encoding;
			try {
				// A missing enc entry makes parseInt throw, which lands in the catch and falls
				// back to index 0.
				encoding = Integer.parseInt((String)credentials.get("enc"));
				if (encoding < 0) { encoding = 0; }
			} catch (Exception e) {
				encoding = 0;
			}
			
			encodingGroup.setSelectedIndex(encoding, true);
		}
	}
	
}
