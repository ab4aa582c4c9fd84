/*
 * Drives GB4ME through Phone's headless phone: the main menu and about screen, the settings form,
 * remapping a button, and saving on exit then reading back on a restart. settings() opens the form
 * from the main menu, returns the first text field as a number plus the selected index of the five
 * choice groups after it, and then enters the given values.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class GB4METest {
    /**
     * The colours the settings are expected to leave in a_6[3].
     */
    static final int[] GREEN = {13167088, 10073536, 6716295, 2241331};

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    /** Opens the settings, returns what they show, enters values. */
    static int[] settings(int... values) throws Exception {
        Phone.shown("GBforME");
        Phone.choose("Настройка эмулятора");
        Form form = (Form) Phone.shown("Настройка эмулятора");
        int[] shown = {Integer.parseInt(((TextField) form.get(0)).getString()), 0, 0, 0, 0, 0};
        ((TextField) form.get(0)).setString(values[0] < 0 ? "" : "" + values[0]);
        for (int i = 1; i < 6; ++i) {
            shown[i] = ((ChoiceGroup) form.get(i)).getSelectedIndex();
            ((ChoiceGroup) form.get(i)).setSelectedIndex(values[i], true);
        }
        return shown;
    }

    @Test
    public void menuAndAbout() throws Exception {
        String rows = "";
        for (int i = 0; i < ((List) Phone.current()).size(); ++i) {
            rows += ((List) Phone.current()).getString(i) + ";";
        }
        assertEquals("demo.gb;Настройка эмулятора;Управление;О проге :);", rows);
        Phone.choose("О проге :)");
        Phone.shown("О проге :)");
        Phone.command("ОК!");
        Phone.shown("GBforME");
    }

    @Test
    public void settingsBackAppliesCancelKeeps() throws Exception {
        settings(2, 1, 1, 0, 0, 0);
        Phone.command("Назад");
        // The field is left empty here, and the next settings() call still shows 2.
        settings(-1, 1, 1, 0, 0, 0);
        Phone.command("Назад");
        assertArrayEquals(new int[]{2, 1, 1, 0, 0, 0}, settings(4, 0, 2, 1, 1, 1));
        Phone.command("Отмена");
        // Cancel leaves what the first Back applied.
        assertTrue(c.d == 2 && c.b_5 && c.e_2 == 1 && c.a_7 && c.c_5);
        assertArrayEquals(GREEN, a.a_6[3]);
    }

    @Test
    public void controlsRemapAButton() throws Exception {
        // Starts A on 1 << FIRE, 256, so its row reads "A : 256".
        c.b_4[4] = 1 << Canvas.FIRE;
        Phone.choose("Управление");
        Phone.shown("Настройки управления");
        Phone.choose("A : 256");
        Canvas canvas = (Canvas) Phone.shown(ButtonMapCanvas.class);
        int[] blank = Phone.paint(99, 20);
        Phone.access().keyPressed(Canvas.KEY_STAR);
        // Waits up to 100 polls of 20 ms for the canvas to repaint after the star key; the mapping
        // stays 256.
        for (int i = 0; Arrays.equals(blank, Phone.paint(99, 20)); ++i) {
            assertTrue("hint", i < 100);
            Thread.sleep(20);
        }
        assertEquals(256, c.b_4[4]);
        // The GAME_B key maps A to 1 << GAME_B, 1024, and goes back to the list.
        Phone.access().keyPressed(canvas.getKeyCode(Canvas.GAME_B));
        List list = (List) Phone.shown("Настройки управления");
        assertEquals("A : 1024", list.getString(list.getSelectedIndex()));
        Phone.command("ОК!");
        Phone.shown("GBforME");
    }

    @Test
    public void exitSavesWhatTheNextStartReads() throws Exception {
        settings(3, 1, 2, 0, 1, 0);
        Phone.command("Назад");
        c.b_4[7] = 1 << Canvas.GAME_D;
        Phone.shown("GBforME");
        Phone.command("Выход");
        // Clears the statics so the checks can pass only if the restart reads them back.
        c.b_4[7] = c.d = c.e_2 = 0;
        c.b_5 = c.a_7 = false;
        a.a_6[3] = null;
        Phone.start();
        RecordStore rs = RecordStore.openRecordStore("GB4ME", false);
        assertEquals(39, rs.getRecord(1).length);
        rs.closeRecordStore();
        assertTrue(c.b_4[7] == 4096 && c.d == 3 && c.b_5 && c.e_2 == 2 && c.a_7);
        assertArrayEquals(GREEN, a.a_6[3]);
    }
}
