/*
 * Stand-in for the IntelliJ Platform's MessageBus: a publisher obtained with syncPublisher calls
 * every subscriber of the topic on the calling thread before it returns; subscriptions are made
 * through connections, which end when they are disposed.
 */
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/** Delivers topic messages to subscribers. */
public final class MessageBus {

    private final Map<Topic<?>, List<Object>> subscribers = new ConcurrentHashMap<>();

    /** A publisher whose every call reaches each subscriber of {@code topic}, on this thread. */
    public <L> @NotNull L syncPublisher(@NotNull Topic<L> topic) {
        Class<L> type = topic.getListenerClass();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                : "publisher of " + topic;
                    }
                    for (Object handler : subscribers.getOrDefault(topic, List.of())) {
                        try {
                            method.invoke(handler, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                    return null;
                }));
    }

    /** A connection that ends when {@code parent} is disposed. */
    public @NotNull MessageBusConnection connect(@NotNull Disposable parent) {
        MessageBusConnection connection = new MessageBusConnection(this);
        Disposer.register(parent, connection);
        return connection;
    }

    void add(Topic<?> topic, Object handler) {
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    void remove(Topic<?> topic, Object handler) {
        List<Object> list = subscribers.get(topic);
        if (list != null) {
            list.remove(handler);
        }
    }
}
