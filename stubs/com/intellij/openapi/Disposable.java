/*
 * Stand-in for the IntelliJ Platform's Disposable: anything that releases resources when its
 * parent in the Disposer tree goes.
 */
package com.intellij.openapi;

/** Something that can be disposed, once, through {@link com.intellij.openapi.util.Disposer}. */
public interface Disposable {

    /** Releases what this object holds. */
    void dispose();
}
