package com.welvilio.sdk.trace;

import com.welvilio.sdk.engine.AgentConfig;
import com.welvilio.sdk.eventtree.EventNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks events that have a start and an end (spans, traced methods) as trees: an event started
 * on a thread while another is open there becomes its child. Finished root trees are kept until a
 * caller takes them. Nothing is tracked while the agent is disabled.
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    private final Map<String, EventNode> open = new HashMap<>();
    private final ThreadLocal<EventNode> current = new ThreadLocal<>();
    private final List<EventNode> finished = new ArrayList<>();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void onStart(String uuid, int type, String name) {
        if (!AgentConfig.getInstance().isEnabled()) {
            return;
        }
        EventNode node = new EventNode(uuid, name, type);
        EventNode parent = openAncestor(current.get());
        // Past the tree's node cap the event is not tracked.
        if (parent != null && !parent.addChild(node)) {
            return;
        }
        open.put(uuid, node);
        current.set(node);
    }

    public synchronized void onEnd(String uuid, int type, String name) {
        EventNode node = open.remove(uuid);
        if (node == null) {
            return;
        }
        node.setFinished(true);
        if (current.get() == node) {
            current.set(openAncestor(node.getParent()));
        }
        if (node.getParent() == null) {
            finished.add(node);
        } else {
            node.decrementActiveCount();
        }
    }

    /**
     * Returns the finished root trees, oldest first, and forgets them.
     */
    public synchronized List<EventNode> takeFinished() {
        List<EventNode> taken = new ArrayList<>(finished);
        finished.clear();
        return taken;
    }

    private static EventNode openAncestor(EventNode node) {
        while (node != null && node.isFinished()) {
            node = node.getParent();
        }
        return node;
    }
}
