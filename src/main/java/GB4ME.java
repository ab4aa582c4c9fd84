/*
 * Runs the emulator's menu front end. The constructor loads up to ten game names from the
 * games.txt resource and restores saved settings from the GB4ME record store into static fields of
 * c and the colour tables of a. startApp shows the main list, and commandAction routes every
 * command by the screen that raised it. Game rows open a new c, and other rows open the settings
 * form, the button list or the about form. Exit writes the settings back before quitting, and the
 * controls list and ButtonMapCanvas hand control to each other through showControls to remap one
 * button at a time.
 */
import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GB4ME
        extends MIDlet
        implements CommandListener {
    private Display display;
    private List mainList = new List("GBforME", List.IMPLICIT);
    private Form settingsForm;
    private List controlsList;
    private Command exitCommand = new Command("Выход", Command.SCREEN, 7);
    private Command okCommand = new Command("ОК!", Command.SCREEN, 2);
    private Command backCommand = new Command("Назад", Command.SCREEN, 4);
    private Command cancelCommand = new Command("Отмена", Command.SCREEN, 3);
    /**
     * Filled from games.txt; showMainMenu lists entries only up to the first null or empty slot.
     */
    private String[] gameNames = new String[10];
    private Form aboutForm;
    /**
     * With 0, all four rows of a.a_6 get the same four colours; with 1, each row gets its own
     * table. The value is saved as byte 38.
     */
    private int videoMode = 1;

    public GB4ME() {
        // Получить дисплей
        display = Display.getDisplay(this);
        // Заполнить массив имен игр
        int ch;
        // Counts the stored names; after the loop it is the slot for a trailing line that had no
        // carriage return.
        int i = 0;
        StringBuffer sb = new StringBuffer();
        try {
            // Открыть файл с перечислением игр
            InputStream is = this.getClass().getResourceAsStream("games.txt");
            // Lines must end in CR LF: a CR closes a name and the next byte is skipped unread, so
            // a bare LF would end up inside the following name.
            while ((ch = is.read()) != -1) {
                // Если не конец строки, то добавлять в буфер
                if (ch != 13) {
                    sb.append((char) ch);
                } else {
                    // Если конец строки, то добавить в массив
                    gameNames[i] = sb.toString();
                    // Перейти к следующему элементу, не больше 10 игр
                    if (++i > 9) {
                        // After the tenth name the loop stops and the rest of the file is ignored.
                        break;
                    }
                    // Пропустить символ перевода строки (10)
                    is.read();
                    // Очистить буфер
                    sb = new StringBuffer();
                }

            }
            // Stores the text after the last CR; a file ending in CR LF leaves an empty string
            // here, which ends the menu listing at that slot.
            if (i < gameNames.length) {
                gameNames[i] = sb.toString();
            }
            is.close();
        } catch (Exception ex) {
            // Что-то не так с файлом games.txt
            System.out.println("read games.txt error:" + ex.getMessage());
        }
        // Параметры программы
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Opening with create set to true means the store exists for the save on exit; only
            // the first enumerated record is read.
            rs = RecordStore.openRecordStore("GB4ME", true);
            if (rs.getNumRecords() > 0) {
                RecordEnumeration en = rs.enumerateRecords(null, null, false);
                data = en.nextRecord();
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            System.out.println("setting_load error: " + ex);
        }
        // Any other record length keeps the defaults, including videoMode 1. The layout matches
        // the one written on exit: bytes 0 to 31 hold eight ints, and single bytes follow at 33 to
        // 38.
        if (data != null && data.length == 39) {
            for (i = 0; i < 32; i += 4) {
                // For example, button 2 is built from bytes 8 to 11, shifted left by 24, 16, 8 and
                // 0 and then added.
                c.b_4[i / 4] = (data[i] << 24)
                        + (data[i + 1] << 16)
                        + (data[i + 2] << 8)
                        + data[i + 3];
            }
            c.a_7 = (data[36] == 1);
            videoMode = data[38];
            c.d = data[33];
            c.b_5 = (data[34] != 0);
            c.c_5 = (data[37] != 0);
            c.e_2 = data[35];
        }
        // Both branches fill all four rows of a.a_6; in mode 0 the four rows refer to one shared
        // array object.
        if (videoMode == 0) {
            a.a_6[3] = a.a_6[2] = a.a_6[1] = a.a_6[0] = (new int[]{
                13167088, 10073536, 6716295, 2241331});
        } else {
            a.a_6[0] = (new int[]{16777215, 11445722, 5324962, 0});
            a.a_6[1] = (new int[]{16777215, 11445722, 5324962, 0});
            a.a_6[2] = (new int[]{16777215, 9819556, 5740073, 0});
            a.a_6[3] = (new int[]{16777215, 9617639, 3112656, 0});
        }
    }

    public void startApp() throws MIDletStateChangeException {
        showMainMenu();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean arg) throws MIDletStateChangeException {
    }

    /**
     * Rebuilds the list from scratch on each call, so every screen that returns here shows a fresh
     * menu; commandAction recognises the three fixed rows by their text.
     */
    public void showMainMenu() {
        mainList.deleteAll();
        for (int i = 0; i < gameNames.length
                && gameNames[i] != null
                && gameNames[i].length() > 0; ++i) {
            mainList.append(gameNames[i], null);
        }
        mainList.append("Настройка эмулятора", null);
        mainList.append("Управление", null);
        mainList.append("О проге :)", null);
        mainList.addCommand(exitCommand);
        mainList.setCommandListener(this);
        display.setCurrent(mainList);
    }

    /**
     * Lists each button label with its current c.b_4 value and preselects index, so after
     * ButtonMapCanvas stores a key the user lands on the row just changed. index must be 0 to 7.
     */
    public void showControls(int index) {
        String[] names = new String[ButtonMapCanvas.keyNames.length];
        for (int i = 0; i < names.length; ++i) {
            names[i] = ButtonMapCanvas.keyNames[i] + " : " + c.b_4[i];
        }
        // Selecting a row fires the select command.
        controlsList = new List("Настройки управления", List.IMPLICIT, names, null);
        controlsList.setSelectedIndex(index, true);
        controlsList.addCommand(okCommand);
        controlsList.setCommandListener(this);
        display.setCurrent(controlsList);
    }

    /**
     * Checks the screen first because screens share commands; the select command of an IMPLICIT
     * list reaches the else branches below.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (disp == mainList) {
            if (cmd == exitCommand) {
                // Сохранить настройки в RMS
                byte[] data = new byte[39];
                for (int i = 0; i < 8; ++i) {
                    data[i * 4] = (byte) (255 & c.b_4[i] >> 24);
                    data[i * 4 + 1] = (byte) (255 & c.b_4[i] >> 16);
                    data[i * 4 + 2] = (byte) (255 & c.b_4[i] >> 8);
                    data[i * 4 + 3] = (byte) (255 & c.b_4[i]);
                }
                data[36] = (byte) (c.a_7 ? 1 : 0);
                data[38] = (byte) videoMode;
                data[33] = (byte) c.d;
                data[34] = (byte) (c.b_5 ? 1 : 0);
                data[37] = (byte) (c.c_5 ? 1 : 0);
                data[35] = (byte) c.e_2;
                RecordStore rs = null;
                try {
                    rs = RecordStore.openRecordStore("GB4ME", true);
                    // Overwrites the first record when one exists, so the store keeps a single
                    // settings record; only an empty store gets a new one.
                    if (rs.getNumRecords() > 0) {
                        RecordEnumeration en = rs.enumerateRecords(null, null, false);
                        rs.setRecord(en.nextRecordId(), data, 0, data.length);
                    } else {
                        rs.addRecord(data, 0, data.length);
                    }
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                    System.out.println("save setting error: " + ex);
                }
                // Quits whether or not the save succeeded.
                notifyDestroyed();
                return;
            } else {
                // Rows are told apart by their text, so a game named like a fixed row would open
                // that screen instead of the game.
                String item = mainList.getString(mainList.getSelectedIndex());
                if (item.equals("Настройка эмулятора")) {
                    settingsForm = new Form("Настройка эмулятора");
                    // The field allows one numeric character, so only 0 to 9 can be typed.
                    TextField tf_frameskip = new TextField("Фреймскип (0-5)",
                            c.d + "",
                            1, TextField.NUMERIC);
                    ChoiceGroup cg_fullScreen = new ChoiceGroup("Полный экран?/Да", ChoiceGroup.EXCLUSIVE,
                            new String[]{"Нет", "Да"}, null);
                    if (c.b_5) {
                        cg_fullScreen.setSelectedIndex(1, true);
                    } else {
                        cg_fullScreen.setSelectedIndex(0, true);
                    }
                    ChoiceGroup cg_rotate = new ChoiceGroup("Поворот экрана", ChoiceGroup.EXCLUSIVE, new String[]{
                        "ЧБ/Без поворота",
                        "90 против часовой",
                        "90 по часовой"}, null);
                    // Any e_2 other than 0 or 1 selects the third choice, and applying the form
                    // then stores 2.
                    if (c.e_2 == 0) {
                        cg_rotate.setSelectedIndex(0, true);
                    } else if (c.e_2 == 1) {
                        cg_rotate.setSelectedIndex(1, true);
                    } else {
                        cg_rotate.setSelectedIndex(2, true);
                    }
                    ChoiceGroup cg_stretch = new ChoiceGroup("Растягивать РОМ", ChoiceGroup.EXCLUSIVE,
                            new String[]{"Да", "Нет"}, null);
                    if (c.a_7) {
                        cg_stretch.setSelectedIndex(0, true);
                    } else {
                        cg_stretch.setSelectedIndex(1, true);
                    }
                    ChoiceGroup cg_fps = new ChoiceGroup("ФПС", ChoiceGroup.EXCLUSIVE,
                            new String[]{"Полный экран?/Да", "Нет"}, null);
                    if (c.c_5) {
                        cg_fps.setSelectedIndex(0, true);
                    } else {
                        cg_fps.setSelectedIndex(1, true);
                    }
                    ChoiceGroup cg_vid = new ChoiceGroup("Видеорежим", ChoiceGroup.EXCLUSIVE,
                            new String[]{"ЧБ/Без поворота", "Цветной"}, null);
                    if (videoMode == 0) {
                        cg_vid.setSelectedIndex(0, true);
                    } else {
                        cg_vid.setSelectedIndex(1, true);
                    }
                    // This append order fixes the item indices 0 to 5 that the backCommand handler
                    // reads with get and casts, so any reordering here must be matched there.
                    settingsForm.append(tf_frameskip);
                    settingsForm.append(cg_fullScreen);
                    settingsForm.append(cg_rotate);
                    settingsForm.append(cg_stretch);
                    settingsForm.append(cg_fps);
                    settingsForm.append(cg_vid);
                    settingsForm.addCommand(backCommand);
                    settingsForm.addCommand(cancelCommand);
                    settingsForm.setCommandListener(this);
                    display.setCurrent(settingsForm);
                } else if (item.equals("Управление")) {
                    showControls(0);
                } else if (item.equals("О проге :)")) {
                    aboutForm = new Form("О проге :)");
                    aboutForm.append("GBforME beta5\n\nЭмулятор GameBoy\nРусская версия :)\n\n");
                    aboutForm.append("Если найдете, что значит кнопка \"Не нажимать\", пишите мне на ICQ 12345678 или в ПМ на  форуме о сетевой безопасности http://forum.example (SampleUser)");
                    aboutForm.append("\n");
                    aboutForm.append("www.site.example\n");
                    aboutForm.append("\n");
                    aboutForm.append("\n");
                    aboutForm.append("Перевод by SampleUser (c) 2007\n");
                    aboutForm.addCommand(okCommand);
                    aboutForm.setCommandListener(this);
                    display.setCurrent(aboutForm);
                } else { // Если ничего из вышеперечисленного
                    // Any other row is a game name from games.txt and is passed, with this MIDlet,
                    // to a new c screen.
                    display.setCurrent(new c(item, this));
                }
            }
        } else if (disp == controlsList) {
            if (cmd == okCommand) {
                showMainMenu();
            } else {
                // Reached through the list's select command; opens the key prompt for the chosen
                // row, whose index equals the button's position in keyNames.
                display.setCurrent(new ButtonMapCanvas(controlsList.getSelectedIndex(), this));
            }
        } else if (disp == settingsForm) {
            // Only backCommand applies the form; cancelCommand skips straight to showMainMenu and
            // leaves every setting unchanged.
            if (cmd == backCommand) {
                try {
                    c.d = Integer.parseInt(((TextField) settingsForm.get(0)).getString());
                } catch (NumberFormatException ex) {
                    // Empty: d stays.
                }
                c.b_5 = ((ChoiceGroup) settingsForm.get(1)).getSelectedIndex() == 1;
                c.e_2 = ((ChoiceGroup) settingsForm.get(2)).getSelectedIndex();
                // For the fourth and fifth items, index 0 stores true and any other choice stores
                // false.
                c.a_7 = ((ChoiceGroup) settingsForm.get(3)).getSelectedIndex() == 0;
                c.c_5 = ((ChoiceGroup) settingsForm.get(4)).getSelectedIndex() == 0;
                // Rebuilds the colour tables right away, just as the constructor does after
                // loading, so a.a_6 always matches videoMode.
                if (((ChoiceGroup) settingsForm.get(5)).getSelectedIndex() == 1) {
                    videoMode = 1;
                    a.a_6[0] = (new int[]{16777215, 11445722, 5324962, 0});
                    a.a_6[1] = (new int[]{16777215, 11445722, 5324962, 0});
                    a.a_6[2] = (new int[]{16777215, 9819556, 5740073, 0});
                    a.a_6[3] = (new int[]{16777215, 9617639, 3112656, 0});
                } else {
                    videoMode = 0;
                    a.a_6[0] = (new int[]{13167088, 10073536, 6716295, 2241331});
                    a.a_6[1] = (new int[]{13167088, 10073536, 6716295, 2241331});
                    a.a_6[2] = (new int[]{13167088, 10073536, 6716295, 2241331});
                    a.a_6[3] = (new int[]{13167088, 10073536, 6716295, 2241331});
                }
            }
            showMainMenu();
        } else if (disp == aboutForm) {
            // The about form carries only okCommand, so any command there returns to the menu.
            showMainMenu();
        }
    }
}
