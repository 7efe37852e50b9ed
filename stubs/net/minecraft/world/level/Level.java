// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.world.level;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block states and block entities by position (air where nothing was set), all of them loaded. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("overworld"));
    private final Map<BlockPos, BlockState> blocks;
    private final Map<BlockPos, BlockEntity> blockEntities;
    private final Map<String, Integer> particleCounts = new TreeMap<>();

    protected Level(Map<BlockPos, BlockState> blocks, Map<BlockPos, BlockEntity> blockEntities) {
        this.blocks = blocks;
        this.blockEntities = blockEntities;
    }

    /** A level that sees the same blocks as another, as a single-player client does. */
    protected Level(Level shared) {
        this(shared.blocks, shared.blockEntities);
    }

    public abstract boolean isClientSide();

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Another block gets a new block entity, or none; the same block in another state keeps its own. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState previous = blocks.put(pos, state);
        if (previous == null || !previous.is(state.getBlock())) {
            blockEntities.remove(pos);
            BlockEntity blockEntity = state.getBlock().newBlockEntity(pos, state);
            if (blockEntity != null) {
                blockEntities.put(pos, blockEntity);
            }
        }
        return true;
    }

    protected void countParticles(ParticleOptions particle, int count) {
        particleCounts.merge(particle.id().toString(), count, Integer::sum);
    }

    /** The particles shown since the last call, as "id xCount" by id, or null when there were none. */
    public String takeParticleSummary() {
        if (particleCounts.isEmpty()) {
            return null;
        }
        StringJoiner summary = new StringJoiner(", ");
        particleCounts.forEach((id, count) -> summary.add(id + " x" + count));
        particleCounts.clear();
        return summary.toString();
    }
}
