// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.client.multiplayer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(Level serverLevel) {
        super(serverLevel);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        countParticles(particle, 1);
    }
}
