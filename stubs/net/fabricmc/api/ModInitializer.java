// Stand-in for Fabric Loader (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
