// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

public class ChestBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final Property<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock() {
        super(FACING, TYPE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity();
    }

    /** The other half: the facing turned clockwise for a left half, counter-clockwise for a right one. */
    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return pos.relative(state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise());
    }

    /** A single chest's own slots, or one container over both halves of a double chest (left half first). */
    public static Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        if (!(level.getBlockEntity(pos) instanceof Container own)) {
            return null;
        }
        if (state.getValue(TYPE) == ChestType.SINGLE) {
            return own;
        }
        BlockPos otherPos = getConnectedBlockPos(pos, state);
        BlockState other = level.getBlockState(otherPos);
        if (!other.is(block) || other.getValue(TYPE) == ChestType.SINGLE || !getConnectedBlockPos(otherPos, other).equals(pos)
                || !(level.getBlockEntity(otherPos) instanceof Container neighbour)) {
            return own;
        }
        return state.getValue(TYPE) == ChestType.LEFT ? new CompoundContainer(own, neighbour) : new CompoundContainer(neighbour, own);
    }
}
