/**
 * The emulated Game Boy, started at 0x0100 as the boot ROM leaves it.
 */
public final class a {
    /**
     * RGB of shades 0-3 for the background, the window, OBP0 and OBP1 sprites.
     */
    public static int[][] a_6 = new int[4][];
    /**
     * Machine cycles of the opcodes 0x00-0x3F, then 0xC0-0xFF; a taken branch adds to them.
     */
    private static final String CYCLES = "1322112152221121132211213222112123221121222211212322333122221121"
            + "2334342424303624233134242431312433211424414111243321142432411124";
    /**
     * The last frame drawn, 160x144 RGB.
     */
    public final int[] screen = new int[160 * 144];
    /**
     * Cartridge image; romByte gives 255 for any address past its end.
     */
    private final byte[] rom;
    /**
     * Cartridge RAM, sized once from header byte 0x149 and seen through 0xA000-0xBFFF in 8 KiB
     * banks chosen by ramBank.
     */
    private final byte[] cartRam;
    /**
     * 0x8000-0xFFFF; io holds 0xFF00-0xFF7F.
     */
    private final byte[] memory = new byte[0x8000];
    /**
     * Registers indexed by address & 127; reads of 0xFF00 and 0xFF04 are computed instead, and IE
     * at 0xFFFF lives in memory[0x7FFF].
     */
    private final int[] io = new int[0x80];
    /**
     * Per pixel of the line being drawn: the background or window shade before the palette, which
     * sprites with the priority flag test against.
     */
    private final int[] bgShade = new int[160];
    private final int[] bgColour = new int[160];
    /**
     * X of the sprite that won each pixel; 0 means none, because a sprite with X 0 covers only x
     * -8 to -1 and draws nothing.
     */
    private final int[] pixelOwner = new int[160];
    /**
     * B, C, D, E, H, L, F, A: F stands where the opcodes have (HL).
     */
    private final int[] r = {0, 0x13, 0, 0xD8, 1, 0x4D, 0xB0, 1};
    private int sp = 0xFFFE;
    private int pc = 0x100;
    private boolean ime;
    /**
     * Set by EI so that IME turns on only after the instruction that follows it.
     */
    private boolean enableNext;
    private boolean halted;
    /**
     * 0 ROM only, 1 MBC1, 3 MBC3, 5 MBC5.
     */
    private int mbc;
    private int romBank = 1;
    private int ramBank;
    private boolean ramEnabled;
    private int buttons;
    /**
     * Free-running 16-bit counter: DIV reads its high byte, and the timer ticks each time it
     * crosses a multiple of the TAC period.
     */
    private int clock = 0xABCC;
    /**
     * Cycles into the current 456-cycle scanline.
     */
    private int lineCycles;
    private boolean drawing;

    public a(byte[] theRom) {
        rom = theRom;
        int type = romByte(0x147);
        // Cartridge type byte: 1-3 give MBC1, 0x0F-0x13 give MBC3, 0x19 and above give MBC5,
        // anything else no banking; for example 0x13 gives 3.
        mbc = type > 0 && type < 4 ? 1 : type >= 0x0F && type <= 0x13 ? 3 : type >= 0x19 ? 5 : 0;
        int ramSize = romByte(0x149);
        // Header RAM size code as an index: 2 gives 8192 bytes, 3 gives 32768; codes of 6 and
        // above give no RAM.
        cartRam = new byte[ramSize < 6 ? (new int[]{0, 2048, 8192, 32768, 131072, 65536})[ramSize] : 0];
        // LCDC bit 7 set, so lcd() counts lines from the first step; IF starts with VBlank
        // requested.
        io[0x40] = 0x91;
        io[0x47] = 0xFC;
        io[0x48] = io[0x49] = 0xFF;
        io[0x0F] = 1;
    }

    /**
     * Runs one frame, 70224 cycles, drawn only if draw.
     */
    public void frame(boolean draw) {
        drawing = draw;
        // The count starts at 0 on each call, so a last step's cycles past 70224 are not carried
        // into the next frame; lineCycles keeps the LCD in step.
        for (int cycles = 0; cycles < 70224; ) {
            cycles += run();
        }
    }

    /**
     * One step with the timer and LCD alongside; returns its cycles.
     */
    private int run() {
        int n = step();
        // TAC bits 0-1 of 0, 1, 2, 3 give (t - 1) & 3 of 3, 0, 1, 2, hence periods of 1024, 16, 64
        // and 256 cycles.
        int period = 16 << 2 * (io[7] - 1 & 3);
        // Counts the period multiples crossed in [clock, clock + n): period 16, clock 30, n 8
        // gives 38/16 - 30/16 = 1. The sum is not masked here, and 0x10000 is a multiple of every
        // period, so a crossing at the wrap still counts. Only runs while TAC bit 2 is set.
        for (int ticks = (clock + n) / period - clock / period; ticks > 0 && (io[7] & 4) != 0; --ticks) {
            if (++io[5] > 255) {
                // On overflow TIMA reloads from TMA and IF bit 2 requests the timer interrupt.
                io[5] = io[6];
                io[0x0F] |= 4;
            }
        }
        // Masked only after the ticks are counted.
        clock = clock + n & 0xFFFF;
        lcd(n);
        return n;
    }

    /**
     * Bit i is button i of ButtonMapCanvas.keyNames.
     */
    public void setButtons(int held) {
        // Requests the joypad interrupt only for newly pressed buttons: with buttons 0b01 and held
        // 0b11, held & ~buttons is 0b10.
        io[0x0F] |= (held & ~buttons) != 0 ? 0x10 : 0;
        buttons = held;
    }

    private int romByte(int address) {
        return address < rom.length ? rom[address] & 255 : 255;
    }

    /**
     * P1: directions where bit 4 is 0, the other buttons where bit 5 is; pressed reads 0.
     */
    private int joypad() {
        // Bits 6-7 and 0-3 read as 1 and the select bits 4-5 keep what was written; pressed
        // buttons then clear their bits.
        int p1 = io[0] | 0xCF;
        // Direction group: button 3 clears bit 0, button 2 clears bit 1, and buttons 0 and 1 clear
        // bits 2 and 3. With only button 0 held, buttons << 2 & 12 is 4, so bit 2 reads 0.
        p1 &= (p1 & 0x10) == 0 ? ~((buttons >> 3 & 1) | (buttons >> 1 & 2) | (buttons << 2 & 12)) : 255;
        // Other group: buttons 4 and 5 go to bits 0-1, button 7 to bit 2 and button 6 to bit 3.
        // With both select bits clear, the two groups AND together.
        return p1 & ((p1 & 0x20) == 0 ? ~((buttons >> 4 & 3) | (buttons >> 5 & 4) | (buttons >> 3 & 8)) : 255);
    }

    int read(int address) {
        // Offset into cartRam: ramBank 1 at 0xA010 gives 0x2010.
        int i = ramBank * 0x2000 + address - 0xA000;
        // 0x0000-0x3FFF is fixed and 0x4000-0x7FFF is banked, so romBank 3 at 0x4005 reads
        // rom[0xC005]. IF reads with its top three bits set, 0xE000-0xFDFF mirrors 0xC000, and
        // 0xFF80 upward, IE included, comes from memory.
        return address < 0x8000 ? romByte(address < 0x4000 ? address : romBank * 0x4000 + address - 0x4000)
                : address >= 0xA000 && address < 0xC000 ? (ramEnabled && i < cartRam.length ? cartRam[i] & 255 : 255)
                : address == 0xFF00 ? joypad()
                : address == 0xFF04 ? clock >> 8
                : address >= 0xFF00 && address < 0xFF80 ? io[address & 127] | (address == 0xFF0F ? 0xE0 : 0)
                : memory[(address >= 0xE000 && address < 0xFE00 ? address - 0x2000 : address) - 0x8000] & 255;
    }

    void write(int address, int value) {
        int i = ramBank * 0x2000 + address - 0xA000;
        if (address < 0x2000) {
            // Any write below 0x2000 sets RAM enable: on only when the low nibble is 0xA.
            ramEnabled = (value & 15) == 10;
        } else if (address < 0x4000 && mbc == 5) {
            // MBC5 splits the bank: 0x2000-0x2FFF sets bits 0-7 and 0x3000-0x3FFF sets bit 8. With
            // romBank 0x105, writing 0x22 to 0x2000 gives 0x122; bank 0 is allowed.
            romBank = address < 0x3000 ? romBank & 0x100 | value : romBank & 255 | (value & 1) << 8;
        } else if (address < 0x4000 && mbc != 0) {
            // MBC1 keeps 5 bits and MBC3 keeps 7, and 0 becomes 1: on MBC1, 0x20 masks to 0 and
            // selects bank 1.
            romBank = Math.max(1, value & (mbc == 1 ? 0x1F : 0x7F));
        } else if (address < 0x6000) {
            // RAM bank keeps 4 bits on MBC5 and 2 otherwise; writes to 0x6000-0x7FFF match no
            // branch and are dropped.
            ramBank = value & (mbc == 5 ? 15 : 3);
        } else if (address >= 0xA000 && address < 0xC000) {
            if (ramEnabled && i < cartRam.length) {
                cartRam[i] = (byte) value;
            }
        } else if (address == 0xFF04) {
            // Writing DIV clears the whole counter, which also moves the timer's next tick.
            clock = 0;
        } else if (address == 0xFF41) {
            // Only STAT bits 3-6 take the write; mode and coincidence stay as lcd() set them.
            io[0x41] = io[0x41] & 7 | value & 0x78;
        } else if (address == 0xFF46) {
            // OAM DMA copies 160 bytes from value << 8 into 0xFE00 at once, through read() so
            // banking applies; it reuses i.
            for (i = 0; i < 0xA0; ++i) {
                memory[0x7E00 + i] = (byte) read(value << 8 | i);
            }
        } else if (address >= 0xFF00 && address < 0xFF80) {
            // LY ignores writes.
            io[address & 127] = address == 0xFF44 ? io[0x44] : value;
        } else if (address >= 0x8000) {
            memory[(address >= 0xE000 && address < 0xFE00 ? address - 0x2000 : address) - 0x8000] = (byte) value;
        }
    }

    /**
     * Lines of 456 cycles, 154 a frame.
     */
    private void lcd(int cycles) {
        // STAT from before this step, so mode changes and the LYC edge are found against it.
        int stat = io[0x41];
        int mode = 0;
        if ((io[0x40] & 0x80) == 0) {
            // With the LCD off, LY and the line position reset and mode stays 0.
            lineCycles = io[0x44] = 0;
        } else {
            lineCycles += cycles;
            if (lineCycles >= 456) {
                lineCycles -= 456;
                io[0x44] = (io[0x44] + 1) % 154;
                io[0x0F] |= io[0x44] == 144 ? 1 : 0;
            }
            mode = io[0x44] >= 144 ? 1 : lineCycles < 80 ? 2 : lineCycles < 252 ? 3 : 0;
            if (mode != (stat & 3) && mode == 0 && drawing) {
                drawLine(io[0x44]);
            }
            // Entering mode 0, 1 or 2 raises the STAT interrupt when STAT bit 3, 4 or 5
            // respectively is set.
            io[0x0F] |= mode != (stat & 3) && mode < 3 && (stat & 8 << mode) != 0 ? 2 : 0;
        }
        int equal = io[0x44] == io[0x45] ? 4 : 0;
        // LYC match interrupts only on its rising edge, 4 > previous bit 2 of 0, and only when
        // STAT bit 6 is set.
        io[0x0F] |= equal > (stat & 4) && (stat & 0x40) != 0 ? 2 : 0;
        io[0x41] = stat & 0x78 | equal | mode;
    }

    private int tilePixel(int address, int bit) {
        // Two bit planes: the byte at address gives the low bit and the next byte the high bit;
        // bit 7 is the leftmost pixel.
        return (memory[address] >> bit & 1) | (memory[address + 1] >> bit & 1) << 1;
    }

    private void drawLine(int ly) {
        int lcdc = io[0x40];
        int wx = io[0x4B] - 7;
        for (int x = 0; x < 160; ++x) {
            boolean window = (lcdc & 0x20) != 0 && ly >= io[0x4A] && x >= wx;
            int px = window ? x - wx : x + io[0x43] & 255;
            int py = window ? ly - io[0x4A] : ly + io[0x42] & 255;
            // Tile map at 0x9C00 or 0x9800, picked by LCDC bit 6 for the window or bit 3 for the
            // background; 32 tiles a row.
            int tile = memory[((lcdc & (window ? 0x40 : 8)) != 0 ? 0x1C00 : 0x1800) + (py >> 3) * 32 + (px >> 3)];
            // With LCDC bit 4 clear, the signed tile byte counts from 0x9000, so tile -1 is at
            // 0x8FF0; each tile row is 2 bytes.
            int address = ((lcdc & 0x10) != 0 ? (tile & 255) * 16 : 0x1000 + tile * 16) + (py & 7) * 2;
            pixelOwner[x] = 0;
            // Without bit 0 of LCDC, background and window are blank.
            int shade = bgShade[x] = (lcdc & 1) != 0 ? tilePixel(address, 7 - (px & 7)) : 0;
            // BGP gives 2 bits per shade; the window's colours come from a_6[1] and the
            // background's from a_6[0].
            screen[ly * 160 + x] = bgColour[x] = a_6[window ? 1 : 0][(lcdc & 1) != 0 ? io[0x47] >> shade * 2 & 3 : 0];
        }
        int height = (lcdc & 4) != 0 ? 16 : 8;
        // Scans 40 entries of 4 bytes and stops after 10 sprites on this line; nothing is scanned
        // while LCDC bit 1 is clear.
        for (int i = 0x7E00, count = 0; i < 0x7EA0 && count < 10 && (lcdc & 2) != 0; i += 4) {
            int line = ly - (memory[i] & 255) + 16;
            int left = memory[i + 1] & 255;
            int flags = memory[i + 3];
            int address = (memory[i + 2] & (height == 16 ? 0xFE : 255)) * 16
                    + ((flags & 0x40) != 0 ? height - 1 - line : line) * 2;
            // Counts toward the 10 even when all of its pixels fall off screen.
            count += line >= 0 && line < height ? 1 : 0;
            for (int n = 0; n < 8 && line >= 0 && line < height; ++n) {
                int x = left - 8 + n;
                // X flip reads the bits from 0 upward.
                int shade = tilePixel(address, (flags & 0x20) != 0 ? n : 7 - n);
                // A pixel is the smallest X's, then the first in OAM's, even where it stays behind.
                if (x >= 0 && x < 160 && shade != 0 && (pixelOwner[x] == 0 || left < pixelOwner[x])) {
                    // Shade 0 never gets here; with the flag in bit 7 set and a nonzero background
                    // shade, the background colour stays, and flags bit 4 picks OBP1 and a_6[3].
                    pixelOwner[x] = left;
                    screen[ly * 160 + x] = (flags & 0x80) != 0 && bgShade[x] != 0 ? bgColour[x]
                            : a_6[2 + (flags >> 4 & 1)][io[0x48 + (flags >> 4 & 1)] >> shade * 2 & 3];
                }
            }
        }
    }

    private int fetch() {
        // PC advances before the read and wraps at 0xFFFF.
        pc = pc + 1 & 0xFFFF;
        return read(pc - 1 & 0xFFFF);
    }

    private int fetch16() {
        // Little-endian: Java evaluates the left fetch first, so the low byte comes first.
        return fetch() | fetch() << 8;
    }

    private int get(int i) {
        // Index 6 stands for the byte at HL.
        return i == 6 ? read(pair(2)) : r[i];
    }

    private void set(int i, int value) {
        if (i == 6) {
            write(pair(2), value);
        } else {
            r[i] = value;
        }
    }

    /**
     * BC, DE, HL, SP.
     */
    private int pair(int p) {
        // p 0-2 pair the registers r[0]/r[1], r[2]/r[3] and r[4]/r[5]; AF is handled in the push
        // and pop opcodes.
        return p == 3 ? sp : r[2 * p] << 8 | r[2 * p + 1];
    }

    private void setPair(int p, int value) {
        if (p == 3) {
            sp = value & 0xFFFF;
        } else {
            r[2 * p] = value >> 8 & 255;
            r[2 * p + 1] = value & 255;
        }
    }

    private void push(int value) {
        // Low byte goes to the lower address; pop reads it back from there.
        sp = sp - 2 & 0xFFFF;
        write(sp, value & 255);
        write(sp + 1 & 0xFFFF, value >> 8 & 255);
    }

    private int pop() {
        sp = sp + 2 & 0xFFFF;
        return read(sp - 2 & 0xFFFF) | read(sp - 1 & 0xFFFF) << 8;
    }

    /**
     * NZ, Z, NC, C.
     */
    private boolean condition(int cc) {
        // cc 0-1 test Z (0x80) and 2-3 test C (0x10), and odd cc needs the flag set: NC with C
        // clear gives false == false, true.
        return ((r[6] & (cc < 2 ? 0x80 : 0x10)) != 0) == ((cc & 1) != 0);
    }

    /**
     * ADD, ADC, SUB, SBC, AND, XOR, OR, CP of A and value.
     */
    private void alu(int op, int value) {
        int acc = r[7];
        // Only ADC and SBC take the carry in.
        int carry = op == 1 || op == 3 ? r[6] >> 4 & 1 : 0;
        int result = op < 2 ? acc + value + carry : op < 4 || op == 7 ? acc - value - carry
                : op == 4 ? acc & value : op == 5 ? acc ^ value : acc | value;
        // 0x3A + 0xC6: 0xA + 0x6 = 16 > 15 sets H, 0x100 sets C, and the low byte 0 sets Z, so F
        // is 0xB0. Subtractions set N with borrows as H and C, AND sets H, and XOR and OR leave
        // only Z.
        int flags = op < 2 ? ((acc & 15) + (value & 15) + carry > 15 ? 0x20 : 0) | (result > 255 ? 0x10 : 0)
                : op < 4 || op == 7 ? 0x40 | ((acc & 15) - (value & 15) - carry < 0 ? 0x20 : 0) | (result < 0 ? 0x10 : 0)
                : op == 4 ? 0x20 : 0;
        r[6] = flags | ((result & 255) == 0 ? 0x80 : 0);
        // CP computes like SUB but keeps A.
        r[7] = op == 7 ? acc : result & 255;
    }

    /**
     * RLC, RRC, RL, RR, SLA, SRA, SWAP, SRL of value.
     */
    private int shift(int op, int value) {
        // Carry out is bit 7 for RLC, RL and SLA, bit 0 for RRC, RR, SRA and SRL, and 0 for SWAP.
        int carry = op == 0 || op == 2 || op == 4 ? value >> 7 : op == 6 ? 0 : value & 1;
        int in = op == 0 ? carry : op == 1 ? carry << 7 : op == 2 ? r[6] >> 4 & 1 : op == 3 ? (r[6] & 0x10) << 3 : 0;
        // SRA keeps bit 7. RLC of 0x85 carries out 1 and gives 0x0B, F 0x10.
        int result = (op == 6 ? value >> 4 | value << 4 : op == 5 ? value >> 1 | value & 0x80
                : (op & 1) == 0 ? value << 1 | in : value >> 1 | in) & 255;
        r[6] = (result == 0 ? 0x80 : 0) | carry << 4;
        return result;
    }

    /**
     * Serves an interrupt or runs an instruction; returns its cycles.
     */
    int step() {
        // IF & IE, low five bits.
        int pending = io[0x0F] & memory[0x7FFF] & 0x1F;
        // A pending request ends HALT even with IME off.
        halted &= pending == 0;
        if (pending != 0 && ime) {
            int bit = 0;
            // Lowest set bit wins; the timer, bit 2, goes to 0x50.
            while ((pending >> bit & 1) == 0) {
                ++bit;
            }
            io[0x0F] &= ~(1 << bit);
            ime = false;
            push(pc);
            pc = 0x40 + 8 * bit;
            return 20;
        }
        if (halted) {
            // A halted CPU still passes 4 cycles, so the timer and LCD keep running.
            return 4;
        }
        // EI's effect from the previous instruction, applied after this one completes.
        boolean enable = enableNext;
        enableNext = false;
        int op = fetch();
        int x = op >> 6;
        int y = op >> 3 & 7;
        int z = op & 7;
        int p = y >> 1;
        int q = y & 1;
        // LD r,r' and ALU r take 1 cycle, 2 with (HL); the rest index CYCLES by the low 6 bits
        // plus 64 for x 3, so 0xC3 reads index 67.
        int cycles = x == 1 || x == 2 ? (z == 6 || x == 1 && y == 6 ? 2 : 1) : CYCLES.charAt(op & 0x3F | (x & 2) << 5) - '0';
        // Preloads rr for ADD HL,rr and INC/DEC rr.
        int value = x == 0 ? pair(p) : 0;
        // 0x76 lies inside the LD block, so it is tested first.
        if (op == 0x76) {
            halted = true;
        } else if (x == 1) {
            set(y, get(z));
        } else if (x == 2) {
            alu(y, get(z));
        } else if (op == 0x08) {
            value = fetch16();
            write(value, sp & 255);
            write(value + 1 & 0xFFFF, sp >> 8);
        } else if (op == 0x10) {
            fetch();
        } else if (op == 0x18 || (op & 0xE7) == 0x20) {
            // Signed byte from the PC after the operand: 0xFE gives -2, jumping to itself.
            value = (byte) fetch();
            // 0x20-0x38 have y 4-7, so y - 4 gives cc 0-3.
            if (op == 0x18 || condition(y - 4)) {
                pc = pc + value & 0xFFFF;
                cycles += op == 0x18 ? 0 : 1;
            }
        } else if (x == 0 && z == 1) {
            if (q == 0) {
                setPair(p, fetch16());
            } else {
                int hl = pair(2);
                // Z kept and N cleared; H from bit 11 and C from bit 15.
                r[6] = r[6] & 0x80 | ((hl & 0xFFF) + (value & 0xFFF) > 0xFFF ? 0x20 : 0) | (hl + value > 0xFFFF ? 0x10 : 0);
                setPair(2, hl + value);
            }
        } else if (x == 0 && z == 2) {
            // (BC), (DE), (HL+), (HL-)
            value = pair(p < 2 ? p : 2);
            // HL+ and HL- adjust after the old HL is taken as the address; BC and DE leave HL
            // unchanged.
            setPair(2, p < 2 ? pair(2) : value + (p == 2 ? 1 : -1));
            if (q == 0) {
                write(value, r[7]);
            } else {
                r[7] = read(value);
            }
        } else if (x == 0 && z == 3) {
            setPair(p, value + (q == 0 ? 1 : -1));
        } else if (x == 0 && (z == 4 || z == 5)) {
            value = get(y);
            int result = value + (z == 4 ? 1 : -1) & 255;
            // C kept; INC sets H when the result's low nibble is 0, as in 0x0F to 0x10, and DEC
            // when the old value's low nibble was 0.
            r[6] = r[6] & 0x10 | (result == 0 ? 0x80 : 0) | (z == 5 ? 0x40 : 0)
                    | (((z == 4 ? result : value) & 15) == 0 ? 0x20 : 0);
            set(y, result);
        } else if (x == 0 && z == 6) {
            set(y, fetch());
        } else if (x == 0 && z == 7 && y < 4) {
            // RLCA, RRCA, RLA, RRA
            r[7] = shift(y, r[7]);
            // Unlike the CB forms, these clear Z.
            r[6] &= 0x10;
        } else if (op == 0x27) {
            // DAA: after an addition, also where a digit is over 9
            int flags = r[6];
            boolean add = (flags & 0x40) == 0;
            flags |= add && r[7] > 0x99 ? 0x10 : 0;
            // 0x45 + 0x38 = 0x7D: low digit D > 9 adds 6, giving 0x83. After subtraction only the
            // H and C flags choose the correction.
            value = ((flags & 0x10) != 0 ? 0x60 : 0) | ((flags & 0x20) != 0 || add && (r[7] & 15) > 9 ? 6 : 0);
            r[7] = r[7] + (add ? value : -value) & 255;
            r[6] = flags & 0x50 | (r[7] == 0 ? 0x80 : 0);
        } else if (op == 0x2F) {
            r[7] ^= 255;
            r[6] |= 0x60;
        } else if (op == 0x37 || op == 0x3F) {
            // SCF, CCF
            r[6] = r[6] & 0x80 | (y == 6 ? 0x10 : r[6] & 0x10 ^ 0x10);
        } else if ((op & 0xE7) == 0xC0 || op == 0xC9 || op == 0xD9) {
            if (op == 0xC9 || op == 0xD9 || condition(y)) {
                pc = pop();
                // Taken RET cc adds 3; RETI sets IME at once, without EI's delay.
                cycles += (op & 1) == 0 ? 3 : 0;
                ime |= op == 0xD9;
            }
        } else if ((op & 0xEF) == 0xE0 || (op & 0xEF) == 0xE2 || (op & 0xEF) == 0xEA) {
            // LDH (a8), LD (C), LD (a16) with A
            value = op == 0xEA || op == 0xFA ? fetch16() : 0xFF00 | ((op & 2) != 0 ? r[1] : fetch());
            if (op < 0xF0) {
                write(value, r[7]);
            } else {
                r[7] = read(value);
            }
        } else if (op == 0xE8 || op == 0xF8) {
            value = (byte) fetch();
            // Flags from the unsigned low byte: SP 0xFFF8 plus 8 sets H (8 + 8 > 15) and C (0xF8 +
            // 0x08 > 255); Z and N cleared.
            r[6] = ((sp & 15) + (value & 15) > 15 ? 0x20 : 0) | ((sp & 255) + (value & 255) > 255 ? 0x10 : 0);
            setPair(op == 0xE8 ? 3 : 2, sp + value);
        } else if (z == 1 && q == 0) {
            value = pop();
            if (p == 3) {
                r[7] = value >> 8;
                // POP AF drops the low 4 bits of F.
                r[6] = value & 0xF0;
            } else {
                setPair(p, value);
            }
        } else if (op == 0xE9) {
            pc = pair(2);
        } else if (op == 0xF9) {
            sp = pair(2);
        } else if (op == 0xC3 || op == 0xCD || (op & 0xE7) == 0xC2 || (op & 0xE7) == 0xC4) {
            // JP and CALL
            value = fetch16();
            // JP and CALL have odd opcodes and the conditional forms even ones; CALL forms, z > 3,
            // push the address after the operand. A taken JP cc adds 1 and a taken CALL cc adds 3.
            if ((op & 1) != 0 || condition(y)) {
                if (z > 3) {
                    push(pc);
                }
                pc = value;
                cycles += (op & 1) != 0 ? 0 : z == 2 ? 1 : 3;
            }
        } else if (op == 0xCB) {
            cycles = cb(fetch());
        } else if (op == 0xF3 || op == 0xFB) {
            // DI clears IME and cancels an EI still waiting; EI takes effect only after the next
            // instruction.
            ime &= op == 0xFB;
            enable &= op == 0xFB;
            enableNext = op == 0xFB;
        } else if (z == 5) {
            push(p == 3 ? r[7] << 8 | r[6] : pair(p));
        } else if (z == 6) {
            alu(y, fetch());
        } else if (z == 7) {
            // RST jumps to y * 8.
            push(pc);
            pc = y * 8;
        }
        ime |= enable;
        // Machine cycles times 4.
        return cycles * 4;
    }

    /**
     * Runs a CB opcode; returns its machine cycles with the prefix's.
     */
    private int cb(int op) {
        int y = op >> 3 & 7;
        int z = op & 7;
        int value = get(z);
        if (op >= 0x40 && op < 0x80) {
            // BIT keeps C, sets H, clears N, and sets Z when the bit is 0.
            r[6] = r[6] & 0x10 | 0x20 | ((value >> y & 1) == 0 ? 0x80 : 0);
            return z == 6 ? 3 : 2;
        }
        set(z, op < 0x40 ? shift(y, value) : op < 0xC0 ? value & ~(1 << y) : value | 1 << y);
        return z == 6 ? 4 : 2;
    }
}
