/*
 * Exercises two utility classes under Robolectric: JSON helpers that give null, an empty string or
 * an empty list on bad input instead of throwing, and a repeating timer that keeps only its first
 * task until it is stopped. Each test builds its own objects, so no state carries between them.
 */
package com.valderex.selrelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Plain bean for the JSON round trip; Gson reads and writes its public fields by name, so
     * renaming them changes the expected JSON text.
     */
    public static class Pig {
        public String earTag;
        public int weight;
    }

    /** N6: GsonUtil round trip, and what each helper gives on bad input. */
    @Test
    public void gsonUtilConvertsAndSwallowsBadInput() {
        Pig pig = GsonUtil.toBean("{\"earTag\":\"001-1\",\"weight\":90}", Pig.class);
        assertEquals("{\"earTag\":\"001-1\",\"weight\":90}", GsonUtil.toJson(pig));
        assertEquals("", GsonUtil.toJson(null));
        assertNull(GsonUtil.toBean("", Pig.class));
        assertNull(GsonUtil.toBean("{bad", Pig.class));

        // The bare 3 is not an object, so only the two object elements survive: the size is 2 and
        // index 1 holds weight 2.
        List<Pig> pigs = GsonUtil.toListClass("[{\"weight\":1},{\"weight\":2},3]", Pig.class);
        assertEquals(2, pigs.size());
        assertEquals(2, pigs.get(1).weight);
        assertEquals(List.of("a", "b"), GsonUtil.toListString("[\"a\",\"b\"]"));
        // Gson reads untyped JSON numbers as doubles, hence 3.0 rather than 3.
        assertEquals(Map.of("n", 3.0), GsonUtil.toMap("{\"n\":3}"));
        assertNull(GsonUtil.toMap("[1"));
        assertTrue(GsonUtil.toListMap("{").isEmpty());
    }

    /** N6: TimerUtils runs one task at a time, and after a stop can start again. */
    @Test
    public void timerUtilsRunsOneTaskAndRestarts() throws Exception {
        TimerUtils timer = new TimerUtils();
        CountDownLatch first = new CountDownLatch(2);
        AtomicInteger ignored = new AtomicInteger();
        timer.startTimer(0, 10, first::countDown);
        // This second start comes while the first task is still scheduled; the last assertion
        // expects its task never to have run.
        timer.startTimer(0, 10, ignored::incrementAndGet);
        assertTrue(first.await(2, TimeUnit.SECONDS));
        timer.stopTimer();

        CountDownLatch again = new CountDownLatch(1);
        timer.startTimer(0, 10, again::countDown);
        assertTrue(again.await(2, TimeUnit.SECONDS));
        timer.stopTimer();
        assertEquals(0, ignored.get());
    }
}
