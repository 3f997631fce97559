/*
 * Stand-in for the IntelliJ Platform's ActionUpdateThread: the thread an action's update runs on.
 */
package com.intellij.openapi.actionSystem;

/** Where update() runs: a background thread or the event thread. */
public enum ActionUpdateThread { BGT, EDT }
