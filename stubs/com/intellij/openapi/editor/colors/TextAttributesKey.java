/*
 * Stand-in for the IntelliJ Platform's TextAttributesKey: the name of a text style.
 */
package com.intellij.openapi.editor.colors;

/** A named text style; the plug-in only names the type. */
public final class TextAttributesKey {

    private TextAttributesKey() {
    }
}
