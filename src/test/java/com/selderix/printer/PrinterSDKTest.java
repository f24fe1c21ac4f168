/*
 * Tests that the printer SDK's page-building calls reach a local PrintServer. The server records
 * each printed label as a list of text lines, one per command, in call order. A print helper
 * passes a listener to print and runs the main looper until the listener reports either success or
 * a PrinterResult name. The second test changes the server's status before each job to check that
 * the error is reported and nothing is recorded.
 */
package com.selderix.printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import host.printer.PrintServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterSDKTest {

    /** P4: a Java caller's page, in the calls' own parameter order, reaches the printer with its copies. */
    @Test
    public void javaCallersPageReachesThePrinter() throws Exception {
        PrinterSDK sdk = new PrinterSDK();
        // The third argument appears as use_sensor. The two-argument form is used in the other
        // test.
        sdk.pageSetup(400, 240, 2);
        // The quote and newline in the text show up escaped in the recorded line.
        sdk.drawText(24, 24, "say \"hi\"\nbye", 10, 20, 0, false, false);
        sdk.drawBarCode(2, 60, "6901234567892", 10, 60, 0, 0);
        sdk.drawQrCode(4, 2, "QR", 200, 60, 0);
        sdk.drawBox(2, 0, 0, 399, 239);
        // A 9x1 bitmap, black only at x 0 and x 8. Packed one bit per pixel with the first pixel
        // highest and black as 1, this is two bytes, 0x80 0x80, recorded as data=8080.
        Bitmap dot = Bitmap.createBitmap(9, 1, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.WHITE);
        dot.setPixel(0, 0, Color.BLACK);
        dot.setPixel(8, 0, Color.BLACK);
        sdk.drawGraphic(5, 6, dot);
        sdk.addCommand(new byte[]{0x1B, 0x40});

        // try-with-resources closes the server after each block, so the next test starts with none
        // running.
        try (PrintServer printer = new PrintServer(System.out)) {
            assertEquals("success", print(sdk, 2));
            assertEquals(Arrays.asList(
                    "pageSetup page_width=400 page_height=240 use_sensor=2",
                    "drawText height=24 width=24 text=\"say \\\"hi\\\"\\nbye\" start_x=10 start_y=20 rotation=0 turn90=false turn180=false",
                    "drawBarCode width=2 hei=60 content=\"6901234567892\" start_x=10 start_y=60 rotation=0 read=0",
                    "drawQrCode width=4 level=2 content=\"QR\" start_x=200 start_y=60 rotation=0",
                    "drawBox top_left_x=0 top_left_y=0 bottom_right_x=399 bottom_right_y=239 width=2",
                    "drawGraphic start_x=5 start_y=6 width=9 height=1 data=8080",
                    "addCommand cmd=1b40",
                    "print copies=2"), printer.labels.get(0));
        }
    }

    /** No server, a cover open or a paper error: the listener gets that error and nothing is printed. */
    @Test
    public void printerStatesStopTheJob() throws Exception {
        PrinterSDK sdk = new PrinterSDK();
        sdk.pageSetup(400, 240);
        // No PrintServer exists yet, so the job fails to connect.
        assertEquals("PRINTER_NOT_CONNECT", print(sdk, 1));
        try (PrintServer printer = new PrintServer(System.out)) {
            printer.status = PrintServer.COVER_OPEN;
            assertEquals("PRINTER_COVER_OPEN", print(sdk, 1));
            printer.status = PrintServer.PAPER_ERROR;
            assertEquals("PRINTER_PAPER_ERROR", print(sdk, 1));
            // None of the three failed jobs left a label on the server.
            assertEquals(0, printer.labels.size());
        }
    }

    /**
     * Waits up to 500 rounds of looper idling and 10 ms sleeps for the listener. If no outcome
     * arrives, get(0) throws.
     */
    private static String print(PrinterSDK sdk, int copies) throws InterruptedException {
        List<String> outcome = new ArrayList<>();
        sdk.print(copies, new PrintListener() {
            @Override
            public void printError(PrinterConnector.PrinterResult result) {
                outcome.add(result.name());
            }

            @Override
            public void printSuccess() {
                outcome.add("success");
            }
        });
        for (int i = 0; i < 500 && outcome.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return outcome.get(0);
    }
}
