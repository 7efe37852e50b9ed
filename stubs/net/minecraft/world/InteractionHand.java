// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
