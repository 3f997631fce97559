/*
 * What the Java frame's evaluator carries: a direct ByteBuffer copied by a code fragment,
 * the one a new frame names shown as a replaced buffer, and a tab in a class without local
 * variable names that follows its field by evaluation at the next pause and shows the reason when
 * evaluation fails.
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

    /** Compiles {@code code} as class {@code name} in {@code dir} and debugs it, paused. */
    private static ExampleSession program(Path dir, String name, String debugInfo, String code)
            throws Exception {
        Path source = dir.resolve(name + ".java");
        Files.writeString(source, code);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                debugInfo, "-d", dir.toString(), source.toString()));
        return ExampleSession.java(dir.toString(), name);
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
    void directBufferNamedByAnotherFrameIsShownAsReplaced(@TempDir Path dir) throws Exception {
        Licence.setForTests(true);
        try (ExampleSession ex = program(dir, "Buffers", "-g", """
                import java.nio.ByteBuffer;
                public class Buffers {
                    public static void main(String[] args) {
                        ByteBuffer buf = ByteBuffer.allocateDirect(4).put(0, (byte) 1);
                        pause(buf);
                        inner();
                        buf.get(0);
                    }
                    static void inner() {
                        pause(ByteBuffer.allocateDirect(4).put(0, (byte) 2));
                    }
                    static void pause(ByteBuffer buf) {
                    }
                }
                """)) {
            HexTabPanel buf = ex.open("buf");
            assertEquals(1, buf.cache().get(0));

            // The copy is made through 'buf' in the new frame, so the tab says it shows that buffer.
            ex.resume();
            ExampleSession.waitFor(() -> buf.messageText().contains("now refers to a different array"),
                    "the replaced note");
            ExampleSession.settle(buf);
            assertEquals(2, buf.cache().get(0));
        }
    }

    @Test
    void fieldOfAClassWithoutLocalNamesIsFollowedByEvaluation(@TempDir Path dir) throws Exception {
        try (ExampleSession ex = program(dir, "NoNames", "-g:none", """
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
                """)) {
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
