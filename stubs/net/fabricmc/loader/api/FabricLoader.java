// Stand-in for Fabric Loader (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    /** The stand-in's own setting: the game folder, run/ when unset. */
    public static final String GAME_DIR_PROPERTY = "standin.gameDir";
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty(GAME_DIR_PROPERTY, "run"));
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
