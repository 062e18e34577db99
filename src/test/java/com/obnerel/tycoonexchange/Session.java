package com.obnerel.tycoonexchange;

import host.Game;
import host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;

/** A player at the stand-in game: a world under {@code gameDir}, driven by the launcher's commands. */
public final class Session implements AutoCloseable {
    public final Game game;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Launcher launcher;

    public Session(Path gameDir) throws IOException {
        game = Game.open(gameDir, Dist.CLIENT);
        // Autoflush and UTF-8 on both sides, so everything a command prints is in the buffer and
        // decodes intact when run returns.
        launcher = new Launcher(game, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** Runs the command lines and returns what they printed. */
    public String run(String... lines) {
        // Cleared first so the returned text holds only this call's output, not that of earlier
        // runs.
        printed.reset();
        for (String line : lines) launcher.run(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Leaves the world, saving it. */
    @Override
    public void close() throws IOException {
        game.close();
    }
}
