/*
 * On the Rider stand-in: C# arrays and an ArraySegment<byte> read by evaluating expressions
 * in the frame, a watch that is not a plain name, the change marks after Resume, and a null array
 * that shows its bytes once the program assigns it.
 */
package com.quatebex.hexgrain.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatebex.hexgrain.ExampleSession;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.Rows;
import com.quatebex.hexgrain.licence.Licence;
import com.quatebex.hexgrain.ui.HexTabPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Opens tabs on a Rider example session and checks the element values that the C# reads put in
 * each tab's cache. Tests that need licensed element types turn the licence on first, and
 * unlicense puts it back after each test. Values that change or get assigned after a resume reach
 * the cache asynchronously, so those checks wait for a condition before they read.
 */
class DotNetArraySupportTest {

    @AfterEach
    void unlicense() {
        Licence.setForTests(null);
    }

    @Test
    void csharpValuesShowTheirElements() throws Exception {
        Licence.setForTests(true);
        try (ExampleSession ex = ExampleSession.rider()) {
            // A null result means no panel was produced for 'name'.
            assertNull(ex.viewAsHexDump("name"));
            HexTabPanel text = ex.open("text");
            assertEquals('H', text.cache().get(0));
            assertEquals(0xC3, text.cache().get(17));
            HexTabPanel signed = ex.open("signed");
            // sbyte -1 is held as its unsigned byte 0xFF, and -128 as 0x80, so the cell shows two
            // hex digits with no sign.
            assertEquals("FF", Rows.cell(ElementType.CS_SBYTE, signed.cache().get(0)));
            assertEquals(0x80, signed.cache().get(1));
            // ushort and uint maxima stay unsigned, 0xFFFF and 0xFFFFFFFF, and are not
            // sign-extended to -1.
            assertEquals(0xFFFF, ex.open("codes").cache().get(1));
            assertEquals(0xFFFFFFFFL, ex.open("numbers").cache().get(1));
            HexTabPanel big = ex.open("big");
            // A ulong arrives as a long bit pattern, so the maximum is -1 and 2^63 is
            // Long.MIN_VALUE. Rows.cell prints each one as 16 hex digits.
            assertEquals("FFFFFFFFFFFFFFFF", Rows.cell(ElementType.CS_ULONG, big.cache().get(1)));
            assertEquals("8000000000000000", Rows.cell(ElementType.CS_ULONG, big.cache().get(2)));
            HexTabPanel segment = ex.open("segment");
            // Only the segment's six-element window is shown, and its element 0 is the window's
            // first element.
            assertEquals(6, segment.cache().length());
            assertEquals('D', segment.cache().get(0));
            assertEquals('!', segment.cache().get(5));

            assertTrue(ex.open("evens").messageText().contains("in Rider, Hexgrain reads values by name"));

            ex.resume();
            // The read after a resume is asynchronous, so the mark is waited for before the value
            // is checked.
            ExampleSession.waitFor(() -> text.cache().isChanged(1), "the change mark");
            assertEquals('E', text.cache().get(1));
        }
    }

    @Test
    void aNullArrayShowsItsBytesOnceAssigned() throws Exception {
        // Runs unlicensed.
        try (ExampleSession ex = ExampleSession.rider()) {
            HexTabPanel none = ex.open("none");
            assertEquals("'none' is null (byte[]).", none.messageText());
            ex.resume();
            // The test waits until the tab's cache reports length 3 after these two resumes, then
            // settles before it reads an element.
            ex.resume();
            ExampleSession.waitFor(() -> none.cache() != null && none.cache().length() == 3, "the assigned bytes");
            ExampleSession.settle(none);
            assertEquals(3, none.cache().get(2));
        }
    }
}
