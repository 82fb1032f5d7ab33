/*
 * Application entry point. It owns the single session, contact list, service list and main view,
 * and hands them out through static getters that read the instance set in the constructor. On
 * first start, startApp either logs in or registers, depending on the stored installation id; on
 * resume it shows the previous screen again. destroyApp sends offline commands for all transports
 * and, if the connection is still busy, waits up to ten seconds for notifyWaiters before stopping
 * it.
 */
package core;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import net.RetryScheduler;
import net.SessionManager;

import util.ImageCache;
import util.RecordSettings;

import visual.MainView;
import visual.MessageForm;
import visual.ServiceList;

public class IMLoader extends MIDlet {
    /**
     * Set in the constructor and cleared by quit. The static getters dereference it, so they must
     * not be called after quit.
     */
    private static IMLoader instance = null;

    private final MainView mainView;
    private final ServiceList visualManager;

    /** Used for reading/sending data to/from server */
    private final SessionManager session;

    /** Current contact list */
    private final ContactList contacts;

    /**
     * Set by pauseApp, so that the next startApp wakes the connection before doing anything else.
     */
    public static boolean paused = false;

    public IMLoader() {
        instance = this;
        // The session must exist before ContactList is created, because its constructor calls
        // IMLoader.getSession(); instance is assigned first for the same reason.
        session = new SessionManager();
        contacts = new ContactList();
        visualManager = new ServiceList();
        mainView = new MainView();
        MessageForm.registerListener();
    }

    protected void startApp() {
        if (paused) session.getConnection().wakeUp();
        paused = false;

        Display display = Display.getDisplay(this);
        Displayable current = display.getCurrent();

        // A null current screen means this is the first start; otherwise the app is resuming and
        // the earlier screen is shown again.
        if (current == null) {
            // the stored installation id decides between login and registration
            String stored = RecordSettings.getInstance().readStoredValue();
            // A stored value containing '_' leads to login; a null value, or one without '_',
            // leads to registration with an empty license key.
            if (stored != null && stored.indexOf("_") != -1) {
                ImageCache.startLoading();
                session.login();
            }
            else {
                session.register("");
            }
        }
        else display.setCurrent(current);
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // an unconditional destroy is ignored
        if (unconditional) return;

        Alert alert = new Alert(null, "Disconnecting from server", null, AlertType.INFO);
        // The alert stays up for 100000 ms, so it covers the whole disconnect wait below.
        alert.setTimeout(100000);
        getDisplay().setCurrent(alert);

        RetryScheduler.getInstance().reset();
        session.disconnectAll();

        // An idle connection is stopped at once, and the wait below is skipped.
        if (!session.getConnection().isBusy()) {
            session.getConnection().stop();
            return;
        }

        synchronized (this) {
            try {
                // Returns on notifyWaiters or after 10000 ms, whichever comes first. Any exception
                // is swallowed, and the connection is stopped either way.
                this.wait(10000); // wait for notify or timeout
            }
            catch (Exception ignored) {
            }
        }

        session.getConnection().stop();
    }

    public void quit() {
        // Passes false so that the disconnect sequence in destroyApp actually runs.
        destroyApp(false);
        instance = null;
        notifyDestroyed();
    }

    /**
     * Wakes a destroyApp call blocked in wait; notify must be called while holding this object's
     * monitor, hence the synchronized block.
     */
    public void notifyWaiters() {
        synchronized (this) {
            try{
                this.notify();
            }catch (Exception e){

            }
        }
    }

    public static final IMLoader getInstance() {
        return instance;
    }

    public static final Display getDisplay() {
        return Display.getDisplay(instance);
    }

    public static final SessionManager getSession() {
        return getInstance().session;
    }

    public static final ContactList getContacts() {
        return getInstance().contacts;
    }

    public static final MainView getMainView() {
        return getInstance().mainView;
    }

    public static final ServiceList getVisualManager() {
        return IMLoader.getInstance().visualManager;
    }
}
