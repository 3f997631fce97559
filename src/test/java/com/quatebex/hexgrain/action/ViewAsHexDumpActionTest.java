/*
 * View as Hex Dump from the Variables of the paused example program.
 */
package com.quatebex.hexgrain.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;
import com.quatebex.hexgrain.Edt;
import com.quatebex.hexgrain.ExampleSession;
import com.quatebex.hexgrain.ui.HexTabPanel;

import org.junit.jupiter.api.Test;

class ViewAsHexDumpActionTest {

    @Test
    void opensOneTabPerExpressionAndDisposesItOnClose() throws Exception {
        // The session starts paused at the first pause of the example program, and closing it at
        // the end of the block closes the debugger window.
        try (ExampleSession ex = ExampleSession.java()) {
            assertNotNull(ex.viewAsHexDump("text"));
            assertNotNull(ex.viewAsHexDump("heap"));
            // A String gets no View as Hex Dump item, so viewAsHexDump gives null, while a
            // ByteBuffer such as heap gets the item.
            assertNull(ex.viewAsHexDump("label"));

            HexTabPanel panel = ex.open("text");
            assertEquals('H', panel.cache().get(0));
            // Opening an expression that already has a tab returns that tab's panel, so the
            // session still holds exactly one content.
            HexTabPanel again = ex.open("text");
            assertSame(panel, again);
            assertEquals(1, ex.session.getUI().getContents().length);

            ex.open("ints");
            Content text = ex.tab("Hex: text");
            Edt.run(() -> ex.session.getUI().selectAndFocus(ex.tab("Hex: ints"), false, false));
            // Opening text while ints' tab is selected selects the existing text tab again rather
            // than adding a third one.
            ex.open("text");
            assertSame(text.getComponent(), ex.session.getUI().getComponent().getSelectedComponent());

            // Removing the tab's content must dispose its panel.
            Edt.run(() -> ex.session.getUI().removeContent(text));
            assertTrue(Disposer.isDisposed(panel));
        }
    }
}
