/*
 * Records printer calls as text lines on the page held by _PrinterPageImpl. Each line is named
 * after its method and carries the arguments under their parameter names. pageSetup clears the
 * page before writing its own line, so it has to come first; anything recorded before it is lost.
 * printByte and getPrintBytes return the page's UTF-8 bytes plus a final print line with the copy
 * count, without storing that line, so the same page can be printed again.
 */
package com.selderix.printer.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the command bytes for PrinterSDK's calls, in _PrinterPageImpl's plain format, with the
 * parameter names PrinterSDK gives them. pageSetup starts a new page; printByte gives the page
 * followed by the print call with its copies.
 */
public class ZpPrinter extends _PrinterPageImpl {
    /**
     * Only version() returns this value; it is never written into the page.
     */
    private static final String VERSION = "1.0";

    public byte[] printByte(int copies) {
        // After pageSetup(400, 300), printByte(2) returns "pageSetup page_width=400
        // page_height=300", a newline, "print copies=2" and a newline.
        return pageBytes("print", "copies", copies);
    }

    public byte[] getPrintBytes() {
        return printByte(1);
    }

    public String version() {
        return VERSION;
    }

    public void setPrintTime(int value) {
        command("setPrintTime", "value", value);
    }

    public void pageSetup(int page_width, int page_height) {
        // newPage empties the builder, so every call made before pageSetup is discarded.
        newPage();
        command("pageSetup", "page_width", page_width, "page_height", page_height);
    }

    public void pageSetup(int page_width, int page_height, int use_sensor) {
        newPage();
        command("pageSetup", "page_width", page_width, "page_height", page_height, "use_sensor", use_sensor);
    }

    public void addCommand(byte[] cmd) {
        // cmd is written as lowercase hex; the bytes 0x1B 0x40 become 1b40.
        command("addCommand", "cmd", cmd);
    }

    public void drawBox(int top_left_x, int top_left_y, int bottom_right_x, int bottom_right_y, int width) {
        command("drawBox", "top_left_x", top_left_x, "top_left_y", top_left_y,
                "bottom_right_x", bottom_right_x, "bottom_right_y", bottom_right_y, "width", width);
    }

    public void drawLine(int width, int start_x, int start_y, int end_x, int end_y) {
        command("drawLine", "width", width, "start_x", start_x, "start_y", start_y, "end_x", end_x, "end_y", end_y);
    }

    public void underLine(boolean enable) {
        // Booleans are written as true or false through String.valueOf.
        command("underLine", "enable", enable);
    }

    public void drawText(int height, int width, String text, int start_x, int start_y, int rotation, boolean turn90, boolean turn180) {
        // text is quoted, with backslash, quote and newline escaped, so a two-line text stays on
        // one command line.
        command("drawText", "height", height, "width", width, "text", text, "start_x", start_x, "start_y", start_y,
                "rotation", rotation, "turn90", turn90, "turn180", turn180);
    }

    public void drawText(int ext_fw, int ext_fh, String text, int ext_font, int start_x, int start_y, int rotation, boolean turn90, boolean turn180) {
        // All three drawText overloads write the same name and differ only in their parameter
        // names: this one uses ext_fw, ext_fh and ext_font, and the next one uses path.
        command("drawText", "ext_fw", ext_fw, "ext_fh", ext_fh, "text", text, "ext_font", ext_font, "start_x", start_x,
                "start_y", start_y, "rotation", rotation, "turn90", turn90, "turn180", turn180);
    }

    public void drawText(int ext_fw, int ext_fh, String path, String text, int start_x, int start_y, int rotation, boolean turn90, boolean turn180) {
        command("drawText", "ext_fw", ext_fw, "ext_fh", ext_fh, "path", path, "text", text, "start_x", start_x,
                "start_y", start_y, "rotation", rotation, "turn90", turn90, "turn180", turn180);
    }

    public void drawBarCode(int width, int hei, String content, int start_x, int start_y, int rotation, int read) {
        command("drawBarCode", "width", width, "hei", hei, "content", content, "start_x", start_x, "start_y", start_y,
                "rotation", rotation, "read", read);
    }

    public void drawQrCode(int width, int level, String content, int start_x, int start_y, int rotation) {
        command("drawQrCode", "width", width, "level", level, "content", content, "start_x", start_x,
                "start_y", start_y, "rotation", rotation);
    }

    /**
     * The bitmap goes as rows of one bit a pixel, first pixel in the high bit, each row padded to
     * whole bytes; a bit is set where the pixel is dark and not transparent.
     */
    public void drawGraphic(int start_x, int start_y, Bitmap bmBlack) {
        int width = bmBlack.getWidth();
        int height = bmBlack.getHeight();
        // Rounds each row up to whole bytes: a width of 10 needs (10 + 7) / 8 = 2 bytes, with the
        // last 6 bits left zero.
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bmBlack.getPixel(x, y);
                // Integer luma with weights of 299, 587 and 114 out of 1000; pure red (255, 0, 0)
                // gives 76245 / 1000 = 76, so it prints dark.
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // A pixel with alpha below 128 or a gray of 128 or above leaves its bit clear.
                if (Color.alpha(pixel) >= 128 && gray < 128) {
                    // x / 8 picks the byte and 0x80 >> (x % 8) picks the bit: pixel 10 of a row
                    // sets 0x20 in the row's second byte.
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        // data is written as hex, two characters per byte, which is rowBytes * height * 2
        // characters in all.
        command("drawGraphic", "start_x", start_x, "start_y", start_y, "width", width, "height", height, "data", data);
    }

    public void drawINVERSE(int x, int y, int ord, int noprint, int width) {
        command("drawINVERSE", "x", x, "y", y, "ord", ord, "noprint", noprint, "width", width);
    }

    public void prefeed(int sel) {
        command("prefeed", "sel", sel);
    }

    public void postfeed(int sel) {
        command("postfeed", "sel", sel);
    }

    public void alignLeft() {
        command("alignLeft");
    }

    public void alignRight() {
        command("alignRight");
    }

    public void alignCenter() {
        command("alignCenter");
    }

    public void end() {
        command("end");
    }

    public void about() {
        command("about");
    }

    public void count(int sel) {
        command("count", "sel", sel);
    }

    public void setMag(int x, int y) {
        command("setMag", "x", x, "y", y);
    }

    public void setSP(int sel) {
        command("setSP", "sel", sel);
    }

    public void setPace() {
        command("setPace");
    }

    public void contRast(int sel) {
        command("contRast", "sel", sel);
    }

    public void speed(int sel) {
        command("speed", "sel", sel);
    }

    public void setBold(int bold) {
        command("setBold", "bold", bold);
    }

    public void printWait(int nodots) {
        command("printWait", "nodots", nodots);
    }

    public void barcodeText(int mode, int x, int y, int front, int width, int suffix, int start_x, int start_y, int height, String text) {
        command("barcodeText", "mode", mode, "x", x, "y", y, "front", front, "width", width, "suffix", suffix,
                "start_x", start_x, "start_y", start_y, "height", height, "text", text);
    }

    /**
     * The pieces follow the line's parameters as ext_font, text pairs, in their order.
     */
    public void textConcatenation(int ext_typ, int x, List<CONCAT> list_data, int align) {
        // copyOf pads the six fixed entries with nulls, leaving four slots per piece; two pieces
        // give an array of 14 entries.
        Object[] params = Arrays.copyOf(new Object[]{"ext_typ", ext_typ, "x", x, "align", align}, 6 + 4 * list_data.size());
        int i = 6;
        for (CONCAT piece : list_data) {
            params[i++] = "ext_font";
            params[i++] = piece.ext_font;
            params[i++] = "text";
            params[i++] = piece.text;
        }
        command("textConcatenation", params);
    }

    /**
     * Each line of text follows as its own text parameter, in order.
     */
    public void multLine(int ext_fontheight, int ext_fontwidth, int y_value, int type, int align, int linespace, String... text) {
        // Twelve fixed entries hold six parameters, then two entries per line follow; three lines
        // give 18 entries.
        Object[] params = Arrays.copyOf(new Object[]{"ext_fontheight", ext_fontheight, "ext_fontwidth", ext_fontwidth,
                "y_value", y_value, "type", type, "align", align, "linespace", linespace}, 12 + 2 * text.length);
        for (int i = 0; i < text.length; i++) {
            params[12 + 2 * i] = "text";
            params[13 + 2 * i] = text[i];
        }
        command("multLine", params);
    }

    public void backGround(int value) {
        command("backGround", "value", value);
    }

    public void bkText(int ext_font, int x_value, int y_value, int width, int height, String text, int cut) {
        command("bkText", "ext_font", ext_font, "x_value", x_value, "y_value", y_value, "width", width,
                "height", height, "text", text, "cut", cut);
    }
}
