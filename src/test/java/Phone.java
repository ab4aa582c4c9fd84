import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs GB4ME in MicroEmulator's Headless phone and works it as a user would, with
 * its soft keys, list selection and keys. Record stores are files under a fresh home, so a second
 * start reads what Exit wrote.
 */
class Phone {
    static {
        System.setProperty("java.awt.headless", "true");
        try {
            System.setProperty("user.home", Files.createTempDirectory("gb4me").toString());
        } catch (java.io.IOException ex) {
            throw new Error(ex);
        }
    }

    static void start() throws Exception {
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "GB4ME"});
        shown("GBforME");
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits until the phone shows a screen with this title, or of this class. */
    static Displayable shown(Object what) throws InterruptedException {
        for (int i = 0; i < 100; ++i) {
            Displayable d = current();
            if (d != null && (what.equals(d.getTitle()) || what == d.getClass())) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(what + " is not shown but " + current());
    }

    static void command(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object cmd : (Vector) commands.invoke(d)) {
            if (((Command) cmd).getLabel().equals(label)) {
                access().commandAction((Command) cmd, d);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Selects the row of the current list with this text. */
    static void choose(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); ++i) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }
}
