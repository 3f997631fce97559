/*
 * Describes an array-like value by its container kind, element type and displayed type name, with
 * a flag for a null reference.
 */
package com.quatebex.hexgrain.support;

import com.quatebex.hexgrain.core.ElementType;

import org.jetbrains.annotations.NotNull;

/**
 * Form and element type of an array-like value.
 */
public record Shape(
        @NotNull Shape.Kind kind,
        @NotNull ElementType type,
        @NotNull String typeName,
        /** The array value is null; there is nothing to fetch. */
        boolean isNull) {

    /**
     * The container forms a support can report, and the first field of every Shape.
     */
    public enum Kind { ARRAY, BYTE_BUFFER, ARRAY_SEGMENT }

    /** True for plain byte arrays. */
    public boolean isFree() {
        // Buffers and segments never qualify, even with byte elements, and neither do non-byte
        // arrays.
        return kind == Kind.ARRAY && (type == ElementType.JAVA_BYTE || type == ElementType.CS_BYTE);
    }
}
