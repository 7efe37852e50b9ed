/*
 * Server-side entry point that connects one shared StorageManager to the game's lifecycle. It
 * loads the configuration first, then registers the sort sound and the clientbound
 * SortResultPayload type. After that it hands command, block-use, block-attack, per-level
 * end-of-tick and player-join events to that manager's methods. The manager lives in a static
 * field, so every callback registered here acts on the same instance.
 */
package prilano.storage;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DanielsStorage implements ModInitializer {
    public static final String MOD_ID = "daniels-storage";
    public static final StorageManager STORAGE_MANAGER = new StorageManager();
    public static final Identifier SORT_SOUND_ID = Identifier.fromNamespaceAndPath(MOD_ID, "sort");
    public static final SoundEvent SORT_SOUND = SoundEvent.createVariableRangeEvent(SORT_SOUND_ID);
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // This runs before any handler below is registered, so settings are already loaded when
        // the first event reaches the manager.
        STORAGE_MANAGER.loadConfig();
        Registry.register(BuiltInRegistries.SOUND_EVENT, SORT_SOUND_ID, SORT_SOUND);
        // The payload type is registered on this side so the server can encode SortResultPayload,
        // and the client receiver listens for the same TYPE.
        PayloadTypeRegistry.clientboundPlay().register(SortResultPayload.TYPE, SortResultPayload.STREAM_CODEC);
        CommandRegistrationCallback.EVENT.register(STORAGE_MANAGER::registerCommands);
        UseBlockCallback.EVENT.register(STORAGE_MANAGER::onUseBlock);
        AttackBlockCallback.EVENT.register(STORAGE_MANAGER::onAttackBlock);
        ServerTickEvents.END_LEVEL_TICK.register(STORAGE_MANAGER::onWorldTick);
        // Every joining player has the manager's markers pushed to it at join time.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> STORAGE_MANAGER.syncMarkersToPlayer(handler.player));
        LOGGER.info("Daniels Storage initialized");
    }
}
