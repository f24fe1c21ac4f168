/*
 * Feeds JSON strings to JsEventParser.parseEventsForKey, which reads the array under the given key
 * and turns its elements into EventBeans with typed info. The tests cover the info class for each
 * known key, round-tripping the info through Gson, recursive decoding of revts into related
 * events, and the handling of unknown keys, truncated JSON and a malformed evi.
 */
package com.welvilio.sdk.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvilio.sdk.agent.business.entity.ActionEventInfoBean;
import com.welvilio.sdk.agent.business.entity.ConsoleEventInfoBean;
import com.welvilio.sdk.agent.business.entity.CrashEventInfoBean;
import com.welvilio.sdk.agent.business.entity.CustomEventMapInfoBean;
import com.welvilio.sdk.agent.business.entity.CustomLog;
import com.welvilio.sdk.agent.business.entity.CustomMetricEventInfo;
import com.welvilio.sdk.agent.business.entity.CustomSpeedTestEventBean;
import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.H5EventInfoBean;
import com.welvilio.sdk.agent.business.entity.JSErrorEventInfoBean;
import com.welvilio.sdk.agent.business.entity.NetworkEventInfoBean;
import com.welvilio.sdk.agent.business.entity.RouteChangeEventBean;
import com.welvilio.sdk.agent.business.entity.SpanEventInfoBean;
import com.welvilio.sdk.agent.business.entity.UserInfoChangeBean;
import com.welvilio.sdk.agent.business.entity.ViewEventInfoBean;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsEventParserTest {

    /** M6: each key decodes its events' info as that key's type. */
    @Test
    public void eachKeyGivesItsEventType() {
        // There is one row for each supported key with its expected info class. The loop builds a
        // one-event document with an empty v, so only the choice of type is exercised.
        Object[][] kinds = {
                {"action", ActionEventInfoBean.class}, {"view", ViewEventInfoBean.class},
                {"network", NetworkEventInfoBean.class}, {"jserror", JSErrorEventInfoBean.class},
                {"h5", H5EventInfoBean.class}, {"userchange", UserInfoChangeBean.class},
                {"routechange", RouteChangeEventBean.class}, {"customlog", CustomLog.class},
                {"custommetric", CustomMetricEventInfo.class}, {"crash", CrashEventInfoBean.class},
                {"speedtest", CustomSpeedTestEventBean.class}, {"customevent", CustomEventMapInfoBean.class},
                {"console", ConsoleEventInfoBean.class}, {"span", SpanEventInfoBean.class}};
        for (Object[] kind : kinds) {
            String key = (String) kind[0];
            // Key and t carry the same value here, so this loop does not show which of the two
            // selects the type.
            List<EventBean> events = JsEventParser.parseEventsForKey("{\"" + key + "\":[{\"t\":\"" + key + "\",\"v\":{}}]}", key);
            assertEquals(key, 1, events.size());
            assertEquals(key, events.get(0).mEventType);
            assertTrue(key, ((Class<?>) kind[1]).isInstance(events.get(0).mEventInfo));
        }
    }

    /** M6: the events keep what the JS sent, and give it back as it came. */
    @Test
    public void eventsKeepTheirData() {
        String action = "{\"action\":[{\"t\":\"action\",\"v\":{\"n\":\"tap\",\"tg\":\"#save\"},\"evi\":{\"p\":\"/home\"},"
                + "\"revts\":[{\"t\":\"network\",\"v\":{\"url\":\"https://a/b\",\"sc\":200}}]}]}";
        EventBean event = JsEventParser.parseEventsForKey(action, "action").get(0);
        // Re-serializing with Gson gives back the short JS field names n and tg, so the bean keeps
        // those names.
        assertEquals("{\"n\":\"tap\",\"tg\":\"#save\"}", new Gson().toJson(event.mEventInfo));
        // evi is kept on eviForJs as a Gson JSON tree and read with its element accessors.
        assertEquals("/home", event.eviForJs.get("p").getAsString());
        // revts become mRelatedEvents, each decoded as the type named by its own t.
        NetworkEventInfoBean network = (NetworkEventInfoBean) event.mRelatedEvents.get(0).mEventInfo;
        assertEquals("{\"url\":\"https://a/b\",\"sc\":200}", new Gson().toJson(network));

        String console = "{\"console\":[{\"t\":\"console\",\"v\":{\"lv\":\"warn\",\"msg\":[\"low\",3]}}]}";
        ConsoleEventInfoBean info = (ConsoleEventInfoBean) JsEventParser.parseEventsForKey(console, "console").get(0).mEventInfo;
        // Console info is itself a JSON object, so lv and msg are read as elements, and the mixed
        // array keeps its JSON form.
        assertEquals("warn", info.get("lv").getAsString());
        assertEquals("[\"low\",3]", info.get("msg").toString());
    }

    @Test
    public void relatedEventsAreDecodedByTheirOwnTypeAtEveryLevel() {
        // The outer array holds two routechange elements, but only the first has a v. Related
        // events nest two levels deep, through the span.
        String json = "{\"routechange\":[{\"t\":\"routechange\",\"ent\":5,\"v\":{\"al\":\"home\",\"d\":120},\"evi\":{},"
                + "\"revts\":[{\"t\":\"network\",\"v\":{}},{\"t\":\"span\",\"v\":{\"name\":\"s\"},"
                + "\"revts\":[{\"t\":\"routechange\",\"v\":{\"al\":\"inner\"}}]},{\"t\":\"view\"}]},{\"t\":\"routechange\"}]}";
        List<EventBean> events = JsEventParser.parseEventsForKey(json, "routechange");

        // The second top-level element has no v, and only one event comes back, so such an element
        // is dropped.
        assertEquals(1, events.size());
        EventBean route = events.get(0);
        // ent becomes mEventTime, 5 here.
        assertEquals(5, route.mEventTime);
        assertEquals("home", ((RouteChangeEventBean) route.mEventInfo).alias);
        assertEquals(120, ((RouteChangeEventBean) route.mEventInfo).duration);
        assertNotNull(route.eviForJs);
        List<EventBean> related = route.mRelatedEvents;
        assertEquals(3, related.size());
        assertTrue(related.get(0).mEventInfo instanceof NetworkEventInfoBean);
        assertEquals("s", ((SpanEventInfoBean) related.get(1).mEventInfo).name);
        assertEquals("inner", ((RouteChangeEventBean) related.get(1).mRelatedEvents.get(0).mEventInfo).alias);
        // A related event without v is kept with null info, unlike the top-level case, so all
        // three related entries remain.
        assertNull(related.get(2).mEventInfo);
    }

    @Test
    public void unknownKeysAndBrokenJsonGiveNoEventsAndABadViewIsOnlySkipped() {
        // A key outside the known set gives an empty list.
        assertTrue(JsEventParser.parseEventsForKey("{\"other\":[{\"v\":{}}]}", "other").isEmpty());
        // Truncated JSON gives an empty list instead of an exception.
        assertTrue(JsEventParser.parseEventsForKey("{\"action\":[{\"v\"", "action").isEmpty());
        // An evi that is a number instead of an object is skipped, while the event itself is kept
        // with eviForJs left null.
        List<EventBean> events = JsEventParser.parseEventsForKey("{\"crash\":[{\"v\":{},\"evi\":3}]}", "crash");
        assertEquals(1, events.size());
        assertNull(events.get(0).eviForJs);
    }
}
