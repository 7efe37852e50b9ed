// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.client.multiplayer;

/** Handed to DISCONNECT listeners; this mod reads nothing from it. */
public class ClientPacketListener {
}
