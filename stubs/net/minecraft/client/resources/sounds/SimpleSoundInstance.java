// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound at the centre of a block. */
public class SimpleSoundInstance implements SoundInstance {
    private final Identifier identifier;
    private final BlockPos pos;

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, BlockPos pos) {
        this.identifier = sound.location();
        this.pos = pos;
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public double getX() {
        return pos.getX() + 0.5;
    }

    @Override
    public double getY() {
        return pos.getY() + 0.5;
    }

    @Override
    public double getZ() {
        return pos.getZ() + 0.5;
    }
}
