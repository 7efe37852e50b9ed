/*
 * Plays client-side feedback for a finished sort. handleSortResult plays the sort sound at the
 * chest and queues an entry holding a target point, the moved-item count and 22 scattered particle
 * positions. tick ages every entry once per client tick, sends a chat message at age 16, pulls the
 * particles toward the target slowly and then fast from age 11, and drops the entry at age 19. The
 * static PENDING list is the only shared state; handleSortResult fills it, tick drains it and
 * clear empties it.
 */
package prilano.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

public final class SortFeedbackClient {
    private static final float SORT_VOLUME = 0.55F;
    private static final int SORT_SOUND_TOTAL_TICKS = 38;
    private static final int EFFECT_END_TICKS = 19;
    private static final int MESSAGE_TICK = 16;
    private static final int EFFECT_FAST_PHASE_TICKS = 8;
    /**
     * 19 minus 8 gives 11, so ages 11 through 18 use the fast pull.
     */
    private static final int EFFECT_FAST_PHASE_START_TICKS = EFFECT_END_TICKS - EFFECT_FAST_PHASE_TICKS;
    private static final int EFFECT_PARTICLE_COUNT = 22;
    private static final double EFFECT_RADIUS = 3.0D;
    // Blocks per tick.
    private static final double EFFECT_SLOW_PULL_PER_TICK = 0.020D;
    /**
     * The 10 slow ticks (ages 1 to 10) cover only 0.2 blocks, while the 8 fast ticks can cover 6.8
     * blocks, well beyond the farthest possible spawn distance of about 3.06 blocks. Every
     * particle therefore reaches the target before its entry is removed.
     */
    private static final double EFFECT_FAST_PULL_PER_TICK = 0.850D;
    // Small center offset relative to destination block used for particle convergence.
    private static final double EFFECT_TARGET_Y_OFFSET = 0.6D;
    private static final double EFFECT_SPAWN_Y_VARIATION = 1.2D;

    /**
     * Several sorts can animate at once, and each entry keeps its own age.
     */
    private static final List<PendingFeedback> PENDING = new ArrayList<>();

    private SortFeedbackClient() {
    }

    public static void handleSortResult(SortResultPayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Without a player or level there is nothing to play sound on or render into, so the
        // result is dropped rather than queued.
        if (client.player == null || client.level == null) {
            return;
        }

        // The position arrives packed into a long and is unpacked here.
        BlockPos pos = BlockPos.of(payload.mainChestPos());
        Vec3 target = resolveChestTargetCenter(client, pos);

        SoundInstance sound = new SimpleSoundInstance(
                DanielsStorage.SORT_SOUND,
                SoundSource.BLOCKS,
                SORT_VOLUME,
                1.0F,
                SoundInstance.createUnseededRandom(),
                pos
        );
        client.getSoundManager().play(sound);

        PENDING.add(new PendingFeedback(target, payload.movedItems(), createParticlesForTarget(target)));
    }

    public static void tick(Minecraft client) {
        // While the player or level is missing, queued entries neither age nor get removed; they
        // wait until both exist again or clear runs.
        if (client.player == null || client.level == null || PENDING.isEmpty()) {
            return;
        }

        Iterator<PendingFeedback> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            PendingFeedback pending = iterator.next();
            pending.ageTicks++;

            // messageSent limits the chat line to one per entry. The check runs before the removal
            // check, and 16 is below 19, so every entry sends its message before it is dropped.
            if (!pending.messageSent && pending.ageTicks >= MESSAGE_TICK) {
                client.player.sendSystemMessage(
                        Component.literal(StorageLanguage.translate("[DS] Sortierung fertig. Verschobene Items: {count}", "count", pending.movedItems))
                );
                pending.messageSent = true;
            }

            if (pending.ageTicks >= EFFECT_END_TICKS) {
                iterator.remove();
                continue;
            }

            Vec3 target = pending.target;
            // Example: an entry at age 10 moves each particle 0.02 blocks, and at age 11 it moves
            // 0.85 blocks.
            double pullPerTick = pending.ageTicks >= EFFECT_FAST_PHASE_START_TICKS
                    ? EFFECT_FAST_PULL_PER_TICK
                    : EFFECT_SLOW_PULL_PER_TICK;

            for (MovingParticle particle : pending.particles) {
                Vec3 toward = target.subtract(particle.pos);
                double distance = toward.length();
                // Skipping near-zero distances avoids dividing by zero. Capping the step at the
                // distance lands a particle exactly on the target: one 0.3 blocks away under a
                // 0.85 pull moves only 0.3.
                if (distance > 1.0E-5D) {
                    double step = Math.min(pullPerTick, distance);
                    particle.pos = particle.pos.add(toward.scale(step / distance));
                }

                // Each tick adds a new zero-velocity spark at the tracked position; the motion
                // comes from moving that position, not from particle velocity.
                client.level.addParticle(ParticleTypes.ELECTRIC_SPARK, particle.pos.x, particle.pos.y, particle.pos.z, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    public static void clear() {
        PENDING.clear();
    }

    private static List<MovingParticle> createParticlesForTarget(Vec3 target) {
        RandomSource random = RandomSource.create();
        List<MovingParticle> particles = new ArrayList<>(EFFECT_PARTICLE_COUNT);

        for (int i = 0; i < EFFECT_PARTICLE_COUNT; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // The radius lies in [0.6, 3.0), so no particle starts within 0.6 blocks of the target
            // horizontally.
            double radius = 0.6D + random.nextDouble() * (EFFECT_RADIUS - 0.6D);
            double x = target.x + Math.cos(angle) * radius;
            double z = target.z + Math.sin(angle) * radius;
            // The height offset stays within ±0.6 blocks of the target height.
            double y = target.y + (random.nextDouble() - 0.5D) * EFFECT_SPAWN_Y_VARIATION;
            particles.add(new MovingParticle(new Vec3(x, y, z)));
        }

        return particles;
    }

    private static Vec3 singleChestCenter(BlockPos chestPos) {
        // Centered horizontally in the block and raised 0.6 above its base.
        return new Vec3(chestPos.getX() + 0.5D, chestPos.getY() + EFFECT_TARGET_Y_OFFSET, chestPos.getZ() + 0.5D);
    }

    private static Vec3 resolveChestTargetCenter(Minecraft client, BlockPos chestPos) {
        BlockState state = client.level.getBlockState(chestPos);
        // Non-chest blocks and single chests use their own center; ChestBlock.TYPE is only read
        // after the block is known to be a chest.
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return singleChestCenter(chestPos);
        }

        BlockPos connectedPos = ChestBlock.getConnectedBlockPos(chestPos, state);
        // If the other half is not loaded, this half's center is used instead.
        if (!client.level.isLoaded(connectedPos)) {
            return singleChestCenter(chestPos);
        }

        Vec3 a = singleChestCenter(chestPos);
        Vec3 b = singleChestCenter(connectedPos);
        // Midpoint of both halves: a chest at (10,64,5) joined to (11,64,5) gives (11.0, 64.6,
        // 5.5).
        return new Vec3((a.x + b.x) * 0.5D, (a.y + b.y) * 0.5D, (a.z + b.z) * 0.5D);
    }

    /**
     * Per-sort state. ageTicks and messageSent change during tick, while the target, count and
     * particle list are fixed at creation.
     */
    private static final class PendingFeedback {
        private final Vec3 target;
        private final int movedItems;
        private final List<MovingParticle> particles;
        private int ageTicks;
        private boolean messageSent;

        private PendingFeedback(Vec3 target, int movedItems, List<MovingParticle> particles) {
            this.target = target;
            this.movedItems = movedItems;
            this.particles = particles;
            this.ageTicks = 0;
            this.messageSent = false;
        }
    }

    /**
     * Vec3 is immutable, so tick moves a particle by reassigning pos.
     */
    private static final class MovingParticle {
        private Vec3 pos;

        private MovingParticle(Vec3 pos) {
            this.pos = pos;
        }
    }
}
