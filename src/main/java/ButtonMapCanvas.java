import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ButtonMapCanvas
        extends Canvas {
    /**
     * Order must match the eight c.b_4 slots, which showControls pairs by index.
     */
    public static final String[] keyNames = new String[]{
        "Вверх",
        "Вниз",
        "Влево",
        "Вправо",
        "A",
        "B",
        "Start",
        "Select"
    };
    private int buttonIndex;
    private GB4ME owner;
    private boolean showHint;

    public ButtonMapCanvas(int index, GB4ME theOwner) {
        buttonIndex = index;
        owner = theOwner;
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        if (showHint) {
            g.drawString("Нажмите другую кнопку!", 1, 0, 20);
        }
        // Anchor 65 is BASELINE|HCENTER, centring the text; 20 above is TOP|LEFT.
        g.drawString(new StringBuffer("Выбор кнопки для ").append(keyNames[buttonIndex]).append("!").toString(), w / 2, h / 2, 65);
    }

    public void keyPressed(int code) {
        int gameAction = getGameAction(code);
        switch (gameAction) {
            // Accepted: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8 and GAME_A to GAME_D 9-12. Keys with
            // no game action return 0 and only show the hint.
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 2:
            case 1:
                showHint = false;
                // Stored as a single bit; e.g. FIRE gives 1 << 8 = 256.
                c.b_4[buttonIndex] = 1 << gameAction;
                owner.showControls(buttonIndex);
                break;
            default:
                showHint = true;
                repaint();
        }
    }
}
