package com.quatebex.hexgrain.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Copy-as formats for a selection of elements.
 *
 * <p>Literal formats follow each language's own syntax: Java, Kotlin and C#
 * spell array literals differently.
 */
public enum CopyFormat {

    HEX_SPACED("Hex"),
    HEX_STRING("Hex String"),
    BASE64("Base64"),
    JAVA("Java Array Literal"),
    KOTLIN("Kotlin Array Literal"),
    CSHARP("C# Array Literal");

    /** Literals with more elements than this are wrapped, this many per line. */
    private static final int PER_LINE = 16;

    private final String label;

    CopyFormat(String label) {
        this.label = label;
    }

    public @NotNull String label() {
        return label;
    }

    /** The type's in-memory byte order — .NET is little-endian. */
    public static @NotNull ByteOrder byteOrder(@NotNull ElementType type) {
        // Chosen only from isDotNet; width does not matter.
        return type.isDotNet() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    /** The selection as raw bytes in the type's byte order (for Base64). */
    public static byte @NotNull [] toBytes(@NotNull ElementType type, long @NotNull [] values) {
        // Each value is truncated to the element width, so only its low bytes are written.
        ByteBuffer buf = ByteBuffer.allocate(values.length * type.size())
                .order(byteOrder(type));
        for (long v : values) {
            switch (type.size()) {
                case 1 -> buf.put((byte) v);
                case 2 -> buf.putShort((short) v);
                case 4 -> buf.putInt((int) v);
                default -> buf.putLong(v);
            }
        }
        return buf.array();
    }

    public @NotNull String format(@NotNull ElementType type, long @NotNull [] values) {
        return switch (this) {
            case HEX_SPACED -> hex(type, values, " ");
            case HEX_STRING -> hex(type, values, "");
            case BASE64 -> Base64.getEncoder().encodeToString(toBytes(type, values));
            case JAVA -> literal(values, "new " + javaType(type) + "[] {", "}",
                    v -> javaValue(type, v));
            case KOTLIN -> literal(values, kotlinFunction(type) + "(", ")",
                    v -> kotlinValue(type, v));
            case CSHARP -> literal(values, "new " + csType(type) + "[] { ", " }",
                    v -> csValue(type, v));
        };
    }

    // -- byte formats ----------------------------------------------------------

    private static String hex(ElementType type, long[] values, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(sep);
            sb.append(Rows.cell(type, values[i]));
        }
        return sb.toString();
    }

    private static String literal(long[] values, String open, String close, ValueText text) {
        StringBuilder sb = new StringBuilder(open);
        // Up to 16 values stay on one line, for example "new int[] {a, b}" in Java and "new int[]
        // { a, b }" in C#. With 17 values, each run of 16 begins on a new indented line: the 17th
        // starts ",\n    ", and the literal ends with a newline before the close.
        boolean multiLine = values.length > PER_LINE;
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            if (multiLine && i % PER_LINE == 0) sb.append("\n    ");
            else if (i > 0) sb.append(' ');
            sb.append(text.text(values[i]));
        }
        if (multiLine) sb.append('\n');
        return sb.append(close).toString();
    }

    private static String hexDigits(ElementType type, long v) {
        return "0x" + Rows.cell(type, v);
    }

    /** The value sign-interpreted within its width. */
    private static long signedValue(ElementType type, long v) {
        // Shifts the value's top bit into bit 63 and back arithmetically. For a byte 0xff, the
        // shift is 56, giving -1. For an 8-byte type the shift is 0 and the value is unchanged.
        int shift = 64 - type.size() * 8;
        return (v << shift) >> shift;
    }

    // -- Java ------------------------------------------------------------------

    /** No unsigned primitives in Java: every unsigned type maps to the signed one. */
    static String javaType(ElementType type) {
        if (type.isChar()) return "char";
        return switch (type.size()) {
            case 1 -> "byte";
            case 2 -> "short";
            case 4 -> "int";
            default -> "long";
        };
    }

    /**
     * Negative bytes and shorts get a cast, since their hex literal is an int
     * outside the narrower range; ints and longs are written as their bit pattern.
     */
    private static String javaValue(ElementType type, long v) {
        if (type.isChar()) return javaCharLiteral(v);
        String hex = hexDigits(type, v);
        return switch (type.size()) {
            // Example: byte 0x80 sign-extends to -128, so it is written with a (byte) cast. Byte
            // 0x7f is written bare.
            case 1 -> signedValue(type, v) < 0 ? "(byte) " + hex : hex;
            case 2 -> signedValue(type, v) < 0 ? "(short) " + hex : hex;
            case 4 -> hex;
            // Without the L suffix, a Java hex literal is an int and could not hold 64 bits.
            default -> hex + "L";
        };
    }

    // -- Kotlin ----------------------------------------------------------------

    static String kotlinFunction(ElementType type) {
        if (type.isChar()) return "charArrayOf";
        return switch (type.size()) {
            case 1 -> "byteArrayOf";
            case 2 -> "shortArrayOf";
            case 4 -> "intArrayOf";
            default -> "longArrayOf";
        };
    }

    /** Negative values are written as their bit pattern plus a conversion to the element type. */
    private static String kotlinValue(ElementType type, long v) {
        if (type.isChar()) return charLiteral(v);
        String hex = hexDigits(type, v);
        boolean negative = signedValue(type, v) < 0;
        return switch (type.size()) {
            // A Kotlin hex literal is an Int, or a Long when it does not fit, so a negative byte
            // or short needs toByte or toShort. A negative int written as eight hex digits is a
            // Long and needs toInt.
            case 1 -> negative ? hex + ".toByte()" : hex;
            case 2 -> negative ? hex + ".toShort()" : hex;
            case 4 -> negative ? hex + ".toInt()" : hex;
            // A 64-bit pattern with the top bit set is too big for a Long literal. It is written
            // as an unsigned ULong literal and converted back.
            default -> negative ? hex + "uL.toLong()" : hex;
        };
    }

    // -- C# --------------------------------------------------------------------

    static String csType(ElementType type) {
        if (type.isChar()) return "char";
        // Checked before the width switch, because otherwise a one-byte type always maps to byte.
        if (type == ElementType.CS_SBYTE) return "sbyte";
        return switch (type.size()) {
            case 1 -> "byte";
            case 2 -> type.signed() ? "short" : "ushort";
            case 4 -> type.signed() ? "int" : "uint";
            default -> type.signed() ? "long" : "ulong";
        };
    }

    /** Hex literals, with an unchecked cast for negative values of signed types. */
    private static String csValue(ElementType type, long v) {
        if (type.isChar()) return charLiteral(v);
        String hex = hexDigits(type, v);
        String cs = csType(type);
        // A negative bit pattern is not a hex literal of the signed type; the
        // explicit unchecked cast keeps it in range.
        boolean signedTarget = cs.equals("sbyte") || cs.equals("short") || cs.equals("int") || cs.equals("long");
        if (signedTarget && signedValue(type, v) < 0) {
            return "unchecked((" + cs + ")" + hex + ")";
        }
        return hex;
    }

    // -- char formats ----------------------------------------------------------

    /** A Java char needs a valid escape: \\n and friends, otherwise a \\uXXXX unit. */
    private static String javaCharLiteral(long v) {
        return switch ((int) (v & 0xffff)) {
            case '\n' -> "'\\n'";
            case '\r' -> "'\\r'";
            case '\\' -> "'\\\\'";
            case '\'' -> "'\\''";
            default -> charLiteral(v);
        };
    }

    /** A \\uXXXX unit literal, shared by all targets. */
    private static String charLiteral(long v) {
        // Only the low 16 bits are printed, as four uppercase hex digits; C# and Kotlin accept
        // this form as is.
        return String.format(Locale.ROOT, "'\\u%04X'", v & 0xffff);
    }

    /**
     * Maps one value to its literal text for the language being written.
     */
    private interface ValueText {
        String text(long value);
    }
}
