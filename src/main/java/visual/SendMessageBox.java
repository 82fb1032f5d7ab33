/*
 * Composes a text message to one contact and keeps at most one open box per contact key in the
 * static openBoxes table, so opening again for the same contact returns to the existing draft
 * instead of creating another. open is the entry point; the private constructor registers the box
 * and shows it. Any command removes the entry, then Back or Send returns either to the previous
 * screen or, when setParent was called, to that MessageForm.
 */
package visual;

import core.Contact;
import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SendMessageBox extends TextBox implements CommandListener {

	private static Hashtable openBoxes = new Hashtable();
	
    private Command sendCommand = new Command("Send", Command.SCREEN, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Displayable previous = null;
    private Contact contact = null;
    private MessageForm parent = null;
    
    private SendMessageBox(Displayable previous, Contact contact) {
        super("Send to: " + contact.getName(), "", 300, TextField.ANY);
        
        this.contact = contact;
        this.previous = previous;
        
        // Registration lets open and findBox reach this box until one of its commands is handled.
        openBoxes.put(contact.getKey(), this);
        
        // Add comands
        addCommand(sendCommand);
        addCommand(backCommand);
        setCommandListener(this);
        
        this.show();
    }

    public void commandAction(Command command, Displayable displayable) {
    	// Removed before either branch, so the next open for this contact starts a fresh, empty
    	// box.
    	openBoxes.remove(contact.getKey());
        if (command == backCommand) {
        	if (null == parent) {
        		IMLoader.getDisplay().setCurrent(this.previous);
        	} else {
        		parent.redisplay();
        	}
        } else if (command == sendCommand) {
			// getString is the typed text, capped at 300 characters by the TextBox.
			IMLoader.getSession().sendMessage(contact, getString());
			
			if (null == parent) {
	        	IMLoader.getDisplay().setCurrent(previous);
				} else {
					parent.dismissAndContinue();
				}
        }
    }

    public void show() {
        IMLoader.getDisplay().setCurrent(this);
    }
    
    public void setParent(MessageForm parentForm) {
    	this.parent = parentForm;
    }
    
    public static final void open(Displayable previous, Contact contact) {
    	if (null == contact) { return; }
    	
    	if (openBoxes.containsKey(contact.getKey())) {
    		// An existing box is reshown as it is; its previous screen is not updated.
    		IMLoader.getDisplay().setCurrent((SendMessageBox)openBoxes.get(contact.getKey()));
    	} else {
    		new SendMessageBox(previous, contact);
    	}
    }
    
    public static final SendMessageBox findBox(Contact contact) {
    	if (null == contact) { return null; }
    	
    	return (SendMessageBox)openBoxes.get(contact.getKey());
    }
    
}
