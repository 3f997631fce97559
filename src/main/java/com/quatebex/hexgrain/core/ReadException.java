/*
 * Checked exception for any failed element read, carrying a message and optionally the underlying
 * cause.
 */
package com.quatebex.hexgrain.core;

import org.jetbrains.annotations.NotNull;

/** Raised when elements cannot be read. */
public class ReadException extends Exception {

    public ReadException(@NotNull String message) {
        super(message);
    }

    public ReadException(@NotNull String message, Throwable cause) {
        super(message, cause);
    }
}
