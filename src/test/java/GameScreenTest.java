/*
 * Plays demo.gb full screen and 1:1 with a_6 set so every palette entry is a distinct colour
 * (palette index in bits 16 and up, entry plus 1 below), and finds the sprite by the first pixel
 * of a_6[2][3]. Tests cover centring, moving the sprite with a remapped key, both rotations and
 * stretching; each ends by pressing soft key -6 and waiting for the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameScreenTest {
    Canvas game;
    int w;
    int h;

    /** In full screen, chooses the demo from the menu and waits for its sprite. */
    @Before
    public void play() throws Exception {
        Phone.start();
        c.d = c.e_2 = 0;
        c.a_7 = c.c_5 = false;
        c.b_5 = true;
        for (int i = 0; i < 4; ++i) {
            a.a_6[i] = new int[]{i << 16 | 1, i << 16 | 2, i << 16 | 3, i << 16 | 4};
        }
        Phone.choose("demo.gb");
        game = (Canvas) Phone.shown(c.class);
        w = game.getWidth();
        h = game.getHeight();
        // Up to 100 polls of 20 ms for the sprite to appear.
        for (int i = 0; sprite() < 0; ++i) {
            assertTrue("sprite", i < 100);
            Thread.sleep(20);
        }
    }

    @After
    public void backBySoftKeyInFullScreen() throws Exception {
        Phone.access().keyPressed(-6);
        Phone.shown("GBforME");
    }

    /** Where the first pixel of the sprite's colour stands on the screen, as y * w + x. */
    int sprite() {
        int[] rgb = Phone.paint(w, h);
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xFFFFFF) == a.a_6[2][3]) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void playsTheDemoWithTheMappedKeys() throws Exception {
        // 1:1, centred: shades 1 and 2, the sprite's top from 78, 64.
        int corner = (h - 144) / 2 * w + (w - 160) / 2;
        int[] rgb = Phone.paint(w, h);
        assertEquals(a.a_6[0][1], rgb[corner] & 0xFFFFFF);
        assertEquals(a.a_6[0][2], rgb[corner + 8] & 0xFFFFFF);
        assertEquals(corner + 64 * w + 78, sprite());
        // Maps button 3 to GAME_A for a 200 ms press, then restores RIGHT.
        c.b_4[3] = 1 << Canvas.GAME_A;
        Phone.access().keyPressed(game.getKeyCode(Canvas.GAME_A));
        Thread.sleep(200);
        Phone.access().keyReleased(game.getKeyCode(Canvas.GAME_A));
        c.b_4[3] = 1 << Canvas.RIGHT;
        assertTrue(sprite() > corner + 64 * w + 83 && sprite() < corner + 65 * w);
    }

    @Test
    public void rotation() {
        int corner = (h - 160) / 2 * w + (w - 144) / 2;
        c.e_2 = 1;
        assertEquals(corner + 76 * w + 66, sprite());
        c.e_2 = 2;
        assertEquals(corner + 76 * w + 74, sprite());
    }

    @Test
    public void stretch() {
        c.a_7 = true;
        // The first stretched pixel to show screen x 78 is the ceiling of 78w/160, and likewise
        // for y 64 with 144.
        assertEquals((64 * h + 143) / 144 * w + (78 * w + 159) / 160, sprite());
        assertEquals(a.a_6[0][1], Phone.paint(w, h)[0] & 0xFFFFFF);
    }
}
