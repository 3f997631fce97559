/*
 * Stand-in for the IntelliJ Platform's EditorFontType: the styles of the editor font.
 */
package com.intellij.openapi.editor.colors;

/** An editor font style. */
public enum EditorFontType { PLAIN, BOLD }
