/*
 * Checks the label-printing plugin through its method channel, with a local PrintServer that
 * records each printed label as a list of command lines and can report paper out. call dispatches
 * one method, then runs the main looper in 10 ms steps until a reply arrives, because the print
 * reply may come back later. Label geometry is in printer dots, 8 per millimetre. Text rows sit at
 * x 15, starting at y 40 and 40 dots apart.
 */
package com.valderex.valderex_flutter_tagprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.selderix.printer.PrinterSDK;
import com.valderex.selrelia.MainActivity;

import host.printer.PrintServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class ValderexFlutterTagprintPluginTest {
    private PrintServer printer;
    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        printer = new PrintServer(System.out);
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /** P1: the label's items reach the printer and the reply is "1"; with the paper out it is "0". */
    @Test
    public void printTagPrintsTheLabelOrAnswersZero() {
        Map<String, Object> label = new HashMap<>();
        // 53 × 8 = 424 and 88 × 8 = 704, the pageSetup width and height in dots.
        label.put("width", 53);
        label.put("height", 88);
        label.put("titleText", "Boar feed 25kg");
        label.put("specText", "Lot 7");
        label.put("qrCodeContent", "LOT-7-2026");

        assertArrayEquals(new Object[]{"success", "1"}, call("printTag", label));
        // The title is at y 40 with height 18; spec and QR content follow at 80 and 120 with
        // height 16; the QR code itself sits at y 199.
        assertEquals(Arrays.asList(
                "pageSetup page_width=424 page_height=704",
                "alignLeft",
                "drawText height=18 width=3 text=\"Boar feed 25kg\" start_x=15 start_y=40 rotation=0 turn90=false turn180=false",
                "drawText height=16 width=3 text=\"Lot 7\" start_x=15 start_y=80 rotation=0 turn90=false turn180=false",
                "drawText height=16 width=3 text=\"LOT-7-2026\" start_x=15 start_y=120 rotation=0 turn90=false turn180=false",
                "drawQrCode width=8 level=7 content=\"LOT-7-2026\" start_x=15 start_y=199 rotation=0",
                "print copies=1"), printer.labels.get(0));

        // With the status set to no paper the reply is "0" and nothing is recorded, so labels
        // keeps one entry.
        printer.status = PrintServer.NO_PAPER;
        assertArrayEquals(new Object[]{"success", "0"}, call("printTag", label));
        assertEquals(1, printer.labels.size());
    }

    /** A title past 20 characters wraps onto a second line 40 dots lower; the rest moves down; past 40 the second line ends in "...". */
    @Test
    public void longTitleWrapsToTwoLines() {
        Map<String, Object> label = new HashMap<>();
        // 24 characters: the first 20, including the trailing space, stay on line one at y 40 and
        // the last 4 go to y 80; with no qrCodeContent the QR content is empty.
        label.put("titleText", "Sow feed, lactation 25kg");

        assertArrayEquals(new Object[]{"success", "1"}, call("printTag", label));
        List<String> lines = printer.labels.get(0);
        // Index 2 is the first title line, after pageSetup and alignLeft.
        assertEquals("drawText height=18 width=3 text=\"Sow feed, lactation \" start_x=15 start_y=40 rotation=0 turn90=false turn180=false", lines.get(2));
        assertEquals("drawText height=18 width=3 text=\"25kg\" start_x=15 start_y=80 rotation=0 turn90=false turn180=false", lines.get(3));
        assertEquals("drawQrCode width=8 level=7 content=\"\" start_x=15 start_y=199 rotation=0", lines.get(5));

        // A 41-character title: line two takes characters 21 to 37 and adds "...", keeping it at
        // 20 characters, so the rest is dropped.
        label.put("titleText", "Sow feed for lactation, 25kg bag, batch 7");
        assertArrayEquals(new Object[]{"success", "1"}, call("printTag", label));
        lines = printer.labels.get(1);
        assertEquals("drawText height=18 width=3 text=\"on, 25kg bag, bat...\" start_x=15 start_y=80 rotation=0 turn90=false turn180=false", lines.get(3));
        // Only one 16-dot text row follows the two title rows, at y 120, before the QR code at its
        // fixed y 199.
        assertEquals("drawText height=16 width=3 text=\"\" start_x=15 start_y=120 rotation=0 turn90=false turn180=false", lines.get(4));
        assertEquals("drawQrCode width=8 level=7 content=\"\" start_x=15 start_y=199 rotation=0", lines.get(5));
    }

    /** P2: initPrintSetup answers and starts a page of width x height mm, 8 dots a mm. */
    @Test
    public void initPrintSetupStartsThePage() {
        Map<String, Object> size = new HashMap<>();
        size.put("width", 40);
        size.put("height", 30);

        // 40 × 8 = 320 and 30 × 8 = 240; the reply's value is null.
        assertArrayEquals(new Object[]{"success", null}, call("initPrintSetup", size));
        // The buffered commands read back as UTF-8 text, one per line, with a print of one copy
        // closing the page.
        assertEquals("pageSetup page_width=320 page_height=240\nprint copies=1\n",
                new String(PrinterSDK.getInstance().getPrintBytes(), StandardCharsets.UTF_8));
    }

    /** P3: a DT50 device is told by its device name, in any case; the version and unknown methods. */
    @Test
    public void deviceCheckAndVersion() {
        assertArrayEquals(new Object[]{"success", false}, call("isSelderixTagDevice", null));
        // The default Robolectric device answers false; this lower-case name answers true.
        ShadowBuild.setDevice("dt50s");
        assertArrayEquals(new Object[]{"success", true}, call("isSelderixTagDevice", null));
        assertArrayEquals(new Object[]{"success", "Android " + Build.VERSION.RELEASE}, call("getPlatformVersion", null));
        // printLabel is not handled, so the single reply is null rather than an array.
        assertNull(call("printLabel", null));
    }

    private Object[] call(String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        dart.dispatch("valderex_flutter_tagprint", new MethodCall(method, arguments), replies::add);
        // Waits up to 500 rounds of 10 ms of looper time plus a 10 ms sleep; exactly one reply
        // must have arrived.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(1, replies.size());
        return (Object[]) replies.get(0);
    }
}
