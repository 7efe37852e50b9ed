// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(Identifier.withDefaultNamespace("electric_spark"));
    public static final SimpleParticleType WAX_ON = new SimpleParticleType(Identifier.withDefaultNamespace("wax_on"));
    public static final SimpleParticleType END_ROD = new SimpleParticleType(Identifier.withDefaultNamespace("end_rod"));

    private ParticleTypes() {
    }
}
