import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class GB4METest {
    static final int[] GREEN = {13167088, 10073536, 6716295, 2241331};

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    static String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    static int[] fields(Form form) {
        int[] values = new int[6];
        values[0] = Integer.parseInt(((TextField) form.get(0)).getString());
        for (int i = 1; i < 6; ++i) {
            values[i] = ((ChoiceGroup) form.get(i)).getSelectedIndex();
        }
        return values;
    }

    static Form settings() throws Exception {
        Phone.choose("Настройка эмулятора");
        return (Form) Phone.shown("Настройка эмулятора");
    }

    static void set(Form form, int[] values) {
        ((TextField) form.get(0)).setString("" + values[0]);
        for (int i = 1; i < 6; ++i) {
            ((ChoiceGroup) form.get(i)).setSelectedIndex(values[i], true);
        }
    }

    @Test
    public void menuListsGamesThenItsScreens() throws Exception {
        assertArrayEquals(new String[]{"demo.gb", "Настройка эмулятора", "Управление", "О проге :)"},
                rows((List) Phone.current()));
        Phone.choose("О проге :)");
        Phone.shown("О проге :)");
        Phone.command("ОК!");
        Phone.shown("GBforME");
    }

    @Test
    public void settingsShowValuesBackAppliesCancelKeeps() throws Exception {
        set(settings(), new int[]{2, 1, 1, 1, 0, 1});
        Phone.command("Назад");
        Phone.shown("GBforME");
        assertTrue(c.d == 2 && c.b_5 && c.e_2 == 1 && !c.a_7 && c.c_5);
        assertArrayEquals(new int[]{16777215, 9617639, 3112656, 0}, a.a_6[3]);
        Form form = settings();
        assertArrayEquals(new int[]{2, 1, 1, 1, 0, 1}, fields(form));
        set(form, new int[]{4, 0, 2, 0, 1, 0});
        Phone.command("Отмена");
        Phone.shown("GBforME");
        assertTrue(c.d == 2 && c.b_5 && c.e_2 == 1 && !c.a_7 && c.c_5);
        set(settings(), new int[]{4, 0, 2, 0, 1, 0});
        Phone.command("Назад");
        Phone.shown("GBforME");
        assertTrue(c.d == 4 && !c.b_5 && c.e_2 == 2 && c.a_7 && !c.c_5);
        assertArrayEquals(GREEN, a.a_6[0]);
        assertArrayEquals(GREEN, a.a_6[3]);
    }

    @Test
    public void controlsRemapAButton() throws Exception {
        c.b_4[4] = 1 << Canvas.FIRE;
        Phone.choose("Управление");
        assertEquals("A : 256", rows((List) Phone.shown("Настройки управления"))[4]);
        Phone.choose("A : 256");
        Canvas canvas = (Canvas) Phone.shown(ButtonMapCanvas.class);
        int before = dark(canvas);
        Phone.access().keyPressed(Canvas.KEY_STAR);
        for (int i = 0; dark(canvas) <= before; ++i) {
            assertTrue("hint", i < 100);
            Thread.sleep(20);
        }
        assertSame(canvas, Phone.current());
        assertEquals(256, c.b_4[4]);
        Phone.access().keyPressed(canvas.getKeyCode(Canvas.GAME_B));
        List list = (List) Phone.shown("Настройки управления");
        assertEquals(4, list.getSelectedIndex());
        assertEquals("A : 1024", list.getString(4));
        Phone.command("ОК!");
        Phone.shown("GBforME");
        c.b_4[4] = 1 << Canvas.FIRE;
    }

    static int dark(Canvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        ((ButtonMapCanvas) canvas).paint(image.getGraphics());
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; ++i) {
            n += (rgb[i] & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        return n;
    }

    @Test
    public void exitSavesWhatTheNextStartReads() throws Exception {
        set(settings(), new int[]{3, 1, 2, 0, 0, 0});
        Phone.command("Назад");
        Phone.shown("GBforME");
        c.b_4[7] = 1 << Canvas.GAME_D;
        Phone.command("Выход");
        c.b_4[7] = c.d = c.e_2 = 0;
        c.b_5 = c.a_7 = c.c_5 = false;
        a.a_6[0] = a.a_6[3] = null;
        Phone.start();
        RecordStore rs = RecordStore.openRecordStore("GB4ME", false);
        assertEquals(39, rs.enumerateRecords(null, null, false).nextRecord().length);
        rs.closeRecordStore();
        assertTrue(c.b_4[7] == 4096 && c.d == 3 && c.b_5 && c.e_2 == 2 && c.a_7 && c.c_5);
        assertArrayEquals(GREEN, a.a_6[0]);
        assertArrayEquals(GREEN, a.a_6[3]);
        c.b_4[7] = 1 << Canvas.GAME_C;
    }
}
