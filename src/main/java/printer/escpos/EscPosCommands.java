/*
 * Holds fixed ESC/POS byte sequences as static arrays that callers write straight to a printer
 * output stream; nothing here sends or checks them. Each array starts with a command prefix (0x1B
 * ESC, 0x1D GS, 0x1C FS or 0x10 DLE) followed by its parameter bytes. Several names share
 * identical bytes, such as ALIGN_LEFT and JUSTIFY_LEFT, BOLD_OFF and EMPHASIS_OFF, or FONT_NORMAL
 * and FONT_DEFAULT. Every ESC ! entry sets the whole print-mode byte, so writing one replaces any
 * earlier ESC ! setting instead of adding to it.
 */
package printer.escpos;

/**
 * ESC/POS printer command byte sequences.
 */
public class EscPosCommands
{
    public static final byte[] FONT_NORMAL = {0x1B, 0x21, 0x00}; // ESC ! n

    public static final byte[] FONT_DOUBLE_HEIGHT = {0x1B, 0x21, 0x10};

    public static final byte[] FONT_DOUBLE_WIDTH = {0x1B, 0x21, 0x20};

    /**
     * 0x30 is 0x10 | 0x20, the mode bytes of the double-height and double-width entries above
     * combined into one value.
     */
    public static final byte[] FONT_DOUBLE_SIZE = {0x1B, 0x21, 0x30};

    public static final byte[] UNDERLINE_OFF = {0x1B, 0x2D, 0x00}; // ESC - n = 0-2

    public static final byte[] UNDERLINE_ON = {0x1B, 0x2D, 0x01};

    public static final byte[] UNDERLINE_THICK = {0x1B, 0x2D, 0x02};

    public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00}; // ESC E n = 0-1

    public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};

    public static final byte[] FONT_MODE_H = {0x1B, 0x4D, 0x48};

    public static final byte[] FONT_MODE_1 = {0x1B, 0x4D, 0x01};

    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00}; // ESC a n = 0-2

    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};

    public static final byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};

    /**
     * Built on ESC ! rather than ESC -, so it sets the whole mode byte to 0x08 and drops any
     * double-size bits sent before it.
     */
    public static final byte[] FONT_UNDERLINE = {0x1B, 0x21, 0x08};

    /**
     * Each CODE_PAGE_n sends ESC t with n as its last byte. For example, CODE_PAGE_16 ends in 0x10
     * and CODE_PAGE_27 in 0x1B. CODE_PAGE_17 is declared further down.
     */
    public static final byte[] CODE_PAGE_0 = {0x1b, 0x74, 0x00};

    public static final byte[] CODE_PAGE_1 = {0x1b, 0x74, 0x01};

    public static final byte[] CODE_PAGE_2 = {0x1b, 0x74, 0x02};

    public static final byte[] CODE_PAGE_3 = {0x1b, 0x74, 0x03};

    public static final byte[] CODE_PAGE_4 = {0x1b, 0x74, 0x04};

    public static final byte[] CODE_PAGE_5 = {0x1b, 0x74, 0x05};

    public static final byte[] CODE_PAGE_6 = {0x1b, 0x74, 0x06};

    public static final byte[] CODE_PAGE_7 = {0x1b, 0x74, 0x07};

    public static final byte[] CODE_PAGE_8 = {0x1b, 0x74, 0x08};

    public static final byte[] CODE_PAGE_16 = {0x1b, 0x74, 0x10};

    public static final byte[] CODE_PAGE_18 = {0x1b, 0x74, 0x12};

    public static final byte[] CODE_PAGE_19 = {0x1b, 0x74, 0x13};

    public static final byte[] CODE_PAGE_20 = {0x1b, 0x74, 0x14};

    public static final byte[] CODE_PAGE_21 = {0x1b, 0x74, 0x15};

    public static final byte[] CODE_PAGE_22 = {0x1b, 0x74, 0x16};

    public static final byte[] CODE_PAGE_23 = {0x1b, 0x74, 0x17};

    public static final byte[] CODE_PAGE_24 = {0x1b, 0x74, 0x18};

    public static final byte[] CODE_PAGE_25 = {0x1b, 0x74, 0x19};

    public static final byte[] CODE_PAGE_26 = {0x1b, 0x74, 0x1A};

    public static final byte[] CODE_PAGE_27 = {0x1b, 0x74, 0x1B};

    /**
     * Each PRINT_SPEED_n ends in its own n; the entries are listed out of numeric order, with 8
     * before 7, 6 and 5.
     */
    public static final byte[] PRINT_SPEED_0 = {0x1d, 0x7c, 0x00};

    public static final byte[] PRINT_SPEED_1 = {0x1d, 0x7c, 0x01};

    public static final byte[] PRINT_SPEED_2 = {0x1d, 0x7c, 0x02};

    public static final byte[] PRINT_SPEED_3 = {0x1d, 0x7c, 0x03};

    public static final byte[] PRINT_SPEED_4 = {0x1d, 0x7c, 0x04};

    public static final byte[] PRINT_SPEED_8 = {0x1d, 0x7c, 0x08};

    public static final byte[] PRINT_SPEED_7 = {0x1d, 0x7c, 0x07};

    public static final byte[] PRINT_SPEED_6 = {0x1d, 0x7c, 0x06};

    public static final byte[] PRINT_SPEED_5 = {0x1d, 0x7c, 0x05};

    public static final byte[] RESET_PRINTER = {0x1B, 0x40};

    /**
     * A single 0x0A byte, the same value ReceiptPrinter also writes directly as (byte)10.
     */
    public static byte[] LINE_FEED = {0x0A};

    public static byte[] FONT_DEFAULT = {0x1B, 0x21, 0};

    public static byte[] FONT_SMALL = {0x1B, 0x21, 1};

    public static byte[] BARCODE_HEIGHT = {0x1D, 0x68, 100};

    /**
     * Holds only GS k and the type byte 2; the barcode data must be written after it.
     */
    public static byte[] BARCODE_TYPE = {0x1D, 0x6B, 2};

    public static byte[] NULL_BYTE = {0x00};

    public static byte[] PANEL_SELECT = {0x1B, 0x63, 0x30, 0x02};

    /**
     * GS V with 0x42 takes one trailing feed-amount byte, here 0.
     */
    public static byte[] PAPER_CUT = {0x1D, 0x56, 0x42, 0x00};

    public static byte[] CODE_PAGE_17 = {0x1B, 0x74, 0x11};

    /**
     * -128 is the signed form of byte 0x80, so the width bytes read nL = 128 and nH = 0, that is
     * 128 + 0 * 256 = 128 columns of image data to follow.
     */
    public static byte[] BITMAP_MODE = {0x1B, 0x2A, 33, -128, 0};

    /**
     * ESC 3 n sets the line spacing to n dots: 24 here and 30 in the next entry.
     */
    public static byte[] LINE_SPACING_24 = {0x1B, 0x33, 24};

    public static byte[] LINE_SPACING_30 = {0x1B, 0x33, 30};

    /**
     * Each DLE EOT n requests one real-time status byte, with n from 1 to 4 choosing which status;
     * the answer arrives on the printer's input side, not through these arrays.
     */
    public static byte[] STATUS_PRINTER = {0x10, 0x04, 0x01};

    public static byte[] STATUS_OFFLINE = {0x10, 0x04, 0x02};

    public static byte[] STATUS_ERROR = {0x10, 0x04, 0x03};

    public static byte[] STATUS_PAPER = {0x10, 0x04, 0x04};


    public static final byte[] TRANSMIT_STATUS = {0x1b, 0x72, 0x00};

    /**
     * Two commands in one array: FS ! 0x01, then ESC ! with 01, a Java octal literal equal to 1.
     */
    public static final byte[] KANJI_MODE = {0x1c, 0x21, 0x01, 0x1b, 0x21, 01};

    public static final byte[] JUSTIFY_LEFT = {0x1B, 0x61, 0x00};

    public static final byte[] JUSTIFY_RIGHT = {0x1B, 0x61, 0x02};

    public static final byte[] JUSTIFY_CENTER = {0x1B, 0x61, 0x01};

    public static final byte[] EMPHASIS_OFF = {0x1B, 0x45, 0x00};

    // Sets tab stops
    public static final byte[] SET_TAB_POSITIONS = {0x1B, 0x44, 0x14, 0x1C, 0x00};


    // ESC D <tab stops><null byte>
    // Repeat the tab stop bytes to have more tab stops

    // clears tab stops
    public static final byte[] CLEAR_TAB_POSITIONS = {0x1B, 0x44, 0x00};

    /**
     * ESC J n feeds the paper by n dots without printing; 0x40 is 64 dots.
     */
    public static final byte[] FEED_DOTS = {0x1B, 0x4A, 0x40};

    /**
     * Written in decimal: 29, 40 and 65 are the bytes 0x1D, 0x28 and 0x41, the GS ( A prefix.
     */
    public static final byte[] QR_MODEL = {29, 40, 65};

}
