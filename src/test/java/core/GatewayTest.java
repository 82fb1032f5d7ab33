/*
 * Covers the app's start and the gateway answers that end a job, each test on a fresh Phone whose
 * gateway process the after-method stops. Steps act through await, which polls the current screen
 * for text, so each step waits for the screen the app reaches before firing that screen's
 * commands.
 */
package core;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The start and the gateway's answers that stop a job: the app in MicroEmulator against the stand-in. */
public class GatewayTest {
    Phone phone;

    @Before
    public void open() throws Exception {
        phone = new Phone();
    }

    @After
    public void close() throws Exception {
        // Tests that stopped the gateway already reach this; destroying a process that has ended
        // does nothing.
        phone.stopGateway();
    }

    @Test
    public void registersOnceThenLogsInWithTheKeptId() throws Exception {
        phone.startAndLogin();
        String services = Phone.text(phone.current());
        assertTrue(services, services.contains("| MSN") && services.contains("| ICQ") && services.contains("| AOL"));
        // Later starts keep the record store, so the app must reuse its installation id;
        // registering again would add a line to the installs file.
        phone.start();
        phone.startAndLogin();
        assertEquals(1, Files.readAllLines(phone.installs.toPath()).size());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheGatewaysReason() throws Exception {
        phone.startAndLogin();
        phone.configure("ICQ", "111111", "wrong");
        phone.select("ICQ");
        phone.await("Connection to ICQ failed.\nReason: Wrong login or password");
        phone.fire(Alert.DISMISS_COMMAND.getLabel());
        List services = (List) phone.await("Service List");
        assertSame(phone.icon('I', 6), services.getImage(Phone.row(services, "ICQ")));
    }

    @Test
    public void aLostSessionLogsInAgainAndReconnects() throws Exception {
        phone.startAndLogin();
        phone.connect("ICQ", "111111");
        phone.await("Bob");
        // Restarting empties the gateway's in-memory sessions, so the next poll gets Unknown
        // session and the app must log in and reconnect ICQ.
        phone.stopGateway();
        phone.startGateway();
        phone.poll();
        phone.poll(); // a second request pending, lost with the session too
        phone.peer('I', "222222");
        phone.peerAwaits("St tr(I) id(111111) st(ONL)");
    }

    @Test
    public void anHttpErrorWhileConnectingLeadsBackToTheServiceList() throws Exception {
        phone.startAndLogin();
        phone.configure("ICQ", "111111", "secret");
        // The gateway is stopped after login, so the connect request fails at the HTTP level.
        phone.stopGateway();
        phone.select("ICQ");
        phone.await("Http error");
        phone.fire(Alert.DISMISS_COMMAND.getLabel());
        phone.await("Service List");
    }

    @Test
    public void anExpiredTrialShowsTheVendorPageWithOnlyExit() throws Exception {
        phone.startAndLogin();
        phone.stopGateway();
        String install = Files.readAllLines(phone.installs.toPath()).get(0).split(" ")[0];
        // 31 days is 2,678,400,000 ms, which is past the 30-day trial; as an int the product would
        // overflow 2,147,483,647.
        long old = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        Files.write(phone.installs.toPath(), (install + " " + old + "\n").getBytes());
        // The gateway reads the installs file only when it starts, hence the rewrite while it is
        // stopped.
        phone.startGateway();
        phone.start();
        Displayable vendor = phone.await("vendors web page:\nhttp://www.example.com/");
        assertEquals("The trial period is over", vendor.getTicker().getString());
        assertEquals(1, Phone.commands(vendor).size());
        phone.fire("Exit");
        assertTrue(phone.ended());
    }

    @Test
    public void settingsSavedBeforeTheGatewayAnswersAreKept() throws Exception {
        phone.stopGateway();
        // Holding the port without accepting leaves the app's requests unanswered, so the settings
        // are saved before any gateway reply.
        ServerSocket silent = new ServerSocket(phone.port);
        phone.start();
        phone.await("Service List");
        phone.fire("Settings");
        ((TextField) ((Form) phone.await("Settings")).get(0)).setString("3");
        phone.fire("Save");
        phone.await("Service List");
        phone.fire("Settings");
        assertEquals("3", ((TextField) ((Form) phone.await("Settings")).get(0)).getString());
        silent.close();
    }

    @Test
    public void noGatewayShowsCantConnect() throws Exception {
        phone.stopGateway();
        phone.start();
        phone.await("Can`t connect to server.");
    }
}
