/*
 * Stand-in for the IntelliJ Platform's XValueChildrenList: named values, in order.
 */
package com.intellij.xdebugger.frame;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Named child values. */
public final class XValueChildrenList {

    /**
     * This stub holds only named values in order, unlike the platform's list, which also keeps top
     * and bottom value groups.
     */
    private final List<String> names = new ArrayList<>();
    private final List<XValue> values = new ArrayList<>();

    public void add(@NotNull String name, @NotNull XValue value) {
        names.add(name);
        values.add(value);
    }

    public int size() {
        return names.size();
    }

    public @NotNull String getName(int i) {
        return names.get(i);
    }

    public @NotNull XValue getValue(int i) {
        return values.get(i);
    }
}
