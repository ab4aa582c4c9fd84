import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class c extends Canvas {
    public static int[] b_4 = new int[]{1 << UP, 1 << DOWN, 1 << LEFT, 1 << RIGHT,
        1 << FIRE, 1 << GAME_A, 1 << GAME_B, 1 << GAME_C};
    public static int d;
    public static boolean b_5;
    public static int e_2;
    public static boolean a_7;
    public static boolean c_5;

    public c(String game, GB4ME theOwner) {
    }

    public void paint(Graphics g) {
    }
}
