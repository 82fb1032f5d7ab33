/*
 * Callback base class with empty bodies, so a subclass overrides only the network events it
 * handles: contacts, messages, statuses, transports, errors and login results.
 */
package net;

import core.Contact;

import java.util.Hashtable;

public class MessageListener {
  public void onContact(Contact contact) { }
  public void onMessage(Contact contact, String msgText) { }
  public void onContactStatus(Contact contact) { }

  public void onTransports(Hashtable transports) { }
  public void onError(String text) { }

  public void onConnected(char transport, byte status) {}
  public void onLoginFailed(char transport, String reason) {}
}
