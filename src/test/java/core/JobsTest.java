/*
 * Runs each user job from the app's own screens after a fresh start and login in the
 * before-method. A second account, logged in by Phone.peer over plain HTTP, plays the other side.
 * What the app sends reaches it through peerAwaits, and what it says reaches the app when poll
 * makes the app ask the gateway at once. On ICQ the app is 111111, 222222 shows as Bob and 333333
 * as Carol.
 */
package core;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import protocol.Command;

/** Each job from the app's own screens: the app in MicroEmulator, the other side a second account at the stand-in. */
public class JobsTest {
    Phone phone;

    @Before
    public void open() throws Exception {
        phone = new Phone();
        phone.startAndLogin();
    }

    @After
    public void close() throws Exception {
        phone.stopGateway();
    }

    @Test
    public void configureKeepsTheCredentialsAndConnectNeedsThem() throws Exception {
        phone.configure("ICQ", "111111", "secret");
        // Reopening Configure must show the stored values, while MSN, never configured, refuses to
        // connect.
        phone.choose("ICQ");
        phone.fire("Configure");
        assertTrue(Phone.text(phone.await("Configuring ICQ")).contains("Login:111111 | Password:secret | Encoding: "));
        phone.fire("Cancel");
        phone.await("Service List");
        phone.select("MSN");
        phone.await("You must configure MSN service at first");
    }

    @Test
    public void connectShowsTheIconAndTheContactsOnlineFirst() throws Exception {
        // Carol logs in first, so the app's login answer already carries her ONL status: she sorts
        // above Bob with the online icon.
        phone.peer('I', "333333");
        phone.connect("ICQ", "111111");
        List roster = (List) phone.await("| Carol | Bob");
        assertSame(phone.icon('I', 1), roster.getImage(0));
        assertSame(phone.icon('I', 6), roster.getImage(1));
        phone.fire("Services");
        List services = (List) phone.await("Service List");
        assertSame(phone.icon('I', 1), services.getImage(Phone.row(services, "ICQ")));
    }

    @Test
    public void aContactsStatusChangeMovesItAndChangesItsIcon() throws Exception {
        phone.connect("ICQ", "111111");
        List roster = (List) phone.await("| Bob | Carol");
        // The peer's login queues an ONL status for the app's session, which only the poll below
        // fetches.
        phone.peer('I', "333333");
        phone.poll();
        phone.await("| Carol | Bob");
        phone.peerSays("ChS tr(I) st(AWY)");
        phone.poll();
        // The icon may change after poll returns, so this waits up to 100 times 50 ms, five
        // seconds.
        for (int i = 0; i < 100 && roster.getImage(0) != phone.icon('I', 2); i++) Thread.sleep(50);
        assertSame(phone.icon('I', 2), roster.getImage(0));
        phone.fire("Services");
        phone.await("Service List");
        phone.fire("Settings");
        ((ChoiceGroup) ((Form) phone.await("Settings")).get(1)).setSelectedIndex(0, true);
        phone.fire("Save");
        phone.peerSays("ChS tr(I) st(OFL)");
        phone.fire("Roster");
        phone.poll();
        phone.await("Contact List");
        for (int i = 0; i < 100 && roster.size() > 0; i++) Thread.sleep(50);
        assertEquals(0, roster.size());
    }

    @Test
    public void connectAllAndDisconnectAll() throws Exception {
        phone.configure("MSN", "alice@example.com", "secret");
        phone.configure("ICQ", "111111", "secret");
        phone.configure("AOL", "alice", "secret");
        phone.configure("Jabber", "alice@example.com", "secret");
        phone.fire("Connect All");
        phone.await("Contact List");
        phone.fire("Services");
        List services = (List) phone.await("Service List");
        // Waits up to five seconds for Jabber's online icon, so that the second Connect All finds
        // the transports connected.
        for (int i = 0; i < 100 && services.getImage(Phone.row(services, "Jabber")) != phone.icon('J', 1); i++) Thread.sleep(50);
        phone.fire("Connect All");
        phone.await("All transports already connected");
        phone.fire(Alert.DISMISS_COMMAND.getLabel());
        phone.await("Service List");
        phone.fire("Disconnect All");
        phone.await("All transports disconnected");
        // Disconnect All puts each transport back on the offline icon at once, with no wait.
        assertSame(phone.icon('M', 6), services.getImage(Phone.row(services, "MSN")));
        assertSame(phone.icon('J', 6), services.getImage(Phone.row(services, "Jabber")));
    }

    @Test
    public void changeStatusTellsThePeerAndOfflineDisconnects() throws Exception {
        bobOnlineAliceConnected();
        phone.fire("Services");
        phone.await("Service List");
        phone.select("ICQ");
        phone.await("Change Status");
        phone.select("Away");
        // peerAwaits sends Nop until the peer's session has been told the new status.
        phone.peerAwaits("St tr(I) id(111111) st(AWY)");
        phone.select("ICQ");
        phone.await("Change Status");
        phone.select("Offline");
        phone.peerAwaits("St tr(I) id(111111) st(OFL)");
        phone.fire("Status");
        phone.await("Change Status");
        // The gateway takes a status change only for a transport the session has online, so after
        // Offline this St can only come from a new Login carrying st(DND).
        phone.select("DND");
        phone.peerAwaits("St tr(I) id(111111) st(DND)");
    }

    @Test
    public void disconnectTakesTheContactsOffTheList() throws Exception {
        phone.connect("ICQ", "111111");
        List roster = (List) phone.await("Bob");
        phone.fire("Services");
        List services = (List) phone.await("Service List");
        phone.choose("ICQ");
        phone.fire("Disconnect");
        // Checked at once: the roster is emptied before the Disconnect command returns.
        assertEquals(0, roster.size());
        assertSame(phone.icon('I', 6), services.getImage(Phone.row(services, "ICQ")));
    }

    @Test
    public void sendDeliversTheTextAsTyped() throws Exception {
        bobOnlineAliceConnected();
        phone.select("Bob");
        ((TextBox) phone.await("Send to: Bob")).setString("not this");
        phone.back();
        phone.await("Contact List");
        phone.select("Bob");
        TextBox box = (TextBox) phone.await("Send to: Bob");
        // Parentheses, a newline and a backslash must be escaped on the way out and read back
        // unchanged from the peer's Msg line.
        box.setString("a (b)\nc\\");
        phone.fire("Send");
        phone.await("Contact List");
        // The gateway forwards the message with the sender's login as its id, hence id(111111).
        assertEquals("a (b)\nc\\", new Command(phone.peerAwaits("Msg tr(I) id(111111)")).getText());
    }

    @Test
    public void receivedMessagesAreReadRepliedAndClosed() throws Exception {
        bobOnlineAliceConnected();
        // Two commands in one body, joined by '|'; the gateway queues both for the app's session
        // until its next poll.
        phone.peerSays("Msg tr(I) id(111111) text(one)|Msg tr(I) id(111111) text(two)|");
        phone.poll();
        phone.await("mes #1 > 1\nFrom: Bob");
        assertEquals(" *Contact List", IMLoaderTitle("getMainView"));
        phone.fire("Next");
        phone.await("1 < mes #2\nFrom: Bob");
        phone.fire("Prev");
        phone.fire("Reply");
        ((TextBox) phone.await("Send to: Bob")).setString("hi");
        phone.fire("Send");
        assertEquals("hi", new Command(phone.peerAwaits("Msg tr(I) id(111111)")).getText());
        // After the reply only the second message is left, and it is now numbered #1.
        assertTrue(Phone.text(phone.await("mes #1\nFrom: Bob")).contains("two"));
        phone.fire("Close");
        phone.await("Contact List");
        assertEquals("Service List", IMLoaderTitle("getVisualManager"));
        phone.choose("Bob");
        phone.fire("View Message");
        phone.await("There are no unread messages from this user");
    }

    /** the peer is Bob on ICQ, the app connects as Alice */
    void bobOnlineAliceConnected() throws Exception {
        // The peer logs in first so that the app's ICQ login answer lists Bob as online.
        phone.peer('I', "222222");
        phone.connect("ICQ", "111111");
        phone.await("Bob");
    }

    String IMLoaderTitle(String screen) throws Exception {
        // invoke(null) needs the named method to be public, static and without parameters on the
        // MIDlet's class.
        return ((Displayable) phone.midlet.getClass().getMethod(screen).invoke(null)).getTitle();
    }

    @Test
    public void detailsShowTheContact() throws Exception {
        bobOnlineAliceConnected();
        phone.choose("Bob");
        phone.fire("Details");
        assertTrue(Phone.text(phone.await("User details")).endsWith("| Nick: Bob | ID: 222222 | Service: ICQ | Status: Online"));
    }

    @Test
    public void settingsAreReadBackOnTheNextStart() throws Exception {
        phone.fire("Settings");
        Form settings = (Form) phone.await("Settings");
        ((TextField) settings.get(0)).setString("3");
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
        phone.fire("Save");
        // Restarting keeps the file record store, so the saved values must come back.
        phone.startAndLogin();
        phone.fire("Settings");
        settings = (Form) phone.await("Settings");
        assertEquals("3", ((TextField) settings.get(0)).getString());
        assertTrue(((ChoiceGroup) settings.get(1)).isSelected(0));
        ((TextField) settings.get(0)).setString("");
        phone.fire("Save");
        phone.await("Service List");
        phone.fire("Settings");
        assertEquals("1", ((TextField) ((Form) phone.await("Settings")).get(0)).getString());
    }

    @Test
    public void aboutNamesTheProgram() throws Exception {
        phone.fire("About");
        phone.await("IM+MIDP for MIDP devices\nversion 1.0.0\n\n\u00A9 Acme Soft 2026-08-01\n\n"
                + "You can buy a Licence Code at www.example.com/");
    }

    @Test
    public void exitDisconnectsAndEnds() throws Exception {
        bobOnlineAliceConnected();
        phone.fire("Services");
        phone.await("Service List");
        phone.fire("Exit");
        // Exit sends OFL for the connected ICQ before the MIDlet context is gone.
        phone.peerAwaits("St tr(I) id(111111) st(OFL)");
        assertTrue(phone.ended());
    }

    @Test
    public void resumeComesBackOnTheSameScreen() throws Exception {
        phone.fire("Settings");
        Displayable settings = phone.await("Settings");
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertSame(settings, phone.current());
    }
}
