/*
 * CopyFormat: literals of negative values in each language, the byte order of .NET types, and
 * long literals wrapped sixteen values to a line.
 */
package com.quatebex.hexgrain.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CopyFormatTest {

    @Test
    void negativeValuesInEachLanguage() {
        // 0x8000 is above the signed short range, so each signed type needs its language's
        // conversion (Java cast, Kotlin toShort, C# unchecked cast), while 0x7FFF fits and stays
        // bare.
        long[] shorts = {0x8000, 0x7FFF};
        assertEquals("new short[] {(short) 0x8000, 0x7FFF}", CopyFormat.JAVA.format(ElementType.JAVA_SHORT, shorts));
        assertEquals("shortArrayOf(0x8000.toShort(), 0x7FFF)", CopyFormat.KOTLIN.format(ElementType.JAVA_SHORT, shorts));
        assertEquals("new short[] { unchecked((short)0x8000), 0x7FFF }",
                CopyFormat.CSHARP.format(ElementType.CS_SHORT, shorts));
        // For an unsigned C# type the same value fits and needs no conversion.
        assertEquals("new ushort[] { 0x8000, 0x7FFF }", CopyFormat.CSHARP.format(ElementType.CS_USHORT, shorts));
        assertEquals("new sbyte[] { unchecked((sbyte)0xFF) }", CopyFormat.CSHARP.format(ElementType.CS_SBYTE, new long[]{0xFF}));
        // For -1 as a long, Kotlin writes the unsigned literal and converts it back with toLong,
        // while Java writes the hex literal directly.
        assertEquals("longArrayOf(0xFFFFFFFFFFFFFFFFuL.toLong())",
                CopyFormat.KOTLIN.format(ElementType.JAVA_LONG, new long[]{-1}));
        assertEquals("new long[] {0xFFFFFFFFFFFFFFFFL}", CopyFormat.JAVA.format(ElementType.JAVA_LONG, new long[]{-1}));
        assertEquals("new char[] {'\\n', '\\'', '\\u0041'}",
                CopyFormat.JAVA.format(ElementType.JAVA_CHAR, new long[]{'\n', '\'', 'A'}));
    }

    @Test
    void byteOrderAndWrapping() {
        // The same value 1 gives different Base64 for the C# and Java short types, so the bytes
        // follow each type's byte order.
        assertEquals("AQA=", CopyFormat.BASE64.format(ElementType.CS_SHORT, new long[]{1}));
        assertEquals("AAE=", CopyFormat.BASE64.format(ElementType.JAVA_SHORT, new long[]{1}));
        // Each ushort is written as four hex digits, separated by spaces.
        assertEquals("0001 FFFF", CopyFormat.HEX_SPACED.format(ElementType.CS_USHORT, new long[]{1, 0xFFFF}));
        // With 17 values, sixteen go on the first indented line, each followed by a comma, and the
        // seventeenth goes alone on a second line.
        String wrapped = CopyFormat.JAVA.format(ElementType.JAVA_BYTE, new long[17]);
        assertEquals("new byte[] {\n    " + "0x00, ".repeat(15) + "0x00,\n    0x00\n}", wrapped);
    }
}
