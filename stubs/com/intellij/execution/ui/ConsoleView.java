/*
 * Stand-in for the IntelliJ Platform's ConsoleView: a session's console, disposed with it.
 */
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

/** A console. */
public interface ConsoleView extends Disposable {
}
