// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public record EntityType<T extends Entity>(String name) {
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = new EntityType<>("text_display");
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>("block_display");
    public static final EntityType<Player> PLAYER = new EntityType<>("player");
}
