/*
 * Starts GB4ME in MicroEmulator's headless runner and gives tests ways to wait for, drive and
 * paint its screens. Only the first start() in a JVM points user.home at a new directory, so
 * record stores begin empty there and persist across later restarts. command() reaches
 * Displayable's non-public getCommands by reflection; choose() selects a list row and fires
 * SELECT_COMMAND.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.*;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * GB4ME in MicroEmulator's Headless phone, with record stores in a fresh home.
 */
class Phone {
    static void start() throws Exception {
        if (!System.getProperty("user.home").contains("gb4me")) {
            System.setProperty("java.awt.headless", "true");
            System.setProperty("user.home", "target/gb4me" + System.nanoTime());
        }
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "GB4ME"});
        shown("GBforME");
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits for the screen with this title, or of this class. */
    static Displayable shown(Object what) throws InterruptedException {
        // Polls 100 times at 20 ms, then fails with what it was waiting for.
        for (int i = 0; i < 100; ++i) {
            Displayable d = current();
            if (d != null && (what.equals(d.getTitle()) || what == d.getClass())) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(what);
    }

    static void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object cmd : (Iterable) commands.invoke(current())) {
            if (((Command) cmd).getLabel().equals(label)) {
                access().commandAction((Command) cmd, current());
            }
        }
    }

    static void choose(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); ++i) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
            }
        }
    }

    /** The current screen as the phone paints it. */
    static int[] paint(int w, int h) {
        Image image = Image.createImage(w, h);
        // Paints the current screen into an offscreen image and reads back its RGB.
        access().paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }
}
