/*
 * Stand-in for the IntelliJ Platform's XValuePlace: where a value is being shown.
 */
package com.intellij.xdebugger.frame;

/** The place of a value's presentation. */
public enum XValuePlace { TREE }
