// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.client.sounds;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final Minecraft client;

    public SoundManager(Minecraft client) {
        this.client = client;
    }

    public void play(SoundInstance sound) {
        client.print(String.format(Locale.ROOT, "[client sound] %s at %.1f %.1f %.1f", sound.getIdentifier(), sound.getX(), sound.getY(), sound.getZ()));
    }
}
