/*
 * What the Java frame's evaluator carries: a direct ByteBuffer copied by a code fragment (job 5),
 * and a tab in a class without local variable names that follows its field by evaluation at the
 * next pause and shows the reason when evaluation fails (job 4).
 */
package com.quatebex.hexgrain.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatebex.hexgrain.Edt;
import com.quatebex.hexgrain.ExampleSession;
import com.quatebex.hexgrain.licence.Licence;
import com.quatebex.hexgrain.ui.HexTabPanel;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvaluationTest {

    @AfterEach
    void unlicense() {
        Licence.setForTests(null);
    }

    @Test
    void directBufferIsCopiedByEvaluationAndFollowed() throws Exception {
        Licence.setForTests(true);
        try (ExampleSession ex = ExampleSession.java()) {
            HexTabPanel direct = ex.open("direct");
            assertEquals(8, direct.resolution().base());
            assertEquals(16, direct.cache().length());
            assertEquals(0xA8, direct.cache().get(0));
            assertEquals(0xB7, direct.cache().get(15));

            Edt.run(direct.capacityBox()::doClick);
            ExampleSession.waitFor(() -> direct.cache().length() == 32, "the whole capacity");
            ExampleSession.settle(direct);
            assertEquals(0xA0, direct.cache().get(0));

            ex.resume();
            ExampleSession.waitFor(() -> direct.cache().isChanged(9), "the change mark");
            assertEquals(1, direct.cache().get(9));
            assertFalse(direct.cache().isChanged(8));
        }
    }

    @Test
    void fieldOfAClassWithoutLocalNamesIsFollowedByEvaluation(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("NoNames.java");
        Files.writeString(source, """
                public class NoNames {
                    byte[] data = {10, 20, 30};
                    public static void main(String[] args) {
                        NoNames n = new NoNames();
                        n.pause();
                        n.data[0] = 11;
                        n.pause();
                        pause(0);
                    }
                    void pause() {
                    }
                    static void pause(int x) {
                    }
                }
                """);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-g:none", "-d", dir.toString(), source.toString()));
        try (ExampleSession ex = ExampleSession.java(dir.toString(), "NoNames")) {
            HexTabPanel data = ex.open("data");
            assertEquals(10, data.cache().get(0));

            ex.resume();
            ExampleSession.waitFor(() -> data.cache().isChanged(0), "the change read by evaluation");
            assertEquals(11, data.cache().get(0));
            assertEquals("", data.messageText());

            // A static frame has no this: the evaluation fails, and the tab says why.
            ex.resume();
            ExampleSession.waitFor(() -> data.messageText().contains("Cannot find local variable 'data'"),
                    "the evaluation's reason");
            assertTrue(data.messageText().startsWith("'data' is not available here"));
        }
    }
}
