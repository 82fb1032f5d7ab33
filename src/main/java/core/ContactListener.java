/*
 * Base class with empty handlers, so subclasses override only the events they need.
 */
package core;

public class ContactListener {
	public void onAdded(Contact contact){}
	public void onRemoved(Contact contact){}
	public void onUpdated(Contact contact){}
	public void onCleared(){}
}
