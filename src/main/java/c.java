import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: plays a ROM on the console a on its own thread. Holds the settings of GB4ME.
 */
public final class c
        extends Canvas
        implements Runnable, CommandListener {
    /**
     * Settings: b_4 the bit 1 << game action of each of ButtonMapCanvas.keyNames; d frameskip; b_5
     * full screen; e_2 rotation, 1 counter-clockwise, 2 clockwise; a_7 stretch; c_5 show the FPS.
     */
    public static int[] b_4 = new int[]{1 << UP, 1 << DOWN, 1 << LEFT, 1 << RIGHT,
        1 << FIRE, 1 << GAME_A, 1 << GAME_B, 1 << GAME_C};
    public static int d;
    public static boolean b_5;
    public static int e_2;
    public static boolean a_7;
    public static boolean c_5;
    private GB4ME owner;
    private a console;
    private volatile boolean running = true;
    private int buttons;
    private int fps;
    private int[] picture = new int[0];

    public c(String game, GB4ME theOwner) {
        owner = theOwner;
        setFullScreenMode(b_5);
        addCommand(new Command("Назад", Command.BACK, 1));
        setCommandListener(this);
        try {
            InputStream is = this.getClass().getResourceAsStream(game);
            ByteArrayOutputStream rom = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = is.read(buffer)) != -1; ) {
                rom.write(buffer, 0, n);
            }
            is.close();
            console = new a(rom.toByteArray());
            new Thread(this).start();
        } catch (Exception ex) {
            System.out.println("read " + game + " error:" + ex.getMessage());
        }
    }

    /**
     * Runs the console at 59.73 frames a second at most.
     */
    public void run() {
        long start = System.currentTimeMillis();
        long second = start;
        int drawn = 0;
        for (long frame = 0; running; ++frame) {
            boolean draw = frame % (d + 1) == 0;
            console.frame(draw);
            if (draw) {
                ++drawn;
                repaint();
            }
            long now = System.currentTimeMillis();
            if (now - second >= 1000) {
                fps = drawn;
                drawn = 0;
                second = now;
            }
            try {
                Thread.sleep(Math.max(0, start + (frame + 1) * 16742 / 1000 - now));
            } catch (InterruptedException ex) {
            }
        }
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (console != null) {
            // The size of the picture as turned, then on the screen.
            int pw = e_2 == 0 ? 160 : 144;
            int ph = e_2 == 0 ? 144 : 160;
            int tw = a_7 ? w : pw;
            int th = a_7 ? h : ph;
            if (picture.length != tw * th) {
                picture = new int[tw * th];
            }
            int[] screen = console.screen;
            for (int ty = 0; ty < th; ++ty) {
                for (int tx = 0; tx < tw; ++tx) {
                    int px = tx * pw / tw;
                    int py = ty * ph / th;
                    picture[ty * tw + tx] = e_2 == 0 ? screen[py * 160 + px]
                            : e_2 == 1 ? screen[px * 160 + 159 - py] : screen[(143 - px) * 160 + py];
                }
            }
            g.drawRGB(picture, 0, tw, (w - tw) / 2, (h - th) / 2, tw, th, false);
        }
        if (c_5) {
            g.setColor(255, 0, 0);
            g.drawString(fps + " FPS", 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyPressed(int code) {
        // In full screen the soft keys come as keys, -6 and -7 on most phones: Back.
        if (code == -6 || code == -7) {
            commandAction(null, this);
        }
        press(code, true);
    }

    public void keyReleased(int code) {
        press(code, false);
    }

    /**
     * Hands the buttons whose b_4 is the key's game action to the console.
     */
    private void press(int code, boolean down) {
        int action = getGameAction(code);
        for (int i = 0; i < 8; ++i) {
            if (b_4[i] == 1 << action) {
                buttons = down ? buttons | 1 << i : buttons & ~(1 << i);
            }
        }
        if (console != null) {
            console.setButtons(buttons);
        }
    }

    public void commandAction(Command cmd, Displayable disp) {
        running = false;
        owner.showMainMenu();
    }
}
