package prilano.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod started on the stand-in host by its launcher, with its own world folder and player. The mod
 * holds one StorageManager per JVM, so every game shares one fresh temporary game folder.
 */
final class TestGame {
    static final Path GAME_DIR = createGameDir();
    static final String[] IRON_MAIN_CHEST = {
        "setblock 0 63 0 iron_block",
        "setblock 0 64 0 copper_chest facing=north type=single",
        "/ds main",
        "use 0 64 0"
    };
    static final String[] LINKED_BARREL = {"setblock 3 64 0 barrel", "/ds add", "use 0 64 0", "use 3 64 0", "/ds add stop"};

    final Path worldDir;
    private final List<String> output = new ArrayList<>();
    private final Launcher launcher;

    /** Starts the mod with this config file content, or with none (defaults) when it is null. */
    TestGame(String config) {
        try {
            Files.createDirectories(configFile().getParent());
            if (config == null) {
                Files.deleteIfExists(configFile());
            } else {
                Files.writeString(configFile(), config);
            }
            worldDir = Files.createTempDirectory(GAME_DIR, "world");
            launcher = new Launcher(worldDir, UUID.randomUUID(), output::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    TestGame() {
        this(null);
    }

    static Path configFile() {
        return GAME_DIR.resolve("config/daniels-storage/daniels-storage.json");
    }

    static void useGameDir(Path dir) {
        System.setProperty(FabricLoader.GAME_DIR_PROPERTY, dir.toString());
    }

    /** Runs the lines and returns what they printed. */
    List<String> run(String... lines) {
        int start = output.size();
        for (String line : lines) {
            launcher.run(line);
        }
        return List.copyOf(output.subList(start, output.size()));
    }

    /** The launcher in a new JVM, as a user starts it, reading the lines from standard input. */
    static List<String> runLauncherProcess(Path gameDir, String... lines) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-D" + FabricLoader.GAME_DIR_PROPERTY + "=" + gameDir,
                "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try (Writer input = process.outputWriter(StandardCharsets.UTF_8)) {
            input.write(String.join("\n", lines) + "\n");
        }
        List<String> printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        assertEquals(0, process.waitFor(), () -> "launcher failed: " + printed);
        return printed;
    }

    static void assertPrinted(List<String> printed, String... expected) {
        for (String line : expected) {
            assertTrue(printed.contains(line), () -> "expected \"" + line + "\" in " + printed);
        }
    }

    static void assertNotPrinted(List<String> printed, String fragment) {
        assertEquals(0, count(printed, fragment), () -> "unexpected \"" + fragment + "\" in " + printed);
    }

    /** How many printed lines hold the fragment. */
    static long count(List<String> printed, String fragment) {
        return printed.stream().filter(line -> line.contains(fragment)).count();
    }

    private static Path createGameDir() {
        try {
            Path dir = Files.createTempDirectory("daniels-storage-game");
            useGameDir(dir);
            // The mod's one StorageManager takes its paths from the game folder when it is created.
            Objects.requireNonNull(DanielsStorage.STORAGE_MANAGER);
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
