import static org.junit.Assert.*;

import org.junit.Test;

public class ConsoleTest {
    /** Runs a frame of code, in hex, from 0x0100; the VBlank handler stores LY, the timer's TIMA. */
    static a run(byte[] rom, String code) {
        code = "F044E08018FE" + "00".repeat(10) + "F005E080" + "00".repeat(172) + code + "18FE";
        for (int i = 0; i < code.length() / 2; ++i) {
            rom[0x40 + i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
        }
        a gb = new a(rom);
        gb.frame(false);
        return gb;
    }

    static int af(String code) {
        a gb = run(new byte[0x8000], code);
        return gb.read(0xFFFD) << 8 | gb.read(0xFFFC);
    }

    @Test
    public void aluFlags() {
        assertEquals(0x00B0, af("3E3AC6C6F5")); // ADD: Z H C
        assertEquals(0xF020, af("373EE1CE0EF5")); // ADC: H from the carry
        assertEquals(0x0F60, af("373E3BDE2BF5")); // SBC: H from the carry
        assertEquals(0x3C50, af("3E3CFE40F5")); // CP
        assertEquals(0x8300, af("3E45C63827F5")); // DAA after ADD
        assertEquals(0x4540, af("3E83D63827F5")); // DAA after SUB
    }

    @Test
    public void rotatesShiftsAndBit() {
        assertEquals(0x0B10, af("0685CB0078F5")); // RLC B
        assertEquals(0xC500, af("3E8ACB2FF5")); // SRA A
        assertEquals(0x1F00, af("3EF1CB37F5")); // SWAP A
        assertEquals(0x01A0, af("B7267FCB7CF5")); // BIT 7,H
        assertEquals(0x0210, af("2100C03681CB267EF5")); // SLA (HL)
    }

    @Test
    public void callRetPushPop() {
        // PUSH BC, CALL (LD A,0x77, RET), POP DE, PUSH DE, PUSH AF
        a gb = run(new byte[0x8000], "013412C5CD0C01D1D5F518FE3E77C9");
        assertEquals(0x771234, gb.read(0xFFFB) << 16 | gb.read(0xFFFD) << 8 | gb.read(0xFFFC));
    }

    @Test
    public void timerAndVBlankInterrupts() {
        // TMA 0x33, TIMA 0xFF, TAC 4, IE timer, EI, HALT
        assertEquals(0x33, run(new byte[0x8000], "3E33E0063EFFE0053E04E007E0FFFB76").read(0xFF80));
        // IF 0, IE VBlank, EI, HALT
        assertEquals(144, run(new byte[0x8000], "AFE00F3CE0FFFB76").read(0xFF80));
    }

    @Test
    public void banksOfRomAndRam() {
        byte[] rom = new byte[0x10000];
        rom[0x147] = 1;
        rom[0x149] = 2;
        rom[0x4000] = 1;
        rom[0xC000] = 3;
        // Bank 3, RAM on, (0xA000)=0x99, PUSH A=(0x4000), B=(0xA000); bank 0: C=(0x4000)
        a gb = run(rom, "3E03EA00203E0AEA00003E99EA00A0FA00A047FA0040F5AFEA0020FA00404FC5");
        assertEquals(0x039901, gb.read(0xFFFD) << 16 | gb.read(0xFFFB) << 8 | gb.read(0xFFFA));
    }

    @Test
    public void backgroundAndSpritePalettes() {
        // Tile 0 row 0 shade 1, tile 1 pixel 0 shade 3: sprite 0 at 0,0 with OBP1; BGP 8, OBP1 0x40
        a gb = run(new byte[0x8000], "21008036FF21108036802C3680"
                + "2100FE36102C36082C36012C3610" + "3E08E0473E40E0493E93E040");
        for (int i = 0; i < 4; ++i) {
            a.a_6[i] = new int[]{16 * i, 16 * i + 1, 16 * i + 2, 16 * i + 3};
        }
        gb.frame(true);
        assertEquals(0x310200, gb.screen[0] << 16 | gb.screen[1] << 8 | gb.screen[160]);
    }
}
