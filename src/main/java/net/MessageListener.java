package net;

import core.Contact;

import java.util.Hashtable;

public class MessageListener {
  public void onCommand(Contact contact) { }
  public void onCommandText(Contact contact, String msgText) { }
  public void onCommandDone(Contact contact) { }

  public void onTable(Hashtable table) { }
  public void onString(String s) { }

  public void onCharByte(char c, byte code) {}
  public void onCharString(char c, String text) {}
}
