/*
 * Drives the Weex bridge object the way its JS side would. Setters store settings, startWithAppID
 * starts the agent with them, and later report and custom-event calls queue events that
 * AgentEngine.takeEvents returns in call order. Maps with short keys and mixed number types are
 * converted into typed beans. Inputs that lack required values are dropped instead of queued.
 */
package com.welvilio.sdk.agent.engine.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.welvilio.sdk.agent.business.entity.CustomEventMapInfoBean;
import com.welvilio.sdk.agent.business.entity.CustomMetricEventInfo;
import com.welvilio.sdk.agent.business.entity.EventBean;
import com.welvilio.sdk.agent.business.entity.NetworkCustomEventBean;
import com.welvilio.sdk.agent.business.entity.RouteChangeEventBean;
import com.welvilio.sdk.engine.AgentConfig;
import com.welvilio.sdk.engine.AgentEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelvilioWeexBridgeTest {
    /**
     * JUnit builds a fresh test object for each test, so this bridge is new each time. AgentConfig
     * and AgentEngine are reached through getInstance and persist across tests.
     */
    private final WelvilioWeexBridge bridge = new WelvilioWeexBridge();

    @Before
    public void startAgent() {
        bridge.setAppVersion("3.1.0");
        bridge.setChannelID("farm");
        bridge.setDeviceID("device-7");
        bridge.setDropFrameTime(48);
        bridge.setCustomBusinessHeaders(new String[]{"x-farm"});
        bridge.useCustomLaunch(true);
        // Every setter runs before startWithAppID, and the first test finds these values in
        // AgentConfig afterwards.
        bridge.startWithAppID("weex-app");
        AgentEngine.getInstance().takeEvents();
    }

    /** M8: the JS methods start the agent with the stored settings and report their events. */
    @Test
    public void startsTheAgentAndReportsEvents() {
        AgentConfig config = AgentConfig.getInstance();
        assertTrue(config.isEnabled());
        assertEquals("weex-app", config.appId);
        assertEquals("3.1.0", config.appVersion);
        assertEquals(48, config.dropFrameTime);
        assertArrayEquals(new String[]{"x-farm"}, config.customBusinessHeaders);
        // The device ID is read back from the bridge, not from AgentConfig.
        assertEquals("device-7", bridge.deviceID());

        JSONObject route = new JSONObject();
        route.put("al", "home");
        route.put("d", 35);
        route.put("ic", true);
        route.put("sta", 1);
        route.put("tu", "/pig/12");
        HashMap<String, Object> routeInfo = new HashMap<>();
        // ent becomes mEventTime unchanged, so 1700000000123 is asserted as the event time. v
        // carries the route fields under short keys: al becomes alias, d becomes duration and tu
        // becomes toUrl, as asserted below.
        routeInfo.put("ent", 1700000000123L);
        routeInfo.put("v", route);
        bridge.reportRouteInfo(routeInfo);
        // The double comes back as a long value: 1.5E10 is asserted as 15000000000. A NaN value
        // queues nothing, as the last test shows.
        bridge.setCustomMetric("weight", 1.5E10, "g");
        bridge.setCustomEventStart("scan", "barn", "ok", "tag read", null);
        // The end pairs with the start of the same name: it has mType 2 and a correlationId equal
        // to the start's mId. Its info values are kept as strings, so the Integer 2 is read back
        // as "2". The null info passed to the start is accepted.
        bridge.setCustomEventEnd("scan", "barn", "ok", "tag read", Collections.singletonMap("count", 2));

        List<EventBean> events = AgentEngine.getInstance().takeEvents();
        assertEquals(4, events.size());
        assertEquals(1700000000123L, events.get(0).mEventTime);
        RouteChangeEventBean change = (RouteChangeEventBean) events.get(0).mEventInfo;
        assertEquals("home", change.alias);
        assertEquals(35, change.duration);
        assertEquals("/pig/12", change.toUrl);
        assertEquals(15000000000L, ((CustomMetricEventInfo) events.get(1).mEventInfo).value);
        CustomEventMapInfoBean start = (CustomEventMapInfoBean) events.get(2).mEventInfo;
        CustomEventMapInfoBean end = (CustomEventMapInfoBean) events.get(3).mEventInfo;
        assertEquals(2, end.mType);
        assertEquals(start.mId, end.correlationId);
        assertEquals("2", end.info.get("count"));
    }

    @Test
    public void aCustomNetworkMapFillsEachSlotOfItsBean() {
        // The map mixes strings and numbers. targetPort "443.9" is read as 443 and protocolType 2
        // as HTTPS. requestHeader and cnames are JSON text that is parsed into a map and a list.
        HashMap<String, Object> map = new HashMap<>();
        map.put("requestUrl", "https://farm.example/api");
        map.put("protocolType", 2);
        map.put("method", "POST");
        map.put("targetPort", "443.9");
        map.put("dnsTime", 11);
        map.put("requestDataSize", 100);
        map.put("responseDataSize", 2000);
        // The header entry with a null value is dropped, so the parsed map equals a single a
        // entry.
        map.put("requestHeader", "{\"a\":\"1\",\"n\":null}");
        map.put("cnames", "[\"cdn1\",\"cdn2\"]");
        bridge.setCustomNetwork(map);
        // The same map is changed and sent again. Lowercase post and protocolType 4 still produce
        // an event, with method null and protocol OTHER.
        map.put("method", "post");
        map.put("protocolType", 4);
        bridge.setCustomNetwork(map);
        // Unparsable cnames text makes this third call queue nothing, which is why two events are
        // expected, not three.
        map.put("cnames", "[broken");
        bridge.setCustomNetwork(map);

        List<EventBean> events = AgentEngine.getInstance().takeEvents();
        assertEquals(2, events.size());
        NetworkCustomEventBean network = (NetworkCustomEventBean) events.get(0).mEventInfo;
        assertEquals(NetworkCustomEventBean.ProtocolType.HTTPS, network.protocol);
        assertEquals(NetworkCustomEventBean.HttpMethod.POST, network.method);
        assertEquals(443, network.targetPort);
        assertEquals(11, network.dnsTimeUs);
        assertEquals(100, network.requestDataSize);
        assertEquals(2000, network.responseDataSize);
        assertEquals(Collections.singletonMap("a", "1"), network.requestHeader);
        // No responseHeader key was ever put into the map, so the field stays null.
        assertNull(network.responseHeader);
        assertEquals(Arrays.asList("cdn1", "cdn2"), network.cnames);
        NetworkCustomEventBean other = (NetworkCustomEventBean) events.get(1).mEventInfo;
        assertEquals(NetworkCustomEventBean.ProtocolType.OTHER, other.protocol);
        assertNull(other.method);
    }

    @Test
    public void aRouteWithoutItsValuesIsDropped() {
        HashMap<String, Object> routeInfo = new HashMap<>();
        // Neither a map with only ent nor one whose v is an empty object queues a route event.
        routeInfo.put("ent", 1);
        bridge.reportRouteInfo(routeInfo);
        routeInfo.put("v", new JSONObject());
        bridge.reportRouteInfo(routeInfo);
        // A NaN metric value is refused, so this test's queue stays empty.
        bridge.setCustomMetric("bad", Double.NaN, "g");
        assertTrue(AgentEngine.getInstance().takeEvents().isEmpty());
    }
}
