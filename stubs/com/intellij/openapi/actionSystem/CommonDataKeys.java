/*
 * Stand-in for the IntelliJ Platform's CommonDataKeys: the data keys every context may carry.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

/** Common data keys. */
public final class CommonDataKeys {

    public static final DataKey<Project> PROJECT = DataKey.create("project");

    private CommonDataKeys() {
    }
}
