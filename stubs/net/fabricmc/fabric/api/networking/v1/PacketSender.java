// Stand-in for Fabric API (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.fabricmc.fabric.api.networking.v1;

/** Handed to JOIN listeners; this mod sends nothing through it. */
public interface PacketSender {
}
