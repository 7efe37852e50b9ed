// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.world.phys;

/** What a ray ended on; a plain HitResult is a miss. */
public class HitResult {
}
