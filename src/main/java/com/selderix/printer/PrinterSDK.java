package com.selderix.printer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.selderix.printer.util.ZpPrinter;
import com.selderix.printer.util._PrinterPageImpl;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * Setup and drawing calls forward to ZpPrinter; print() takes its byte stream, frames it with
 * GZIPFrame and sends it through PrinterConnector.
 */
public class PrinterSDK {
    private static final String TAG = "PrinterSDK";
    private static volatile PrinterSDK instance;
    private ZpPrinter zpSDK;
    private PrinterConnector printerConnector;

    /**
     * The constructor is public, so instances besides the shared one can exist, each with its own
     * ZpPrinter and connection.
     */
    public PrinterSDK() {
        zpSDK = new ZpPrinter();
        printerConnector = new PrinterConnector();
    }

    public static PrinterSDK getInstance() {
        if (instance == null) {
            instance = new PrinterSDK();
        }
        return instance;
    }

    /**
     * synchronized so that jobs started by separate print() calls use the single connector one at
     * a time. When a listener is given, one of printError or printSuccess is posted to the main
     * looper per job.
     */
    private synchronized void startPrint(final byte[] bytes, PrintListener printListener) {
        Handler handler = new Handler(Looper.getMainLooper());
        // 建立连接
        printerConnector.open();

        // 检查是否连接成功
        if (!printerConnector.isConnected()) {
            if (printListener != null) {
                handler.post(() -> printListener.printError(PrinterConnector.PrinterResult.PRINTER_NOT_CONNECT));
            }
            return;
        }

        // Clears stale bytes before the status query, because status() trusts the first 4 bytes it
        // reads.
        printerConnector.flush();

        // 检查打印机状态
        PrinterConnector.PrinterResult status = printerConnector.status();
        // Any state other than PRINTER_OK stops the job before any print data is sent.
        if (status != PrinterConnector.PrinterResult.PRINTER_OK) {
            if (printListener != null) {
                handler.post(() -> {
                    printListener.printError(status);
                });
            }
            return;
        }

        // 写入命令
        boolean written = printerConnector.write(bytes, bytes.length);
        // Discards anything the server sent back during the write, before the connection is
        // closed.
        printerConnector.flush();

        // 关闭连接
        printerConnector.close();
        if (printListener != null) {
            // Success is posted only after the connection has been closed, and only when the job
            // was written; a failed write is reported as the lost connection.
            if (written) {
                handler.post(printListener::printSuccess);
            } else {
                handler.post(() -> printListener.printError(PrinterConnector.PrinterResult.PRINTER_NOT_CONNECT));
            }
        }
    }

    /*
     * print
     */
    public void print(PrintListener printListener) {
        print(1, printListener);
    }

    /*
     * print multiple copies
     */
    public void print(int copies, PrintListener printListener) {
        // Builds and frames the byte stream on the calling thread; only the socket work runs on a
        // new single-thread executor.
        byte[] bytes = GZIPFrame.codec(zpSDK.printByte(copies));
        Executors.newSingleThreadExecutor().execute(() -> startPrint(bytes, printListener));
    }

    /*************************************set print function!**************************************************/

    /*
     *setMode Set the printing time, the shorter the time, the lighter the printing effect
     *
     *this command affects the printing gray scale, and also affects the picture output effect.
     *value = temperature*200 +4500;
     */
    public void setPrintTime(int value) {
        // Per the formula above, temperature 3 gives 3*200 + 4500 = 5100.
        zpSDK.setPrintTime(value);
    }

    /*
     *Get print byte stream
     */
    public byte[] getPrintBytes() {
        // Returns ZpPrinter's stream without GZIPFrame framing, unlike the bytes print() sends.
        return zpSDK.getPrintBytes();
    }


    /****************************************ESC COMMAND*********************************************/

    /*
     * Page_width range [25,74] mm
     * Page_height range [0,3302] mm; 0 for don't limit page height
     */
    public void pageSetup(int page_width, int page_height) {
        zpSDK.pageSetup(page_width, page_height);
    }

    /*
     * Page_width range [25,74] mm
     * Page_height range [0,3302] mm; 0 for don't limit page height
     * Use_sensor
     *         |- 0x00 : NO black mark / gap sensor(non support)
     *         |- 0x01 : black mark sensor
     *         |- 0x02 : gap sensor positioning whole page
     *         |- 0x03 : gap sensor positioning single page
     */
    public void pageSetup(int page_width, int page_height, int use_sensor) {
        zpSDK.pageSetup(page_width, page_height, use_sensor);
    }

    /*
     * add command
     */
    public void addCommand(byte[] cmd) {
        // Raw command bytes are forwarded as given, with no checking here.
        zpSDK.addCommand(cmd);
    }

    /*
     * draw rectangleframe
     * width:published 1~5
     */
    public void drawBox(int width, int top_left_x, int top_left_y, int bottom_right_x, int bottom_right_y) {
        // Argument order changes here: width comes first in this method but last in the ZpPrinter
        // call.
        zpSDK.drawBox(top_left_x, top_left_y, bottom_right_x, bottom_right_y, width);
    }

    /*
     * draw line
     */
    public void drawLine(int width, int start_x, int start_y, int end_x, int end_y) {
        zpSDK.drawLine(width, start_x, start_y, end_x, end_y);
    }

    /*
     * enable_underlines
     */
    public void underLine(boolean enable) {
        zpSDK.underLine(enable);
    }

    /*
     * draw ASCii characters(width, height: 0-7:1 8-15:2)
     * value height
     * spacing valuewidth
     * offset:blank
     * turn90  1: anticlockwise rotate 90
     * turn180 1: anticlockwise rotate 180
     * topdown 1: anticlockwise rotate 270
     */
    public void drawText(int height, int width, String text, int start_x, int start_y, int rotation, boolean turn90, boolean turn180) {
        zpSDK.drawText(height, width, text, start_x, start_y, rotation, turn90, turn180);
    }

    /*
     * draw ASCii characters(width, height: 0-7:1 8-15:2)
     * value height
     * spacing valuewidth
     * offset:blank
     * turn90  1: anticlockwise rotate 90
     * turn180 1: anticlockwise rotate 180
     * topdown 1: anticlockwise rotate 270
     */
    public void drawText(int ext_fw, int ext_fh, String text, int ext_font, int start_x, int start_y, int rotation, boolean turn90, boolean turn180) {
        // Told apart from the first overload only by the extra ext_font int after text.
        zpSDK.drawText(ext_fw, ext_fh, text, ext_font, start_x, start_y, rotation, turn90, turn180);
    }

    /*
     * draw ASCII characters
     * ext_fonts
     * value height   12, 16, 24
     * spacing valuewidth  12, 16, 24
     * offset:blank
     * turn90  1: anticlockwise rotate 90
     * turn180 1: anticlockwise rotate 180
     * topdown 1: anticlockwise rotate 270
     */
    public void drawText(int ext_fw, int ext_fh, String path, String text, int start_x, int start_y, int rotation, boolean turn90, boolean turn180) {
        // A String path in third place selects this overload; path is passed through unchanged.
        zpSDK.drawText(ext_fw, ext_fh, path, text, start_x, start_y, rotation, turn90, turn180);
    }

    /*
     * draw bar code
     * width 2, 3, 4, 5, 6, 7
     * hei:height, [1-255]
     * read:Characterset 0:HRI print 1:HRI not print
     */
    public void drawBarCode(int width, int hei, String content, int start_x, int start_y, int rotation, int read) {
        zpSDK.drawBarCode(width, hei, content, start_x, start_y, rotation, read);
    }

    /*
     * draw qr codes
     * width 2, 3, 4, 5, 6, 7
     */
    public void drawQrCode(int width, int level, String content, int start_x, int start_y, int rotation) {
        zpSDK.drawQrCode(width, level, content, start_x, start_y, rotation);
    }

    /********************************EXT DRAW PIC SERVICE!******************************
     * the position of small black mode
     * start_x
     * start_y
     * bmBlack
     */
    public void drawGraphic(int start_x, int start_y, Bitmap bmBlack) {
        zpSDK.drawGraphic(start_x, start_y, bmBlack);
    }

    /****************************************POS ORDER SERVICE!*********************
     * x, y value
     * ord
     * noprint = 0: printdisable;
     * BACK,ROP,ORDER==1, BACK,ROP,ORDER==0
     */
    public void drawINVERSE(int x, int y, int ord, int noprint, int width) {
        zpSDK.drawINVERSE(x, y, ord, noprint, width);
    }

    /*
     * prefeed input feed range
     */
    public void prefeed(int sel) {
        zpSDK.prefeed(sel);
    }

    /*
     * postfeed output feed range
     */
    public void postfeed(int sel) {
        zpSDK.postfeed(sel);
    }

    /***********************************EXT SERVICE!******************************
     *left-aligned
     */
    public void alignLeft() {
        zpSDK.alignLeft();
    }

    /*
     * right-aligned
     */
    public void alignRight() {
        zpSDK.alignRight();
    }

    /*
     * center-aligned
     */
    public void alignCenter() {
        zpSDK.alignCenter();
    }

    /*
     * The start of the end of the printed label packages
     */
    public void end() {
        zpSDK.end();
    }

    /*
     * product information
     */
    public void about() {
        zpSDK.about();
    }

    /*
     * set the off-line printer to complete the number of printed pages
     */
    public void count(int sel) {
        zpSDK.count(sel);
    }

    /*
     * Set the vertical and horizontal magnification of printers under small ticket mode
     */
    public void setMag(int x, int y) {
        zpSDK.setMag(x, y);
    }

    /*
     * Set the SP parameter
     */
    public void setSP(int sel) {
        zpSDK.setSP(sel);
    }

    /*
     * Enter the second-level menu
     */
    public void setPace() {
        zpSDK.setPace();
    }

    /*
     * Set the printer printing density
     */
    public void contRast(int sel) {
        zpSDK.contRast(sel);
    }

    /*
     * Set the printing speed
     */
    public void speed(int sel) {
        zpSDK.speed(sel);
    }

    /*
     * bold parameter is suitable for fonts: 12, 16, 24
     */
    public void setBold(int bold) {
        zpSDK.setBold(bold);
    }

    /*
     * in hexadecimal input
     */
    public void printWait(int nodots) {
        zpSDK.printWait(nodots);
    }

    public void barcodeText(int mode, int x, int y, int front, int width, int suffix, int start_x, int start_y, int height, String text) {
        zpSDK.barcodeText(mode, x, y, front, width, suffix, start_x, start_y, height, text);
    }

    public void textConcatenation(int ext_typ, int x, List<_PrinterPageImpl.CONCAT> list_data, int align) {
        zpSDK.textConcatenation(ext_typ, x, list_data, align);
    }

    public void multLine(int ext_fontheight, int ext_fontwidth, int y_value, int type, int align, int linespace, String... text) {
        zpSDK.multLine(ext_fontheight, ext_fontwidth, y_value, type, align, linespace, text);
    }

    public void backGround(int value) {
        zpSDK.backGround(value);
    }

    public void bkText(int ext_font, int x_value, int y_value, int width, int height, String text, int cut) {
        zpSDK.bkText(ext_font, x_value, y_value, width, height, text, cut);
    }

    public String version() {
        return zpSDK.version();
    }
}
