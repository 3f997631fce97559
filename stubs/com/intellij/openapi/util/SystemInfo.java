/*
 * Stand-in for the IntelliJ Platform's SystemInfo: facts about the operating system.
 */
package com.intellij.openapi.util;

/** The operating system the host runs on. */
public final class SystemInfo {

    /** True on macOS. */
    public static final boolean isMac = System.getProperty("os.name", "").startsWith("Mac");

    private SystemInfo() {
    }
}
