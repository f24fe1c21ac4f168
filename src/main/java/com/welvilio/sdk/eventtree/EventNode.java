/*
 * Builds a tree of event nodes in which each node linked through addChild records both its parent
 * and the tree's root, which is a node whose own root field is null. Only the root's counters are
 * updated: childrenCount counts every node ever attached under it and caps the whole tree at
 * maxChildren. activeCount rises with it but can be lowered through decrementActiveCount. Count
 * queries on any node are answered from the root's counters.
 */
package com.welvilio.sdk.eventtree;

import com.welvilio.sdk.agent.business.entity.ActionEventInfoBean;
import com.welvilio.sdk.agent.business.entity.EventBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EventNode {

    /**
     * Limit on the total number of nodes attached anywhere under one root, not on the children of
     * a single parent.
     */
    public static final int maxChildren = 200;

    private String uuid;

    private EventNode parent;

    private List<EventNode> children;

    private EventBean eventBean;

    private List<EventBean> eventBeans;

    /**
     * Null for a root; any other node added via addChild gets its parent's root, or the parent
     * itself when that parent is a root.
     */
    public EventNode root;

    private String methodName;

    private int type;

    private ActionEventInfoBean actionEventInfo;

    private boolean finished = false;

    public Integer sequenceNumber;

    public transient AtomicInteger childrenCount = new AtomicInteger(0);

    public transient AtomicInteger activeCount = new AtomicInteger(0);

    public EventNode(String uuid, String methodName, int type) {
        this.uuid = uuid;
        this.methodName = methodName;
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public EventNode getParent() {
        return parent;
    }

    public int getType() {
        return type;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * 增加事件节点
     */
    public boolean addChild(EventNode eventNode) {
        if (eventNode == null)
            return false;

        // The check reads the root's total, so with 200 nodes already under a root, a call on any
        // node of that tree returns false and links nothing.
        if (getChildrenCount() < maxChildren) {
            if (children == null) {
                children = new ArrayList<>();
            }
            children.add(eventNode);
            eventNode.parent = this;
            // A null root means this node is itself the root, so it becomes the child's root and
            // takes the count; otherwise the shared root is counted.
            if (this.root == null) {
                eventNode.root = this;
                this.incrementCounts();
            } else {
                eventNode.root = this.root;
                this.root.incrementCounts();
            }
            return true;
        }
        return false;
    }

    public EventBean getEventBean() {
        return eventBean;
    }

    public List<EventBean> getEventBeans() {
        return eventBeans;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<EventNode> getChildren() {
        return children;
    }

    public ActionEventInfoBean getActionEventInfo() {
        return actionEventInfo;
    }

    public void setParent(EventNode parent) {
        this.parent = parent;
    }

    public void setChildren(List<EventNode> children) {
        this.children = children;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setEventBean(EventBean eventBean) {
        this.eventBean = eventBean;
    }

    public void setEventBeans(List<EventBean> eventBeans) {
        this.eventBeans = eventBeans;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setActionEventInfo(ActionEventInfoBean actionEventInfo) {
        this.actionEventInfo = actionEventInfo;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * 子节点的个数 + 1
     */
    public void incrementCounts() {
        // Both counters rise together, but nothing in this class lowers childrenCount, so the cap
        // keeps counting nodes that are no longer active.
        childrenCount.incrementAndGet();
        activeCount.incrementAndGet();
    }

    /**
     * 如果根节点不为空，根节点activeCount-1，否则自身activeCount-1
     */
    public void decrementActiveCount() {
        if (root == null) {
            activeCount.decrementAndGet();
        } else {
            root.activeCount.decrementAndGet();
        }
    }

    /**
     * 当前根节点下有效应用中得节点数
     */
    public int getActiveCount() {
        if (root == null) {
            return activeCount.get();
        } else {
            return root.activeCount.get();
        }
    }

    public int getChildrenCount() {
        if (root == null) {
            return childrenCount.get();
        } else {
            // A root's own root is null, so this delegation stops after one step, at the root's
            // counter.
            return root.getChildrenCount();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EventNode{");
        sb.append("uuid='").append(uuid).append('\'');
        sb.append("mMethodName='").append(methodName).append('\'');
        sb.append("mType='").append(type).append('\'');
        sb.append(", mCurrentEventBean=").append(eventBean != null ? eventBean.mEventType : null);
        sb.append(", mChildrenEventNodes=").append(children != null ? Arrays.toString(children.toArray()) : null);
        // Prints this node's own counter, which stays 0 on non-root nodes because addChild
        // increments only the root; the children were printed above through each child's toString.
        sb.append(", childrenCount=").append(childrenCount);
        sb.append('}');
        return sb.toString();
    }
}
