/*
 * Describes the integer element kinds an array can hold, for Java and .NET declarations, with byte
 * width, signedness and whether elements are characters. The width gives the hex-digit count and
 * the value mask, and the mask and signedness together drive decimal rendering. The two static
 * lookups map declared type names to constants and return null for any other name.
 */
package com.quatebex.hexgrain.core;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ElementType {
    /**
     * Keywords repeat across platforms, so keyword() alone does not identify a constant: JAVA_BYTE
     * and CS_BYTE are both byte, yet only the Java one is signed.
     */
    JAVA_BYTE("byte", 1, true, false),
    JAVA_SHORT("short", 2, true, false),
    /**
     * Only char is flagged as a character type, and it is unsigned, so decimal renders 0 to 65535.
     */
    JAVA_CHAR("char", 2, false, true),
    JAVA_INT("int", 4, true, false),
    JAVA_LONG("long", 8, true, false),

    CS_BYTE("byte", 1, false, false),
    CS_SBYTE("sbyte", 1, true, false),
    CS_SHORT("short", 2, true, false),
    CS_USHORT("ushort", 2, false, false),
    CS_INT("int", 4, true, false),
    CS_UINT("uint", 4, false, false),
    CS_LONG("long", 8, true, false),
    CS_ULONG("ulong", 8, false, false);

    private final String keyword;
    private final int size;
    private final boolean signed;
    private final boolean character;

    ElementType(String keyword, int size, boolean signed, boolean character) {
        this.keyword = keyword;
        this.size = size;
        this.signed = signed;
        this.character = character;
    }

    public @NotNull String keyword() {
        return keyword;
    }

    public int size() {
        return size;
    }

    public boolean signed() {
        return signed;
    }

    public boolean isChar() {
        return character;
    }

    /** True for single-byte element types. */
    public boolean isByteView() {
        return size == 1;
    }

    public boolean isDotNet() {
        return name().startsWith("CS_");
    }

    public int hexDigits() {
        return size * 2;
    }

    public long mask() {
        // A shift by 64 wraps to a shift by zero in Java, so size 8 is special-cased to all ones;
        // size 2 gives 0xFFFF.
        return size == 8 ? -1L : (1L << (size * 8)) - 1L;
    }

    /** Decimal rendering of a raw element value, sign-extended for signed types. */
    public @NotNull String decimal(long raw) {
        long v = raw & mask();
        if (signed) {
            // Shifting the masked value to the top and arithmetically back sign-extends it:
            // JAVA_SHORT raw 0xFFFF uses shift 48 and gives -1, while CS_USHORT renders 65535.
            int shift = 64 - size * 8;
            return Long.toString((v << shift) >> shift);
        }
        return Long.toUnsignedString(v);
    }

    /** Java element type for a primitive name, or null if it is not an integer primitive. */
    public static @Nullable ElementType javaPrimitive(@NotNull String name) {
        return switch (name) {
            case "byte" -> JAVA_BYTE;
            case "short" -> JAVA_SHORT;
            case "char" -> JAVA_CHAR;
            case "int" -> JAVA_INT;
            case "long" -> JAVA_LONG;
            default -> null;
        };
    }

    /** .NET element type for a declared array element type, or null if unknown. */
    public static @Nullable ElementType csharp(@NotNull String name) {
        String n = name.trim();
        // With the prefix stripped, System.Int32 maps the same as Int32; matching is
        // case-sensitive beyond the listed spellings.
        if (n.startsWith("System.")) {
            n = n.substring("System.".length());
        }
        return switch (n) {
            case "byte", "Byte" -> CS_BYTE;
            case "sbyte", "SByte" -> CS_SBYTE;
            case "short", "Int16" -> CS_SHORT;
            case "ushort", "UInt16" -> CS_USHORT;
            case "int", "Int32" -> CS_INT;
            case "uint", "UInt32" -> CS_UINT;
            case "long", "Int64" -> CS_LONG;
            case "ulong", "UInt64" -> CS_ULONG;
            default -> null;
        };
    }
}
