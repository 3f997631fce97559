/*
 * Stand-in for the IntelliJ Platform's Topic: a named channel on the message bus whose
 * subscribers implement one listener interface.
 */
package com.intellij.util.messages;

import org.jetbrains.annotations.NotNull;

/** A message-bus topic for listeners of type {@code L}. */
public final class Topic<L> {

    private final String displayName;
    private final Class<L> listenerClass;

    private Topic(String displayName, Class<L> listenerClass) {
        this.displayName = displayName;
        this.listenerClass = listenerClass;
    }

    public static <L> @NotNull Topic<L> create(@NotNull String displayName, @NotNull Class<L> listenerClass) {
        return new Topic<>(displayName, listenerClass);
    }

    public @NotNull Class<L> getListenerClass() {
        return listenerClass;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
