/*
 * Asks the user to press a key for one emulated button and stores that key's game action as a bit
 * mask in c.b_4 at the button's index. A key with a game action stores the mask and returns
 * through owner.showControls. Any other key keeps the canvas up and shows a retry hint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ButtonMapCanvas
        extends Canvas {
    /**
     * Labels for the eight buttons; their order fixes each button's index in c.b_4 and its row in
     * GB4ME's controls list.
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
            g.drawString("Нажмите другую кнопку!", 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("Выбор кнопки для " + keyNames[buttonIndex] + "!", w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
    }

    public void keyPressed(int code) {
        int gameAction = getGameAction(code);
        switch (gameAction) {
            // Keys with no game action return 0 and only show the hint.
            case RIGHT:
            case DOWN:
            case FIRE:
            case GAME_A:
            case GAME_B:
            case GAME_C:
            case GAME_D:
            case LEFT:
            case UP:
                showHint = false;
                // Each game-action constant maps to its own bit; for example, FIRE (8) stores 1 <<
                // 8 = 256.
                c.b_4[buttonIndex] = 1 << gameAction;
                owner.showControls(buttonIndex);
                break;
            default:
                showHint = true;
                repaint();
        }
    }
}
