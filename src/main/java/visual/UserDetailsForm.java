/*
 * Shows a read-only summary of one contact (nick, ID, service name and status text) and makes
 * itself current as soon as it is built; Cancel returns to the screen passed in.
 */
package visual;

import core.Contact;
import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class UserDetailsForm extends Form implements CommandListener {

	private Command cancelCommand = new Command("Cancel", Command.BACK, 1);
	private Displayable previous = null;
	
	public UserDetailsForm(Displayable previous, Contact contact) {
		super("User details");
		
		this.previous = previous;
		
		// The session turns the transport code into a display name, and Contact.statusText turns
		// the numeric status into text.
		String transport = IMLoader.getSession().getTransportName(contact.getTransport());
		String status = Contact.statusText(contact.getStatus());
		
		append(new StringItem("Nick: ", contact.getName()));
		append(new StringItem("ID: ", contact.getId()));
		append(new StringItem("Service: ", transport));
		append(new StringItem("Status: ", status));
		
		addCommand(cancelCommand);
		setCommandListener(this);
		
		show();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == cancelCommand) {
			IMLoader.getDisplay().setCurrent(previous);
		}
	}
	
	public void show() {
		IMLoader.getDisplay().setCurrent(this);
	}

}
