package com.obnerel.tycoonexchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.GameTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's own game tests, run on the test game's server. */
class GameTestsTest {

    @Test
    void allGameTestsPass(@TempDir Path dir) throws Exception {
        // Opening a world first loads the mod as the test game does (client dist).
        new Session(dir).close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The report goes into out and is the assertion message, so a failure shows which game
        // tests broke.
        int failed = GameTestRunner.run(new PrintStream(out, true, StandardCharsets.UTF_8));
        assertEquals(0, failed, out.toString(StandardCharsets.UTF_8));
        // This pins the total at 16; adding or removing a game test means updating the line.
        assertEquals("16 passed, 0 failed\n", out.toString(StandardCharsets.UTF_8));
    }
}
