/*
 * Keeps the contacts received from the session in a Hashtable keyed by Contact.getKey(), and
 * reports each add, update, removal and clear to one optional ContactListener. The constructor
 * registers a MessageListener with the session, so IMLoader.getSession() must already return a
 * session when a ContactList is built; IMLoader creates the session just before it.
 */
package core;

import java.util.Enumeration;
import java.util.Hashtable;

import net.MessageListener;

/**
 * Contains the current contact list, keyed by Contact.getKey()
 */
public class ContactList extends Hashtable {
    /**
     * Holds a single listener; setListener replaces any earlier one, and setting null stops
     * notifications.
     */
    private ContactListener listener = null;

    public ContactList(){
        // receive contact and status updates from the session
        IMLoader.getSession().addListener(new MessageListener() {
            public void onContact(Contact contact) {
                if (null==contact){
                    return;
                }
                // For a key that is already present, the stored object is replaced wholesale,
                // status included, and the change is reported as an update rather than an add.
                if (containsKey(contact.getKey())) {
                    put(contact.getKey(), contact);
                    if (null!=listener){
                    	listener.onUpdated(contact);
                    }
                }
                else {
                    addContact(contact);
                }
            }

            // only the status of a known contact is updated
            public void onContactStatus(Contact contact) {
                if (null!=contact && containsKey(contact.getKey())) {
                    // The stored object is kept and only its status is copied. A contact from a
                    // status line carries its id as its name, so putting it in would lose the
                    // nickname set from the contact list line.
                    Contact old = (Contact) get(contact.getKey());
                    old.setStatus(contact.getStatus());
                    put(contact.getKey(), old);
                    if (null!=listener){
                    	listener.onUpdated(old);
                    }
                }
            }
        });
    }

    public void setListener(ContactListener listener){
        this.listener = listener;
    }

    public Contact getContact(String key) {
        return (Contact) get(key);
    }

    /**
     * Overwrites any entry with the same key, yet still reports onAdded. A null contact is ignored
     * and produces no notification.
     */
    public synchronized void addContact(Contact contact){
        if (null==contact){
            return;
        }

        put(contact.getKey(), contact);
        if (null!=listener){
            listener.onAdded(contact);
        }
    }

    /**
     * Removes each contact whose transport matches and reports each removal separately;
     * SessionManager.disconnect calls this for a single transport.
     */
    public synchronized void removeByTransport(char transport){
        Enumeration keyz = keys();
        while (keyz.hasMoreElements()){
            Object key = keyz.nextElement();
            Contact contact = (Contact) get(key);
            if (contact!=null && contact.getTransport() == transport) {
                remove(key);
                if (null!=listener){
                    listener.onRemoved(contact);
                }
            }
        }
    }

    /**
     * Sends a single onCleared after emptying the table, not one onRemoved per contact.
     */
    public void clear() {
        super.clear();
        if (null!=listener){
            listener.onCleared();
        }
    }
}
