// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final List<Property<?>> properties;
    private final BlockState defaultState;

    /** The default state takes the first value of each property. */
    public Block(Property<?>... properties) {
        this.properties = List.of(properties);
        Map<Property<?>, Object> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().get(0));
        }
        this.defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }
}
