/*
 * Shows a fatal message screen whose only command quits the application. The constructor makes the
 * form current itself, so creating one is enough to display it. Code 1 reports a connection
 * failure, code 2 shows the note in a scrolling ticker together with the MIDlet-Info-URL property,
 * and any other code gives a generic text.
 */
package visual;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

public class ErrorForm extends Form implements CommandListener {

    private Command exitCommand = new Command("Exit", Command.EXIT, 100);

    public ErrorForm(byte code, String note) {
        super(note);

        String message = null;

        switch(code) {
            case 1:
                message = "Can`t connect to server.\nPlease check your connection\nor try again later";
                break;

            case 2:
            	// For code 2 the note moves from the title to the ticker, so it is not shown
            	// twice.
            	super.setTitle(null);
            	super.setTicker(new Ticker(note));
                message = "You can buy full-function, not limited version at the vendors web page:\n" +
					IMLoader.getInstance().getAppProperty("MIDlet-Info-URL");
                break;

            default:
                message = "Unknown critical error";
        }

        append(message);

        addCommand(exitCommand);
        setCommandListener(this);

        IMLoader.getDisplay().setCurrent(this);
    }

    public void commandAction(Command cmd, Displayable disp) {
        if(cmd == exitCommand) {
            IMLoader.getInstance().quit();
        }
    }
    
}
