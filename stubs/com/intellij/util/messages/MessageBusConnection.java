/*
 * Stand-in for the IntelliJ Platform's MessageBusConnection: the subscriptions of one subscriber,
 * all removed when the connection is disposed.
 */
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** One subscriber's link to the bus. */
public final class MessageBusConnection implements Disposable {

    private final MessageBus bus;
    private final List<Map.Entry<Topic<?>, Object>> subscriptions = new ArrayList<>();

    MessageBusConnection(MessageBus bus) {
        this.bus = bus;
    }

    /** Subscribes {@code handler} to {@code topic} until this connection is disposed. */
    public synchronized <L> void subscribe(@NotNull Topic<L> topic, @NotNull L handler) {
        subscriptions.add(Map.entry(topic, handler));
        bus.add(topic, handler);
    }

    @Override
    public synchronized void dispose() {
        for (Map.Entry<Topic<?>, Object> s : subscriptions) {
            bus.remove(s.getKey(), s.getValue());
        }
        subscriptions.clear();
    }
}
