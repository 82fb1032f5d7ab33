/*
 * Keeps an implicit List of contacts in step with the contact store: an anonymous ContactListener
 * routes adds and updates into updateContact, removals into removeContact and clears into clear.
 * contactIds is a parallel Vector of contact keys, and every insert or delete on the List is
 * matched by the same change at the same index in contactIds, which is how a selected row is
 * mapped back to a Contact. Contacts not at status 6 are inserted at the top and status 6
 * (offline) ones go to the bottom, with offline contacts that hold unread messages placed above
 * the other offline ones.
 */
package visual;

import core.Contact;
import core.ContactListener;
import core.IMLoader;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import util.ImageCache;

public class MainView extends List implements CommandListener {
    
    private Command servicesCommand = new Command("Services", Command.BACK, 1);
    private Command sendCommand = new Command("Send Message", Command.SCREEN, 2);
    private Command viewCommand = new Command("View Message", Command.SCREEN, 3);
    private Command detailsCommand = new Command("Details", Command.SCREEN, 4);
    
    // user keys
    private Vector contactIds = new Vector();
    
    public MainView() {
        super("Contact List", List.IMPLICIT);
        
        this.addCommand(sendCommand);
        this.addCommand(servicesCommand);
        this.addCommand(viewCommand);
        this.addCommand(detailsCommand);
        
        this.setCommandListener(this);
        
        // Watch for user updates
		IMLoader.getContacts().setListener(new ContactListener() {
			public void onAdded(Contact contact) {
				updateContact(contact);
			}
			public void onUpdated(Contact contact) {
				updateContact(contact);
			}
			public void onRemoved(Contact contact) {
				removeContact(contact);
			}
			public void onCleared() {
				clear();
			}
		});
    }
    
    public void commandAction(Command command, Displayable displayable) {
 		// SELECT_COMMAND is the List's implicit select: it opens unread messages if the contact
 		// has any, and otherwise the send box.
 		if (command == SELECT_COMMAND) {
 			int index = getSelectedIndex();
 			
 			// -1 means the list is empty or no row is selected.
 			if (index == -1) { return; }
 			
 			String key = (String)contactIds.elementAt(index);
 			
 			if (MessageForm.hasUnread(IMLoader.getContacts().getContact(key))) {
 				viewMessage();
 			} else {
 				sendMessage();
 			}
 		} else if (command == sendCommand) {
 			sendMessage();
 		} else if (command == servicesCommand) {
 			IMLoader.getVisualManager().show();
 		} else if (command == viewCommand) {
 			viewMessage();
 		} else if (command == detailsCommand) {
 			showDetails();
 		}
 	}
    
    private void sendMessage() {
    	int index = getSelectedIndex();
		
		if (index == -1) { return; }
		
		String key = (String)contactIds.elementAt(index);
		
		SendMessageBox.open(this, IMLoader.getContacts().getContact(key));
    }
    
    private void viewMessage() {
    	int index = getSelectedIndex();
		
		if (index == -1) { return; }
		
		String key = (String)contactIds.elementAt(index);
		
		MessageForm.showUnread(IMLoader.getContacts().getContact(key));
    }
    
    /**
     * Serves both adds and updates: any existing row is removed and reinserted at the position the
     * contact's status calls for.
     */
    public void updateContact(Contact contact) {
    	if (null == contact) { return; }
    	
    	int existingIndex = contactIds.indexOf(contact.getKey());
    	
    	// in the case of "onlineOnly" - do not add offline contacts, but show
    	// unread messages in any case
    	if (SettingsForm.onlineOnly && contact.getStatus() == 6) {
    		if (MessageForm.hasUnread(IMLoader.getContacts().getContact(contact.getKey()))) {
    			// offline contact with unread messages stays in the list
    		} else {
    			if (existingIndex != -1) {
    	    		super.delete(existingIndex);
    				contactIds.removeElementAt(existingIndex);
    	    	}
    			
    			return;
    		}
    	}
    	
    	// do not update contacts having similar status: the stored contact already holds the new
    	// status, so the shown icon tells the old one
    	if (existingIndex != -1) {
			// The early return happens only when ImageCache hands back the very same Image object
			// already in the row; the row then keeps its place and its order is not recomputed.
			if (getImage(existingIndex) == ImageCache.getContactImage(contact)) {
				return;
			}
		}
    	
    	// Removing before reinserting keeps contactIds and the List aligned; rows below the
    	// removed one shift up by one index.
    	if (existingIndex != -1) {
    		super.delete(existingIndex);
			contactIds.removeElementAt(existingIndex);
    	}
    	
    	if (contact.getStatus() == 6) {
    		// offline - put it at the bottom
    		
    		if (MessageForm.hasUnread(contact)) {
    			// has unread messages - insert it before the other offline ones
    			for (int i = 0; i < this.size(); i++) {
    				// Finds the first offline row and inserts the contact just above it. Example:
    				// rows [online A, online B, offline C] stop the loop at i = 2, so the contact
    				// lands between B and C. With no offline row the loop ends and the append
    				// below runs.
    				if (IMLoader.getContacts().getContact((String)contactIds.elementAt(i)).getStatus() == 6) {
    					contactIds.insertElementAt(contact.getKey(), i);
    					super.insert(i, contact.getName(), ImageCache.getContactImage(contact));
    					
    					return;
    				}
    			}
    		}
    		
    		// Reached for offline contacts without unread messages, or when no offline row was
    		// found: the contact goes to the end.
    		contactIds.addElement(contact.getKey());
    		super.append(contact.getName(), ImageCache.getContactImage(contact));
    	} else {
    		// not offline - put it at the top
    		contactIds.insertElementAt(contact.getKey(), 0);
    		// Each contact that is not offline goes to index 0, so the most recently changed one
    		// appears first.
    		super.insert(0, contact.getName(), ImageCache.getContactImage(contact));
    	}
    }
    
    public void removeContact(Contact contact) {
    	if (null == contact) { return; }
    	
    	int existingIndex = contactIds.indexOf(contact.getKey());
    	if (existingIndex != -1) {
    		this.delete(existingIndex);
			contactIds.removeElementAt(existingIndex);
    	}
    }
    
    public void show() {
        IMLoader.getDisplay().setCurrent(this);
    }
    
    public void clear() {
    	// Deletes from the last index down so the remaining indexes stay valid while both
    	// collections shrink together.
    	for (int i = this.size() - 1; i >= 0; i--) {
    		this.delete(i);
    		contactIds.removeElementAt(i);
    	}
    }
    
    public void refreshContact(Contact contact) {
    	// Only a row already shown is touched; unlike updateContact, this keeps the row's text and
    	// position and changes just the icon.
    	int index = contactIds.indexOf(contact.getKey());
    	if (index == -1) { return; }
    	
    	// The icon is taken from the store's current copy of the contact, looked up again by key.
    	Image image = ImageCache.getContactImage(IMLoader.getContacts().getContact(contact.getKey()));
    	super.set(index, this.getString(index), image);
    }
    
    public void showDetails() {
    	int index = getSelectedIndex();
		
		if (index == -1) { return; }
		
		String key = (String)contactIds.elementAt(index);
		
		new UserDetailsForm(this, IMLoader.getContacts().getContact(key));
    }
    
    /**
     * Rebuilds the whole list so a changed onlineOnly filter takes effect; each contact from the
     * store's key enumeration is placed by updateContact's ordering rules.
     */
    public void reload() {
    	clear();
    	Enumeration keysEnum = IMLoader.getContacts().keys();
    	while (keysEnum.hasMoreElements()) {
    		updateContact((Contact)IMLoader.getContacts().get(keysEnum.nextElement()));
    	}
    }
    
}
