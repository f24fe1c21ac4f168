/*
 * Opens preferences through XMLParseInstrumentation.getSharedPreferences and checks that their
 * reads and commits come out of EventTracker.takeFinished as EventNode records. Edits go through a
 * TracingEditor, and reads are named file/method(key). A read inside a span becomes that span's
 * child, and nothing is recorded while AgentConfig is disabled.
 */
package com.welvilio.sdk.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvilio.sdk.agent.Span;
import com.welvilio.sdk.agent.Welvilio;
import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.welvilio.sdk.engine.AgentConfig;
import com.welvilio.sdk.eventtree.EventNode;
import com.welvilio.sdk.trace.EventTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsTracerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void openPreferences() {
        Welvilio.withAppID("test").start();
        prefs = XMLParseInstrumentation.getSharedPreferences(context, "settings", Context.MODE_PRIVATE);
        // The drain keeps the exact counts below free of records left from opening the file or
        // from earlier tests.
        EventTracker.getInstance().takeFinished();
    }

    /** M5: the app's preferences hook traces reads through MethodInfo and edits through TracingEditor. */
    @Test
    public void readsAndCommitsAreTraced() {
        SharedPreferences.Editor editor = prefs.edit();
        assertTrue(editor instanceof TracingEditor);
        assertTrue(editor.putString("language", "en").commit());
        assertEquals("en", prefs.getString("language", null));
        // A value written through the wrapper is visible through the platform's own preferences
        // for the same file. That platform read is itself not recorded.
        assertEquals("en", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null));

        List<EventNode> traced = EventTracker.getInstance().takeFinished();
        // Only two records appear, so putString is not recorded apart from its commit.
        assertEquals(2, traced.size());
        assertEquals("settings/commit", traced.get(0).getMethodName());
        assertEquals("settings/getString(language)", traced.get(1).getMethodName());
        // Type codes are asserted as given: 9 for this read, and 17 for the span in the next test.
        assertEquals(9, traced.get(1).getType());
    }

    @Test
    public void aReadInsideASpanIsItsChildAndNothingIsTracedWhileDisabled() {
        Span span = Welvilio.startSpan("load", "page");
        prefs.getInt("a_key_longer_than_twenty", 0);
        span.finish();
        List<EventNode> trees = EventTracker.getInstance().takeFinished();
        // The read inside the span does not form its own tree: one tree comes back, typed 17, with
        // the read as its first child.
        assertEquals(1, trees.size());
        assertEquals(17, trees.get(0).getType());
        // The key in the node name is cut to 20 characters, so a_key_longer_than_twenty becomes
        // a_key_longer_than_tw.
        assertEquals("settings/getInt(a_key_longer_than_tw)", trees.get(0).getChildren().get(0).getMethodName());

        AgentConfig.getInstance().enabled = false;
        prefs.getAll();
        // enabled is switched back on right away because AgentConfig is shared by later tests. The
        // empty result shows getAll was not recorded while it was off.
        AgentConfig.getInstance().enabled = true;
        assertTrue(EventTracker.getInstance().takeFinished().isEmpty());
    }

    /** A read that fails in the preferences (a string read as an int) throws its own exception. */
    @Test(expected = ClassCastException.class)
    public void aFailedReadThrowsItsOwnException() {
        // The string is committed through the wrapper first, so the getInt below meets a real
        // string value.
        assertTrue(prefs.edit().putString("count", "three").commit());
        prefs.getInt("count", 0);
    }
}
