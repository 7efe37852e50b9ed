// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Boolean> POWERED = Property.create("powered", false, true);
    public static final Property<Direction> HORIZONTAL_FACING = Property.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final Property<ChestType> CHEST_TYPE = Property.create("type", ChestType.SINGLE, ChestType.LEFT, ChestType.RIGHT);

    private BlockStateProperties() {
    }
}
