// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft client;

    public LocalPlayer(ClientLevel level, UUID uuid, Minecraft client) {
        super(level, uuid);
        this.client = client;
    }

    @Override
    public void sendSystemMessage(Component message) {
        client.print("[client chat] " + message.getString());
    }
}
