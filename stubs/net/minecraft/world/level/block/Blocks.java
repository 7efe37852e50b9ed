// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    /**
     * Chests here have only facing and type, without Minecraft's waterlogged property.
     */
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block BARREL = register("barrel", new BarrelBlock());
    public static final Block COPPER_CHEST = register("copper_chest", new ChestBlock());
    public static final Block EXPOSED_COPPER_CHEST = register("exposed_copper_chest", new ChestBlock());
    public static final Block WEATHERED_COPPER_CHEST = register("weathered_copper_chest", new ChestBlock());
    public static final Block OXIDIZED_COPPER_CHEST = register("oxidized_copper_chest", new ChestBlock());
    public static final Block WAXED_COPPER_CHEST = register("waxed_copper_chest", new ChestBlock());
    public static final Block WAXED_EXPOSED_COPPER_CHEST = register("waxed_exposed_copper_chest", new ChestBlock());
    public static final Block WAXED_WEATHERED_COPPER_CHEST = register("waxed_weathered_copper_chest", new ChestBlock());
    public static final Block WAXED_OXIDIZED_COPPER_CHEST = register("waxed_oxidized_copper_chest", new ChestBlock());
    public static final Block COAL_BLOCK = register("coal_block", new Block());
    public static final Block COPPER_BLOCK = register("copper_block", new Block());
    public static final Block IRON_BLOCK = register("iron_block", new Block());
    public static final Block GOLD_BLOCK = register("gold_block", new Block());
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block());
    public static final Block EMERALD_BLOCK = register("emerald_block", new Block());
    public static final Block YELLOW_STAINED_GLASS = register("yellow_stained_glass", new Block());
    public static final Block RED_STAINED_GLASS = register("red_stained_glass", new Block());
    /**
     * This button has only the powered property; Minecraft's button also has facing and face.
     */
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock());

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
