/*
 * Stand-in for the IntelliJ Platform's PlaceInGrid: where in the debugger window a tab goes.
 */
package com.intellij.execution.ui.layout;

/** A place in the window's grid. */
public enum PlaceInGrid { center }
