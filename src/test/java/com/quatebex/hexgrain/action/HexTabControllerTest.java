/*
 * An open tab follows the program: it reads its expression again at each pause and marks
 * what changed, notes a replaced array, reads again in another frame or says the expression is
 * not there, and keeps the last bytes greyed while the program runs and after it ends.
 */
package com.quatebex.hexgrain.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatebex.hexgrain.Edt;
import com.quatebex.hexgrain.ExampleSession;
import com.quatebex.hexgrain.ui.HexTabPanel;

import org.junit.jupiter.api.Test;

class HexTabControllerTest {

    @Test
    void tabFollowsPausesFramesAndTheEndOfTheProgram() throws Exception {
        try (ExampleSession ex = ExampleSession.java()) {
            HexTabPanel text = ex.open("text");
            HexTabPanel longs = ex.open("longs");
            HexTabPanel none = ex.open("none");
            assertEquals("'none' is null (byte[]).", none.messageText());
            assertFalse(text.positionText().contains("changed"));

            ex.resume();
            ExampleSession.waitFor(() -> text.positionText().startsWith("1 changed since the last pause"),
                    "the change mark");
            assertTrue(text.cache().isChanged(1));
            assertFalse(text.cache().isChanged(0));
            assertEquals('E', text.cache().get(1));
            ExampleSession.waitFor(() -> longs.messageText().contains("now refers to a different array"),
                    "the replaced note");

            // The caller frame has text, the same array, but no variable none.
            Edt.run(() -> ex.window.selectFrame(1));
            ExampleSession.waitFor(() -> none.messageText().contains("there is no variable 'none' in ExampleProgram.main"),
                    "the not-here message");
            ExampleSession.settle(text);
            assertEquals("", text.messageText());
            assertEquals('E', text.cache().get(1));

            Edt.run(ex.session::resume);
            ExampleSession.waitFor(() -> text.messageText().startsWith("The program is running.")
                    && text.view().isGreyed(), "the greyed bytes while running");
            ExampleSession.waitFor(ex.session::isSuspended, "the third pause");
            ExampleSession.waitFor(() -> !text.view().isGreyed(), "the third read");

            Edt.run(ex.session::stop);
            ExampleSession.waitFor(() -> text.messageText().startsWith("The debug session ended.")
                    && text.view().isGreyed(), "the greyed bytes after the end");
            assertEquals('E', text.cache().get(1));
        }
    }
}
