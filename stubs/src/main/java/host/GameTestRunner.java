// Stand-in for the game-test server: runs every @GameTest of the mod's @GameTestHolder classes on the overworld.
package host;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.gametest.GameTestHolder;

public final class GameTestRunner {
    private GameTestRunner() {}

    /** Runs every game test on a fresh world of the loaded game (the server dist when none is); returns the number that failed. */
    public static int run(PrintStream out) throws Exception {
        ModLoader.load(Dist.DEDICATED_SERVER);
        Game game = Game.open(Files.createTempDirectory("gametest"), ModLoader.dist());
        int passed = 0;
        int failed = 0;
        int area = 0;
        for (Method m : tests()) {
            GameTestHelper helper = new GameTestHelper(game.server.overworld(), new BlockPos(area++ * 32, 0, 0));
            String name = m.getDeclaringClass().getSimpleName() + "." + m.getName();
            try {
                // Each test method is called once and judged at once, with no ticks run and no
                // structure template placed; the game's test server instead builds the test's
                // template and keeps ticking the level until the test succeeds or its timeout
                // passes.
                m.invoke(null, helper);
                if (helper.succeeded()) {
                    passed++;
                    continue;
                }
                out.println("FAILED " + name + ": did not succeed");
            } catch (InvocationTargetException e) {
                out.println("FAILED " + name + ": " + e.getCause());
            }
            failed++;
        }
        game.close();
        out.println(passed + " passed, " + failed + " failed");
        return failed;
    }

    /** The @GameTest methods of every @GameTestHolder class beside the mods.toml, by class and name. */
    private static List<Method> tests() throws Exception {
        List<Method> out = new ArrayList<>();
        for (URL url : java.util.Collections.list(GameTestRunner.class.getClassLoader()
                .getResources("META-INF/neoforge.mods.toml"))) {
            Path root = Path.of(url.toURI()).getParent().getParent();
            for (String name : classNames(root)) {
                Class<?> c = Class.forName(name, false, GameTestRunner.class.getClassLoader());
                if (!c.isAnnotationPresent(GameTestHolder.class)) continue;
                for (Method m : c.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(GameTest.class)) out.add(m);
                }
            }
        }
        out.sort(Comparator.comparing((Method m) -> m.getDeclaringClass().getName()).thenComparing(Method::getName));
        return out;
    }

    private static List<String> classNames(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(f -> f.toString().endsWith(".class"))
                    .map(f -> root.relativize(f).toString().replace(File.separatorChar, '.'))
                    .map(n -> n.substring(0, n.length() - 6)).toList();
        }
    }
}
