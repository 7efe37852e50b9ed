package prilano.storage;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Points the game folder at a fresh temporary one for each test, then back at the shared one. */
abstract class FreshGameDir {
    @TempDir
    Path gameDir;

    @BeforeEach
    void useFreshGameDir() {
        TestGame.useGameDir(gameDir);
    }

    @AfterEach
    void useSharedGameDir() {
        TestGame.useGameDir(TestGame.GAME_DIR);
    }
}
