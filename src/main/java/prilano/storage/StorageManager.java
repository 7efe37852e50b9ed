/*
 * Lets players mark a copper chest standing on a support block as a main chest and link nearby
 * chests and barrels to it. Pressing a button beside the main chest moves each stack into linked
 * containers that already hold that item. Selections come from /ds commands or a sneaking brush
 * click and reach the code through onUseBlock and onAttackBlock. onWorldTick times sessions out,
 * rechecks marked chests and support blocks, and keeps glowing block displays, text labels and
 * particle previews in step with that state. State sits in maps keyed by player UUID or ChestKey
 * (world id plus packed position), and mainChests is loaded lazily from a JSON file in the config
 * folder and fully rewritten on every save.
 */
package prilano.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

public class StorageManager {

    /**
     * Pretty printing makes the saved JSON readable, with one indented object per main chest.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DATA_FILE = "sample-storage-chests.json";
    /**
     * Block displays carrying this tag are deleted every 200 ticks by removeLegacyGlowMarkers, and
     * none of the shown code creates them.
     */
    private static final String LEGACY_MAIN_GLOW_TAG = "ds_main_marker";
    private static final String MAIN_LABEL_TAG = "ds_main_label";
    /**
     * Each main-chest label also gets this prefix followed by the decimal packed position, so
     * syncMainChestTags can tell which chest a label it finds in the world belongs to.
     */
    private static final String MAIN_LABEL_KEY_PREFIX = "ds_main_key_";
    private static final String CONNECTION_LABEL_TAG = "ds_connection_label";
    /**
     * The owner tag is this prefix plus the player's UUID, and the key tag is the next prefix plus
     * the packed container position. Together they let connection labels from different players at
     * one container stay apart.
     */
    private static final String CONNECTION_LABEL_OWNER_PREFIX = "ds_connection_owner_";
    private static final String CONNECTION_LABEL_KEY_PREFIX = "ds_connection_key_";
    private static final String LOOKUP_MARKER_TAG = "ds_lookup_marker";
    private static final String OUT_OF_RANGE_MARKER_TAG = "ds_out_of_range_marker";
    private static final String EDIT_RANGE_MARKER_TAG = "ds_edit_range_marker";
    /**
     * Wall-clock lifetime of pending selections and lookup sessions, 60 seconds. A successful add
     * or modify click restarts it through PendingSelection.refresh.
     */
    private static final long INTERACTION_TIMEOUT_MS = 60_000L;
    /**
     * At the normal 20 ticks per second, creating a main chest takes 10 seconds of continuous
     * brushing and entering brush edit mode takes 3.
     */
    private static final int BRUSH_CREATE_MAIN_TICKS = 200;
    private static final int BRUSH_EDIT_MODE_TICKS = 60;
    /**
     * Charge particles are sent on game ticks divisible by 4, so about five bursts per second.
     */
    private static final long BRUSH_CREATE_PARTICLE_INTERVAL_TICKS = 4L;
    private static final long RANGE_PREVIEW_INTERVAL_TICKS = 5L;
    private static final long SUPPORT_PREVIEW_DURATION_MS = 3_000L;
    private static final long OUT_OF_RANGE_MARKER_DURATION_MS = 5_000L;
    /**
     * Players within 24 blocks (squared distance 576) of a main chest's centre get support-change
     * messages and the temporary range preview.
     */
    private static final double SUPPORT_NOTIFY_DISTANCE_SQ = 24.0 * 24.0;
    /**
     * Preview particles are drawn only inside an 18-block sphere around the viewer's eyes. The
     * squared form avoids a square root for each particle.
     */
    private static final double RANGE_PREVIEW_LOCAL_DISTANCE = 18.0;
    private static final double RANGE_PREVIEW_LOCAL_DISTANCE_SQ = RANGE_PREVIEW_LOCAL_DISTANCE * RANGE_PREVIEW_LOCAL_DISTANCE;
    /**
     * Packed RGB value and size passed to DustParticleOptions for every range-preview particle.
     */
    private static final int RANGE_PREVIEW_COLOR = 0xFADF2D;
    private static final float RANGE_PREVIEW_SIZE = 1.15f;
    /**
     * While false, logDebug and logValidityDebugThrottled return at once, and the debug strings
     * they would print are still built by their callers.
     */
    private static final boolean DEBUG = false;
    private static final long DEBUG_VALIDITY_THROTTLE_MS = 3_000L;

    /**
     * Supplies command permission, maximum radius, per-player system limit, and the range and
     * connection count for each support block and chest size.
     */
    private final StorageConfig config = new StorageConfig();
    /**
     * The data file sits in a sample-storage subfolder of the config directory.
     * migrateLegacyDataFile moves an older copy from the config root into it.
     */
    private final Path dataPath = FabricLoader.getInstance().getConfigDir().resolve("sample-storage").resolve(DATA_FILE);
    /**
     * Each player has at most one armed selection, and beginSelection replaces any earlier one.
     * The map holds players in every world, so per-world syncs filter by the world id in mainKey.
     */
    private final Map<UUID, PendingSelection> pendingSelections = new HashMap<>();
    private final Map<UUID, BrushChargeSession> brushChargeSessions = new HashMap<>();
    private final Map<UUID, BrushEditSession> brushEditSessions = new HashMap<>();
    private final Map<UUID, LookupSession> lookupSessions = new HashMap<>();
    /**
     * Main-chest records, usually keyed by the lower-packed half of a double chest.
     * resolveMainChestRef also finds records stored under the other half.
     */
    private final Map<ChestKey, MainChestData> mainChests = new HashMap<>();
    /**
     * Last seen support result for each loaded main chest. syncSupportStates compares against it
     * to detect when a support block is added, removed or changed.
     */
    private final Map<ChestKey, SupportState> supportStates = new HashMap<>();
    private final Map<ChestKey, TemporaryRangePreview> supportPreviewSessions = new HashMap<>();
    private final Map<ChestKey, OutOfRangeHighlight> outOfRangeHighlights = new HashMap<>();
    /**
     * These caches hold the display entities this manager spawned. The sync methods update or
     * discard the cached entity instead of spawning a duplicate on every pass.
     */
    private final Map<ChestKey, Display.TextDisplay> mainChestLabelCache = new HashMap<>();
    private final Map<ConnectionLabelKey, Display.TextDisplay> connectionLabelCache = new HashMap<>();
    private final Map<ChestKey, Display.BlockDisplay> lookupMarkerCache = new HashMap<>();
    private final Map<ChestKey, Display.BlockDisplay> editRangeMarkerCache = new HashMap<>();
    private final Map<ChestKey, Display.BlockDisplay> outOfRangeMarkerCache = new HashMap<>();
    /**
     * World ids whose leftover tagged displays were already purged, so each world is purged once
     * per manager instance.
     */
    private final Set<String> initializedDisplayWorlds = new HashSet<>();
    /**
     * A concurrent map, unlike the others. It maps world plus position to the earliest time
     * another validity debug line may be logged.
     */
    private final Map<String, Long> validityDebugNextLogAtMs = new ConcurrentHashMap<>();
    /**
     * Set after the first loadData call, even one that failed, so a broken file is not reread on
     * every tick.
     */
    private boolean dataLoaded = false;

    public void loadConfig() {
        config.load();
    }

    private Component text(String key, Object... placeholders) {
        return Component.literal(tr(key, placeholders));
    }

    private String tr(String key, Object... placeholders) {
        return StorageLanguage.translate(key, placeholders);
    }

    private void send(ServerPlayer player, String key, Object... placeholders) {
        player.sendSystemMessage(text(key, placeholders));
    }

    /**
     * Per-tick driver for one world. Display purge and brush charging run every tick, most syncs
     * once a second (20 ticks), previews every 5 ticks, and the legacy sweep every 200 ticks.
     */
    public void onWorldTick(ServerLevel world) {
        long gameTime = world.getGameTime();
        // Runs before anything spawns displays, so leftovers saved with the world are discarded
        // before the caches start tracking new ones.
        initializeDisplayCaches(world);
        tickBrushInteractions(world, gameTime);
        // cleanupExpiredSessions walks every level itself, so it runs only from the overworld tick
        // to avoid doing that work once per dimension.
        if (world == world.getServer().overworld() && gameTime % 20L == 0L) {
            cleanupExpiredSessions(world.getServer());
        }
        if (gameTime % 200L == 0L) {
            removeLegacyGlowMarkers(world);
        }
        // Invalid main chests are dropped first so the later syncs do not spawn labels or markers
        // for chests that have just been removed.
        if (gameTime % 20L == 0L) {
            cleanupInvalidMainChests(world);
            syncSupportStates(world);
            syncMainChestTags(world);
            syncEditSessionLabels(world);
            syncEditRangeMarkers(world);
            syncLookupMarkers(world);
            syncOutOfRangeMarkers(world);
        }
        if (gameTime % RANGE_PREVIEW_INTERVAL_TICKS == 0L) {
            spawnEditRangePreview(world);
            spawnSupportChangePreviews(world);
        }
        if (gameTime % 100L == 0L) {
            syncWorldMarkersToPlayers(world);
        }
    }

    public void syncMarkersToPlayer(ServerPlayer player) {
        ensureDataLoaded();
    }

    /**
     * If the config forbids commands, nothing is registered, but the brush workflow in onUseBlock
     * and onAttackBlock still works. Each subcommand only arms a PendingSelection, and the real
     * action happens on the player's next right-click.
     */
    public void registerCommands(
        CommandDispatcher<CommandSourceStack> dispatcher,
        CommandBuildContext registryAccess,
        Commands.CommandSelection environment
    ) {
        if (!config.areCommandsAllowed()) {
            return;
        }

        dispatcher.register(
            literal("ds")
                .then(literal("main").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    beginSelection(player, SelectionMode.MAIN, 0, null);
                    send(player, "[DS] Rechtsklick auf die Copper-Main-Kiste. Single braucht 1, Double 2 Support-Bloecke darunter.");
                    return 1;
                }))
                .then(literal("remove").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    beginSelection(player, SelectionMode.REMOVE, 0, null);
                    send(player, "[DS] Rechtsklick auf die Main-Kiste, die entfernt werden soll.");
                    return 1;
                }))
                .then(literal("tag").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    beginSelection(player, SelectionMode.TAG, 0, null);
                    send(player, "[DS] Rechtsklick auf die Main-Kiste, um [MAIN]-Tag an/aus zu schalten.");
                    return 1;
                }))
                .then(literal("radius")
                    .then(argument("radius", IntegerArgumentType.integer(1, config.getMaxRadius())).executes(context -> {
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        int radius = IntegerArgumentType.getInteger(context, "radius");
                        beginSelection(player, SelectionMode.RADIUS, radius, null);
                        send(player, "[DS] Rechtsklick auf die markierte Main-Kiste fuer Radius {radius}.", "radius", radius);
                        return 1;
                    }))
                )
                .then(literal("add").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    beginSelection(player, SelectionMode.ADD_SELECT_MAIN, 0, null);
                    send(player, "[DS] Waehle zuerst die Main-Kiste aus, dann weitere Truhen oder Barrels.");
                    return 1;
                }).then(literal("stop").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    stopAddMode(player);
                    return 1;
                })))
                .then(literal("modify").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    beginSelection(player, SelectionMode.MODIFY_SELECT_MAIN, 0, null);
                    send(player, "[DS] Waehle die Main-Kiste aus, danach kannst du verbundene Ziele per Rechtsklick entfernen.");
                    return 1;
                }))
                .then(literal("lookup")
                    .then(literal("start").executes(context -> {
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        beginSelection(player, SelectionMode.LOOKUP_SELECT_MAIN, 0, null);
                        send(player, "[DS] Waehle die Main-Kiste fuer den Lookup aus.");
                        return 1;
                    }))
                    .then(literal("stop").executes(context -> {
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        stopLookup(player);
                        return 1;
                    }))
                )
        );
    }

    /**
     * Resolves a right-click in a fixed priority: an armed command selection first, then sneaking
     * with a brush, then a button next to a main chest. Returns PASS whenever none of them
     * consumes the click.
     */
    public InteractionResult onUseBlock(Player player, Level world, InteractionHand hand, BlockHitResult hitResult) {
        // Off-hand calls are ignored, so each physical click is processed once.
        if (world.isClientSide() || hand != InteractionHand.MAIN_HAND || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || !(world instanceof ServerLevel serverLevel)) {
            return InteractionResult.PASS;
        }

        ensureDataLoaded();
        BlockPos clickedPos = hitResult.getBlockPos();
        PendingSelection pendingSelection = pendingSelections.get(serverPlayer.getUUID());
        if (pendingSelection != null) {
            // A PASS here falls through to the brush and button handling. The selection handlers
            // shown return SUCCESS in every path reachable from their switch cases.
            InteractionResult result = handleSelection(serverPlayer, serverLevel, clickedPos, pendingSelection);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }

        InteractionResult brushResult = handleBrushUse(serverPlayer, serverLevel, hand, clickedPos);
        if (brushResult != InteractionResult.PASS) {
            return brushResult;
        }

        BlockState clickedState = serverLevel.getBlockState(clickedPos);
        // Returns PASS even after a sort, so the click still goes on to press the button normally.
        if (clickedState.getBlock() instanceof ButtonBlock && triggerButtonSort(serverPlayer, serverLevel, clickedPos)) {
            return InteractionResult.PASS;
        }

        return InteractionResult.PASS;
    }

    /**
     * Left-clicking a main chest with a brush toggles the lookup highlight for that chest, and
     * returning SUCCESS consumes the click. Every other attack passes through untouched.
     */
    public InteractionResult onAttackBlock(Player player, Level world, InteractionHand hand, BlockPos pos, Direction direction) {
        if (world.isClientSide() || hand != InteractionHand.MAIN_HAND || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || !(world instanceof ServerLevel serverLevel)) {
            return InteractionResult.PASS;
        }
        if (!isBrushEquipped(serverPlayer)) {
            return InteractionResult.PASS;
        }
        MainChestRef ref = resolveMainChestRef(serverLevel, pos);
        if (ref == null) {
            return InteractionResult.PASS;
        }
        toggleLookup(serverPlayer, serverLevel, ref.key);
        return InteractionResult.SUCCESS;
    }

    /**
     * An expired selection still consumes the click and only tells the player it timed out.
     * Otherwise the click is routed by mode, and every main-chest-based mode shares
     * handleMainChestSelection.
     */
    private InteractionResult handleSelection(ServerPlayer player, ServerLevel world, BlockPos clickedPos, PendingSelection pendingSelection) {
        if (pendingSelection.isExpired()) {
            expireSelection(player, pendingSelection);
            pendingSelections.remove(player.getUUID());
            syncEditSessionLabels(world);
            return InteractionResult.SUCCESS;
        }

        return switch (pendingSelection.mode) {
            case MAIN -> handleMainSelection(player, world, clickedPos);
            case RADIUS, REMOVE, TAG, ADD_SELECT_MAIN, MODIFY_SELECT_MAIN, LOOKUP_SELECT_MAIN ->
                handleMainChestSelection(player, world, clickedPos, pendingSelection);
            case ADD_TARGETS -> handleAddTargetSelection(player, world, clickedPos, pendingSelection);
            case MODIFY_TARGETS -> handleModifyTargetSelection(player, world, clickedPos, pendingSelection);
        };
    }

    /**
     * Needs a brush in the main hand while sneaking. In an active brush edit session the click
     * toggles links. Otherwise a marked main chest starts a 60-tick edit charge, and an unmarked
     * copper chest starts a 200-tick creation charge.
     */
    private InteractionResult handleBrushUse(ServerPlayer player, ServerLevel world, InteractionHand hand, BlockPos clickedPos) {
        if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown() || !isBrushEquipped(player)) {
            return InteractionResult.PASS;
        }

        BrushEditSession editSession = brushEditSessions.get(player.getUUID());
        if (editSession != null) {
            // Clicks on any main chest are swallowed in edit mode, so a main chest is never
            // offered as a link target here.
            if (resolveMainChestRef(world, clickedPos) != null) {
                return InteractionResult.SUCCESS;
            }
            return toggleBrushLinkedTarget(player, world, clickedPos, editSession);
        }

        MainChestRef mainRef = resolveMainChestRef(world, clickedPos);
        if (mainRef != null) {
            // Charges toward the position the record is stored under. isBrushChargeStillValid
            // compares the normalized looked-at position with it, so it matches as long as the
            // stored half is the normalized half.
            startBrushCharge(player, world, hand, BlockPos.of(mainRef.key.pos), BrushChargeMode.ENTER_EDIT, BRUSH_EDIT_MODE_TICKS);
            return InteractionResult.SUCCESS;
        }

        if (!isSupportedMainChestBlock(world.getBlockState(clickedPos))) {
            return InteractionResult.PASS;
        }

        // The normalized position lets the player look at either half of a double chest without
        // breaking the charge.
        startBrushCharge(player, world, hand, normalizeContainerPos(world, clickedPos), BrushChargeMode.CREATE_MAIN, BRUSH_CREATE_MAIN_TICKS);
        return InteractionResult.SUCCESS;
    }

    /**
     * Brush edit counterpart of the add and modify selections in one click. An already linked
     * container is unlinked, and any other container is linked if the support, the connection
     * limit and the radius allow it. Clicks on non-containers or on the main chest itself are
     * consumed silently.
     */
    private InteractionResult toggleBrushLinkedTarget(ServerPlayer player, ServerLevel world, BlockPos clickedPos, BrushEditSession editSession) {
        MainChestData data = mainChests.get(editSession.mainKey);
        if (data == null) {
            brushEditSessions.remove(player.getUUID());
            syncEditSessionLabels(world);
            send(player, "[DS] Brush-Modus beendet, Main-Kiste nicht mehr vorhanden.");
            return InteractionResult.SUCCESS;
        }

        Container inventory = getStorageContainer(world, clickedPos);
        if (inventory == null) {
            return InteractionResult.SUCCESS;
        }

        BlockPos targetPos = normalizeContainerPos(world, clickedPos);
        BlockPos mainPos = BlockPos.of(editSession.mainKey.pos);
        if (overlapsContainer(world, targetPos, getSourcePositions(world, mainPos))) {
            return InteractionResult.SUCCESS;
        }

        // Removing a link needs no valid support block, so links can still be trimmed while
        // sorting is paused.
        int linkedIndex = findLinkedContainerIndex(world, data.linkedContainers, targetPos);
        if (linkedIndex >= 0) {
            data.linkedContainers.remove(linkedIndex);
            saveData();
            syncEditSessionLabels(world);
            syncLookupMarkers(world);
            send(player, "[DS] Verbindung entfernt.");
            return InteractionResult.SUCCESS;
        }

        SupportSetup supportSetup = resolveSupportSetup(world, mainPos);
        if (supportSetup == null) {
            send(player, "[DS] Support-Block fehlt oder ist ungueltig. Neue Ziele koennen aktuell nicht hinzugefuegt werden.");
            return InteractionResult.SUCCESS;
        }

        // The limit is checked before the radius, so a full system reports the limit even for
        // far-away containers.
        if (data.linkedContainers.size() >= supportSetup.maxTargets) {
            send(player, "[DS] Max. Verbindungen erreicht: {max}", "max", supportSetup.maxTargets);
            return InteractionResult.SUCCESS;
        }

        int effectiveRadius = getEffectiveRadius(data, supportSetup);
        if (!isWithinCube(mainPos, targetPos, effectiveRadius)) {
            send(player, "[DS] Dieser Container liegt ausserhalb des aktuellen Radius.");
            return InteractionResult.SUCCESS;
        }

        data.linkedContainers.add(targetPos.asLong());
        saveData();
        syncEditSessionLabels(world);
        send(player, "[DS] Container hinzugefuegt. {count}/{max}", "count", data.linkedContainers.size(), "max", supportSetup.maxTargets);
        return InteractionResult.SUCCESS;
    }

    /**
     * Ticks brush state only for players currently in this world. Players in another dimension are
     * skipped here and handled by that world's tick. Sessions of players who are offline are
     * dropped by whichever world sees them first.
     */
    private void tickBrushInteractions(ServerLevel world, long gameTime) {
        Iterator<Map.Entry<UUID, BrushEditSession>> editIterator = brushEditSessions.entrySet().iterator();
        while (editIterator.hasNext()) {
            Map.Entry<UUID, BrushEditSession> entry = editIterator.next();
            ServerPlayer player = world.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                editIterator.remove();
                continue;
            }
            if (player.level() != world) {
                continue;
            }
            // Putting the brush away is the only way shown to end an edit session besides logging
            // out or losing the main chest.
            if (!isBrushEquipped(player)) {
                editIterator.remove();
                syncEditSessionLabels(world);
                send(player, "[DS] Brush-Modus beendet.");
            }
        }

        Iterator<Map.Entry<UUID, BrushChargeSession>> iterator = brushChargeSessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, BrushChargeSession> entry = iterator.next();
            ServerPlayer player = world.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }
            if (player.level() != world) {
                continue;
            }

            BrushChargeSession session = entry.getValue();
            // Any interruption cancels the charge completely. Starting again begins from zero
            // because a new session gets a new start tick.
            if (!isBrushChargeStillValid(player, world, session)) {
                clearBrushProgress(player);
                iterator.remove();
                continue;
            }

            // Example: a CREATE_MAIN session started at tick 1000 and checked at tick 1074 has 74
            // elapsed ticks, so progress is 74/200 = 0.37.
            int elapsedTicks = (int) (gameTime - session.startTick);
            double progress = Math.min(1.0, elapsedTicks / (double) session.requiredTicks);
            showBrushProgress(player, session.mode.progressLabel, progress);

            // With progress 0.37 the stage is floor(3.7) = 3. A click sound plays only when the
            // stage rises, so at most about 11 sounds per charge.
            int progressStage = Math.min(10, (int) Math.floor(progress * 10.0));
            if (progressStage > session.lastSoundStage) {
                session.lastSoundStage = progressStage;
                playBrushChargeSound(world, player, progressStage);
            }

            if (session.mode == BrushChargeMode.CREATE_MAIN && gameTime % BRUSH_CREATE_PARTICLE_INTERVAL_TICKS == 0L) {
                spawnBrushCreateParticles(world, session.targetPos, progress);
            } else if (session.mode == BrushChargeMode.ENTER_EDIT && gameTime % BRUSH_CREATE_PARTICLE_INTERVAL_TICKS == 0L) {
                spawnBrushEditChargeParticles(world, session.targetPos, progress);
            }

            // Completes on the first tick where elapsed ticks reach the requirement. The session
            // is removed right after, so completion runs once.
            if (elapsedTicks < session.requiredTicks) {
                continue;
            }

            clearBrushProgress(player);
            completeBrushCharge(player, world, session);
            iterator.remove();
        }
    }

    /**
     * A charge stays alive only while the player keeps sneaking, keeps using the brush and keeps
     * looking, within 5 blocks, at the same container as when the charge began.
     */
    private boolean isBrushChargeStillValid(ServerPlayer player, ServerLevel world, BrushChargeSession session) {
        if (!isBrushEquipped(player) || !player.isShiftKeyDown() || !player.isUsingItem()) {
            return false;
        }

        // Block-only ray pick with fluids ignored. Anything other than a block hit, such as air,
        // fails the check.
        HitResult hitResult = player.pick(5.0, 0.0f, false);
        if (!(hitResult instanceof BlockHitResult blockHitResult)) {
            return false;
        }

        BlockPos lookedPos = normalizeBrushTarget(world, blockHitResult.getBlockPos());
        return lookedPos.equals(session.targetPos);
    }

    /**
     * Positions that are not chests or barrels come back unchanged, so only containers are folded
     * to their normalized half.
     */
    private BlockPos normalizeBrushTarget(ServerLevel world, BlockPos pos) {
        Container container = getStorageContainer(world, pos);
        if (container == null) {
            return pos;
        }
        return normalizeContainerPos(world, pos);
    }

    /**
     * Repeating the same click on the same target keeps the running session and its progress. A
     * different mode or target replaces it and restarts the count.
     */
    private void startBrushCharge(ServerPlayer player, ServerLevel world, InteractionHand hand, BlockPos targetPos, BrushChargeMode mode, int requiredTicks) {
        BrushChargeSession existing = brushChargeSessions.get(player.getUUID());
        if (existing != null && existing.mode == mode && existing.targetPos.equals(targetPos)) {
            return;
        }

        // Puts the brush into the using-item state that isBrushChargeStillValid requires on every
        // following tick.
        player.startUsingItem(hand);
        brushChargeSessions.put(player.getUUID(), new BrushChargeSession(mode, targetPos, world.getGameTime(), requiredTicks));
        playBrushChargeSound(world, player, 0);
    }

    /**
     * CREATE_MAIN reuses the same validation as /ds main, including the copper check, support
     * check and owner limit. ENTER_EDIT looks the main chest up again because it may have been
     * unmarked while charging.
     */
    private void completeBrushCharge(ServerPlayer player, ServerLevel world, BrushChargeSession session) {
        world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.1f);
        if (session.mode == BrushChargeMode.CREATE_MAIN) {
            handleMainSelection(player, world, session.targetPos);
            return;
        }

        MainChestRef ref = resolveMainChestRef(world, session.targetPos);
        if (ref == null) {
            send(player, "[DS] Diese Kiste ist nicht als Main-Kiste markiert.");
            return;
        }

        brushEditSessions.put(player.getUUID(), new BrushEditSession(ref.key));
        syncEditSessionLabels(world);
        send(player, "[DS] Brush-Modus aktiv. Nimm den Brush aus der Hand, um ihn zu beenden.");
    }

    /**
     * Example: progress 0.37 gives percent 37 and ceil(3.7) = 4 filled cells, so the bar shows
     * four full blocks, six shaded blocks and 37%.
     */
    private void showBrushProgress(ServerPlayer player, String label, double progress) {
        int barLength = 10;
        int percent = (int) Math.round(progress * 100.0);
        int filled = Math.min(barLength, (int) Math.ceil(percent / 10.0));
        StringBuilder builder = new StringBuilder();
        builder.append("[DS] ").append(tr(label)).append(' ');
        for (int i = 0; i < barLength; i++) {
            builder.append(i < filled ? '\u2588' : '\u2592');
        }
        builder.append(' ').append(percent).append('%');
        player.sendOverlayMessage(Component.literal(builder.toString()));
    }

    private void clearBrushProgress(ServerPlayer player) {
        player.sendOverlayMessage(Component.empty());
    }

    /**
     * Pitch rises by 0.05 per stage, from 0.55 at stage 0 to 1.05 at stage 10. Stage 3, for
     * example, plays at 0.70.
     */
    private void playBrushChargeSound(ServerLevel world, ServerPlayer player, int stage) {
        float pitch = 0.55f + stage * 0.05f;
        world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.UI_BUTTON_CLICK, SoundSource.PLAYERS, 0.35f, pitch);
    }

    private boolean isBrushEquipped(ServerPlayer player) {
        return player.getMainHandItem().is(Items.BRUSH);
    }

    /**
     * Marks a copper chest as main, or re-marks it, after checking its support. Any failure clears
     * the pending selection so the player must arm it again. Brush completion also calls this, and
     * there removing a missing selection does nothing.
     */
    private InteractionResult handleMainSelection(ServerPlayer player, ServerLevel world, BlockPos clickedPos) {
        BlockState state = world.getBlockState(clickedPos);
        if (!isSupportedMainChestBlock(state)) {
            pendingSelections.remove(player.getUUID());
            send(player, "[DS] Main-Kiste muss eine Copper Chest sein.");
            return InteractionResult.SUCCESS;
        }

        SupportSetup supportSetup = resolveSupportSetup(world, clickedPos);
        if (supportSetup == null) {
            pendingSelections.remove(player.getUUID());
            send(player, "[DS] Single braucht 1 Support-Block darunter, Double 2 gleiche Support-Bloecke unter beiden Haelften.");
            return InteractionResult.SUCCESS;
        }

        ChestKey newKey = chestKey(world, clickedPos);

        MainChestRef existingRef = resolveMainChestRef(world, clickedPos);
        MainChestData data;
        if (existingRef != null) {
            data = existingRef.data;
            // If the chest was found under a different key, such as the other half after it became
            // a double chest, the record moves to the normalized key and keeps its links and
            // settings.
            if (!existingRef.key.equals(newKey)) {
                mainChests.remove(existingRef.key);
            }
        } else {
            int maxStorageSystems = config.getMaxStorageSystemsPerPlayer();
            int ownedSystems = countOwnedStorageSystems(player.getUUID());
            // A maximum of 0 or less means no limit. Re-marking an existing chest skips the check,
            // so it cannot be refused for being over the limit.
            if (maxStorageSystems > 0 && ownedSystems >= maxStorageSystems) {
                pendingSelections.remove(player.getUUID());
                send(player, "[DS] Du hast bereits {owned}/{max} Storage-Systeme erstellt.", "owned", ownedSystems, "max", maxStorageSystems);
                return InteractionResult.SUCCESS;
            }
            data = new MainChestData(true, new ArrayList<>(), 0, player.getUUID());
        }
        mainChests.put(newKey, data);
        // Stores a baseline right away, so the next syncSupportStates compares later support
        // changes against this setup.
        supportStates.put(newKey, SupportState.from(data, supportSetup));
        pendingSelections.remove(player.getUUID());
        saveData();
        ensureMainChestTag(world, BlockPos.of(newKey.pos));
        syncWorldMarkersToPlayers(world);
        logDebug("set MAIN keyPos=" + BlockPos.of(newKey.pos) + " world=" + getWorldId(world) + " radius=" + supportSetup.radius + " support=" + BuiltInRegistries.BLOCK.getKey(supportSetup.supportBlock));
        send(player, "[DS] Main-Kiste gesetzt. Radius: {radius}, max. Verbindungen: {max}", "radius", supportSetup.radius, "max", supportSetup.maxTargets);
        return InteractionResult.SUCCESS;
    }

    /**
     * Handles every mode that starts by clicking an existing main chest. A click on anything that
     * is not a marked main chest cancels the selection.
     */
    private InteractionResult handleMainChestSelection(ServerPlayer player, ServerLevel world, BlockPos clickedPos, PendingSelection pendingSelection) {
        MainChestRef ref = resolveMainChestRef(world, clickedPos);
        if (ref == null) {
            pendingSelections.remove(player.getUUID());
            send(player, "[DS] Diese Kiste ist nicht als Main-Kiste markiert.");
            return InteractionResult.SUCCESS;
        }

        MainChestData data = ref.data;
        switch (pendingSelection.mode) {
            case RADIUS -> {
                // The custom radius is stored without a support block and overrides the support
                // radius from now on, whether larger or smaller.
                data.customRadius = pendingSelection.radius;
                pendingSelections.remove(player.getUUID());
                saveData();
                SupportSetup supportSetup = resolveSupportSetup(world, BlockPos.of(ref.key.pos));
                // With no valid support, the shown limit comes from the iron fallback in
                // estimateSupportSetupFromChest rather than from the real support.
                int maxTargets = supportSetup != null ? supportSetup.maxTargets : estimateSupportSetupFromChest(world, BlockPos.of(ref.key.pos)).maxTargets;
                send(player, "[DS] Radius gesetzt: {radius}. Max. Verbindungen: {max}", "radius", pendingSelection.radius, "max", maxTargets);
                return InteractionResult.SUCCESS;
            }
            // Clears every derived map for this chest. Only the acting player's lookup is
            // cancelled, and other players' lookups on this chest lose their markers at the next
            // sync because the record is gone.
            case REMOVE -> {
                mainChests.remove(ref.key);
                supportStates.remove(ref.key);
                supportPreviewSessions.remove(ref.key);
                outOfRangeHighlights.remove(ref.key);
                pendingSelections.remove(player.getUUID());
                if (lookupSessions.remove(player.getUUID()) != null) {
                    syncLookupMarkers(world);
                }
                saveData();
                removeMainChestTag(world, BlockPos.of(ref.key.pos));
                syncEditSessionLabels(world);
                syncWorldMarkersToPlayers(world);
                logDebug("remove MAIN keyPos=" + BlockPos.of(ref.key.pos) + " world=" + ref.key.worldId);
                send(player, "[DS] Main-Kiste entfernt.");
                return InteractionResult.SUCCESS;
            }
            case TAG -> {
                data.showTag = !data.showTag;
                pendingSelections.remove(player.getUUID());
                saveData();
                if (data.showTag) {
                    ensureMainChestTag(world, BlockPos.of(ref.key.pos));
                } else {
                    removeMainChestTag(world, BlockPos.of(ref.key.pos));
                }
                send(player, "[DS] [MAIN]-Tag ist jetzt {state}.", "state", tr(data.showTag ? "AN" : "AUS"));
                return InteractionResult.SUCCESS;
            }
            case ADD_SELECT_MAIN -> {
                SupportSetup supportSetup = resolveSupportSetup(world, BlockPos.of(ref.key.pos));
                // The selection is left in ADD_SELECT_MAIN, so the player can place a support
                // block and click again until the 60 seconds run out.
                if (supportSetup == null) {
                    send(player, "[DS] Add ist nur mit gueltigem Support-Block unter der Main-Kiste moeglich.");
                    return InteractionResult.SUCCESS;
                }
                // The mode switches to ADD_TARGETS with a fresh 60-second window, and from then on
                // clicks are treated as containers to link.
                pendingSelections.put(player.getUUID(), PendingSelection.timeout(SelectionMode.ADD_TARGETS, 0, ref.key));
                syncEditSessionLabels(world);
                send(player, "[DS] Add-Modus aktiv. Radius: {radius}, max. Verbindungen: {max}. Rechtsklick auf Truhen oder Barrels zum Verbinden.", "radius", getEffectiveRadius(ref.data, supportSetup), "max", supportSetup.maxTargets);
                return InteractionResult.SUCCESS;
            }
            case MODIFY_SELECT_MAIN -> {
                pendingSelections.put(player.getUUID(), PendingSelection.timeout(SelectionMode.MODIFY_TARGETS, 0, ref.key));
                syncEditSessionLabels(world);
                SupportSetup supportSetup = resolveSupportSetup(world, BlockPos.of(ref.key.pos));
                // With no support, the shown radius is the raw custom radius, which is 0 when none
                // was set.
                int shownRadius = supportSetup != null ? getEffectiveRadius(ref.data, supportSetup) : ref.data.customRadius;
                int maxTargets = supportSetup != null ? supportSetup.maxTargets : estimateSupportSetupFromChest(world, BlockPos.of(ref.key.pos)).maxTargets;
                send(player, "[DS] Modify-Modus aktiv. Radius: {radius}, max. Verbindungen: {max}. Rechtsklick auf verbundene Ziele zum Entfernen.", "radius", shownRadius, "max", maxTargets);
                return InteractionResult.SUCCESS;
            }
            case LOOKUP_SELECT_MAIN -> {
                pendingSelections.remove(player.getUUID());
                startLookup(player, world, ref.key);
                return InteractionResult.SUCCESS;
            }
            default -> {
                return InteractionResult.PASS;
            }
        }
    }

    /**
     * Each click is checked in order: main chest still exists, support valid, click on a chest or
     * barrel, not the main chest itself, not already linked, under the connection limit, and
     * inside the cube radius. Only the duplicate and success outcomes restart the 60-second
     * timeout.
     */
    private InteractionResult handleAddTargetSelection(ServerPlayer player, ServerLevel world, BlockPos clickedPos, PendingSelection pendingSelection) {
        MainChestData data = mainChests.get(pendingSelection.mainKey);
        if (data == null) {
            pendingSelections.remove(player.getUUID());
            syncEditSessionLabels(world);
            send(player, "[DS] Die ausgewaehlte Main-Kiste existiert nicht mehr.");
            return InteractionResult.SUCCESS;
        }

        SupportSetup supportSetup = resolveSupportSetup(world, BlockPos.of(pendingSelection.mainKey.pos));
        if (supportSetup == null) {
            send(player, "[DS] Support-Block fehlt oder ist ungueltig. Add ist aktuell nicht moeglich.");
            return InteractionResult.SUCCESS;
        }

        Container inventory = getStorageContainer(world, clickedPos);
        if (inventory == null) {
            send(player, "[DS] Das ist keine unterstuetzte Truhe oder Barrel.");
            return InteractionResult.SUCCESS;
        }

        BlockPos mainPos = BlockPos.of(pendingSelection.mainKey.pos);
        BlockPos targetPos = normalizeContainerPos(world, clickedPos);
        if (overlapsContainer(world, targetPos, getSourcePositions(world, mainPos))) {
            send(player, "[DS] Die Main-Kiste kann nicht zu sich selbst hinzugefuegt werden.");
            return InteractionResult.SUCCESS;
        }
        if (findLinkedContainerIndex(world, data.linkedContainers, targetPos) >= 0) {
            pendingSelections.put(player.getUUID(), pendingSelection.refresh());
            send(player, "[DS] Dieser Container ist bereits verbunden.");
            return InteractionResult.SUCCESS;
        }
        if (data.linkedContainers.size() >= supportSetup.maxTargets) {
            send(player, "[DS] Max. Verbindungen erreicht: {max}", "max", supportSetup.maxTargets);
            return InteractionResult.SUCCESS;
        }

        int effectiveRadius = getEffectiveRadius(data, supportSetup);
        if (!isWithinCube(mainPos, targetPos, effectiveRadius)) {
            send(player, "[DS] Dieser Container liegt ausserhalb des aktuellen Radius.");
            return InteractionResult.SUCCESS;
        }

        data.linkedContainers.add(targetPos.asLong());
        pendingSelections.put(player.getUUID(), pendingSelection.refresh());
        saveData();
        syncEditSessionLabels(world);
        // The new entry is appended to the end, so its label number equals the new count. Both
        // placeholders get the same value.
        send(player, "[DS] Container hinzugefuegt. [DS: {index}] {count}/{max}", "index", data.linkedContainers.size(), "count", data.linkedContainers.size(), "max", supportSetup.maxTargets);
        return InteractionResult.SUCCESS;
    }

    /**
     * Unlinks the clicked container whichever half is clicked. Unlike adding, no support check is
     * made, so links can be removed while the support is missing.
     */
    private InteractionResult handleModifyTargetSelection(ServerPlayer player, ServerLevel world, BlockPos clickedPos, PendingSelection pendingSelection) {
        MainChestData data = mainChests.get(pendingSelection.mainKey);
        if (data == null) {
            pendingSelections.remove(player.getUUID());
            syncEditSessionLabels(world);
            send(player, "[DS] Die ausgewaehlte Main-Kiste existiert nicht mehr.");
            return InteractionResult.SUCCESS;
        }

        Container inventory = getStorageContainer(world, clickedPos);
        if (inventory == null) {
            send(player, "[DS] Das ist keine unterstuetzte Truhe oder Barrel.");
            return InteractionResult.SUCCESS;
        }

        BlockPos targetPos = normalizeContainerPos(world, clickedPos);
        int linkedIndex = findLinkedContainerIndex(world, data.linkedContainers, targetPos);
        if (linkedIndex < 0) {
            send(player, "[DS] Dieser Container ist nicht mit der Main-Kiste verbunden.");
            return InteractionResult.SUCCESS;
        }

        data.linkedContainers.remove(linkedIndex);
        pendingSelections.put(player.getUUID(), pendingSelection.refresh());
        saveData();
        syncEditSessionLabels(world);
        syncLookupMarkers(world);
        send(player, "[DS] Verbindung entfernt.");
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns true when the button touches a main chest and the click was handled, even if nothing
     * moved. Returns false when the button is already powered or no main chest is adjacent.
     */
    private boolean triggerButtonSort(ServerPlayer player, ServerLevel world, BlockPos buttonPos) {
        BlockState buttonState = world.getBlockState(buttonPos);
        // A button that is already powered is skipped, so clicking a pressed button does not sort
        // again.
        if (buttonState.getValue(BlockStateProperties.POWERED)) {
            return false;
        }

        ChestTarget target = findAdjacentMainChest(world, buttonPos);
        if (target == null) {
            return false;
        }
        // Only the chest's block type is checked here. If it is no longer a copper chest, the
        // record is dropped on the spot instead of waiting for the periodic cleanup.
        if (!isMarkedChestStillValid(world, target.pos)) {
            mainChests.remove(target.key);
            saveData();
            removeMainChestTag(world, target.pos);
            syncWorldMarkersToPlayers(world);
            logDebug("auto-remove MAIN from button-check keyPos=" + target.pos + " world=" + target.key.worldId);
            send(player, "[DS] Main-Kiste ist nicht mehr gueltig und wurde entmarkiert.");
            return true;
        }

        Container source = getStorageContainer(world, target.pos);
        if (source == null) {
            send(player, "[DS] Main-Kiste nicht geladen oder ungueltig.");
            return true;
        }

        SupportSetup supportSetup = resolveSupportSetup(world, target.pos);
        if (supportSetup == null) {
            send(player, "[DS] Support-Block fehlt oder ist ungueltig. Einsortieren pausiert.");
            return true;
        }

        Set<Long> sourcePositions = getSourcePositions(world, target.pos);
        // Sorting uses the effective radius, so linked containers outside a shrunken radius stay
        // linked but receive nothing.
        List<ContainerTarget> destinations = collectDestinationContainers(world, target.pos, target.data, getEffectiveRadius(target.data, supportSetup), source, sourcePositions);
        if (destinations.isEmpty()) {
            send(player, "[DS] Items konnten nicht zugeordnet werden.");
            return true;
        }

        int moved = sortItems(source, destinations);
        if (moved <= 0) {
            send(player, "[DS] Items konnten nicht zugeordnet werden.");
            return true;
        }
        // The main container is marked changed only after a successful move. moveStackToContainer
        // has already marked each destination it changed.
        source.setChanged();
        notifyPlayersNearMainChest(world, target.pos, moved);
        return true;
    }

    /**
     * Checks the four horizontal neighbours and then the block below, never above. The first main
     * chest found in that order wins.
     */
    private ChestTarget findAdjacentMainChest(ServerLevel world, BlockPos buttonPos) {
        Direction[] searchDirections = new Direction[]{
            Direction.NORTH,
            Direction.SOUTH,
            Direction.EAST,
            Direction.WEST,
            Direction.DOWN
        };

        for (Direction direction : searchDirections) {
            BlockPos possibleChestPos = buttonPos.relative(direction);
            MainChestRef ref = resolveMainChestRef(world, possibleChestPos);
            if (ref != null) {
                return new ChestTarget(BlockPos.of(ref.key.pos), ref.key, ref.data);
            }
        }
        return null;
    }

    /**
     * Builds the sort targets from the stored links. Links outside the radius, in unloaded chunks,
     * overlapping the main chest, no longer a container, or the same Container object as one
     * already added are skipped. The rest are ordered nearest first.
     */
    private List<ContainerTarget> collectDestinationContainers(ServerLevel world, BlockPos mainPos, MainChestData data, int radius, Container source, Set<Long> sourcePositions) {
        List<ContainerTarget> targets = new ArrayList<>();
        Set<Container> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (long linkedPosLong : data.linkedContainers) {
            BlockPos linkedPos = BlockPos.of(linkedPosLong);
            if (!isWithinCube(mainPos, linkedPos, radius)) {
                continue;
            }
            if (!world.isLoaded(linkedPos)) {
                continue;
            }
            if (overlapsContainer(world, linkedPos, sourcePositions)) {
                continue;
            }

            Container container = getStorageContainer(world, linkedPos);
            // The identity set drops any container object already collected, so one container is
            // never filled twice in a single sort.
            if (container == null || container == source || !seen.add(container)) {
                continue;
            }
            targets.add(new ContainerTarget(linkedPos, container));
        }

        // Example: links at offsets (3,0,4) and (1,1,1) have squared distances 25 and 3, so the
        // second is filled first.
        targets.sort(Comparator.comparingLong(target -> distanceSq(mainPos, target.pos)));
        return targets;
    }

    /**
     * Slot by slot, moves each stack of the main container only into destinations that already
     * hold the same item with the same components. Destinations are tried nearest first. Returns
     * the total number of items moved.
     */
    private int sortItems(Container source, List<ContainerTarget> destinations) {
        int movedTotal = 0;

        for (int slot = 0; slot < source.getContainerSize(); slot++) {
            ItemStack sourceStack = source.getItem(slot);
            if (sourceStack.isEmpty()) {
                continue;
            }

            // Works on a copy and writes the remainder back only if its count changed, so
            // untouched slots are never rewritten.
            ItemStack workingStack = sourceStack.copy();
            int before = workingStack.getCount();
            // The one-item sample is used for matching, so a destination qualifies whatever its
            // stack sizes are.
            ItemStack typeSample = workingStack.copyWithCount(1);
            for (ContainerTarget target : destinations) {
                if (workingStack.isEmpty()) {
                    break;
                }
                if (!containsItemType(target.container, typeSample)) {
                    continue;
                }
                movedTotal += moveStackToContainer(workingStack, target.container, typeSample);
            }
            if (workingStack.getCount() != before) {
                source.setItem(slot, workingStack);
            }
        }

        return movedTotal;
    }

    /**
     * Fills existing matching stacks first, then empty slots the destination accepts. Example: 40
     * items into a container holding 50 of them with a limit of 64 first tops that stack up by 14,
     * then puts the remaining 26 into the first allowed empty slot. The passed stack is shrunk as
     * items move.
     */
    private int moveStackToContainer(ItemStack sourceStack, Container destination, ItemStack typeSample) {
        int moved = 0;

        for (int slot = 0; slot < destination.getContainerSize() && !sourceStack.isEmpty(); slot++) {
            ItemStack destinationStack = destination.getItem(slot);
            if (destinationStack.isEmpty() || !ItemStack.isSameItemSameComponents(destinationStack, typeSample)) {
                continue;
            }

            // The tighter of the container's limit and the item's own limit applies. For an item
            // that stacks to 16, a slot holding 12 has 4 free.
            int maxCount = Math.min(destination.getMaxStackSize(destinationStack), destinationStack.getMaxStackSize());
            int space = maxCount - destinationStack.getCount();
            if (space <= 0) {
                continue;
            }

            int toMove = Math.min(space, sourceStack.getCount());
            ItemStack updatedDestinationStack = destinationStack.copy();
            updatedDestinationStack.grow(toMove);
            destination.setItem(slot, updatedDestinationStack);
            sourceStack.shrink(toMove);
            moved += toMove;
        }

        for (int slot = 0; slot < destination.getContainerSize() && !sourceStack.isEmpty(); slot++) {
            ItemStack destinationStack = destination.getItem(slot);
            if (!destinationStack.isEmpty()) {
                continue;
            }
            // canPlaceItem lets the destination refuse an empty slot for this item. The slot is
            // then skipped and the next empty one is tried.
            if (!destination.canPlaceItem(slot, sourceStack)) {
                continue;
            }

            // A full stack never goes into one empty slot beyond its limit. The loop carries the
            // rest into further empty slots.
            int maxCount = Math.min(destination.getMaxStackSize(sourceStack), sourceStack.getMaxStackSize());
            int toMove = Math.min(maxCount, sourceStack.getCount());
            destination.setItem(slot, sourceStack.copyWithCount(toMove));
            sourceStack.shrink(toMove);
            moved += toMove;
        }

        if (moved > 0) {
            destination.setChanged();
        }
        return moved;
    }

    private boolean containsItemType(Container container, ItemStack sample) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, sample)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chest blocks resolve to their container, which for a double chest covers both halves.
     * Barrels are found through their block entity. Every other block gives null and is treated as
     * unsupported.
     */
    private Container getStorageContainer(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock chestBlock) {
            return ChestBlock.getContainer(chestBlock, state, world, pos, true);
        }

        BlockEntity blockEntity = world.getBlockEntity(pos);
        if (blockEntity instanceof BarrelBlockEntity barrel) {
            return barrel;
        }
        return null;
    }

    private Set<Long> getSourcePositions(ServerLevel world, BlockPos sourcePos) {
        return getContainerPositions(world, sourcePos);
    }

    /**
     * Returns a single packed position for barrels, single chests and non-chests, or both packed
     * halves for a double chest, based on the block state now in the world.
     */
    private Set<Long> getContainerPositions(ServerLevel world, BlockPos pos) {
        Set<Long> positions = new HashSet<>();
        positions.add(pos.asLong());

        BlockState state = world.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos connected = ChestBlock.getConnectedBlockPos(pos, state);
            positions.add(connected.asLong());
        }
        return positions;
    }

    // Double chests are keyed by the half with the lower packed position.
    private BlockPos normalizeContainerPos(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return pos;
        }
        BlockPos connected = ChestBlock.getConnectedBlockPos(pos, state);
        // Comparing packed longs picks a fixed half that does not depend on which half was
        // clicked, so both halves map to the same key.
        return pos.asLong() <= connected.asLong() ? pos : connected;
    }

    /**
     * Drops records in this world whose loaded block is no longer a copper chest, together with
     * their support, preview and highlight state, and prunes broken links from the rest. Labels
     * are removed and the file saved only after the loop, and only once if anything changed.
     */
    private void cleanupInvalidMainChests(ServerLevel world) {
        ensureDataLoaded();
        String worldId = getWorldId(world);
        boolean changed = false;
        List<BlockPos> removedPositions = new ArrayList<>();

        Iterator<Map.Entry<ChestKey, MainChestData>> iterator = mainChests.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChestKey, MainChestData> entry = iterator.next();
            if (!entry.getKey().worldId.equals(worldId)) {
                continue;
            }

            BlockPos chestPos = BlockPos.of(entry.getKey().pos);
            if (!isMarkedChestStillValid(world, chestPos)) {
                logDebug("cleanup removing MAIN keyPos=" + chestPos + " world=" + entry.getKey().worldId);
                supportStates.remove(entry.getKey());
                supportPreviewSessions.remove(entry.getKey());
                outOfRangeHighlights.remove(entry.getKey());
                iterator.remove();
                removedPositions.add(chestPos);
                changed = true;
                continue;
            }

            // Pruning can change links of chests that stay valid, which alone also triggers a
            // save.
            if (pruneLinkedContainers(world, chestPos, entry.getValue())) {
                changed = true;
            }
        }

        if (changed) {
            for (BlockPos removedPos : removedPositions) {
                removeMainChestTag(world, removedPos);
            }
            saveData();
            syncEditSessionLabels(world);
            syncLookupMarkers(world);
            syncOutOfRangeMarkers(world);
            syncWorldMarkersToPlayers(world);
        }
    }

    /**
     * Rebuilds the link list without duplicates, including a second entry for the other half of a
     * double chest, without entries overlapping the main chest, and without loaded positions that
     * are no longer containers. Unloaded positions are kept. The list is replaced only when
     * something was dropped.
     */
    private boolean pruneLinkedContainers(ServerLevel world, BlockPos mainPos, MainChestData data) {
        boolean changed = false;
        Set<Long> mainPositions = getSourcePositions(world, mainPos);
        List<Long> cleaned = new ArrayList<>();
        for (long linkedPosLong : data.linkedContainers) {
            BlockPos linkedPos = BlockPos.of(linkedPosLong);
            if (findLinkedContainerIndex(world, cleaned, linkedPos) >= 0) {
                changed = true;
                continue;
            }
            if (overlapsContainer(world, linkedPos, mainPositions)) {
                changed = true;
                continue;
            }
            if (world.isLoaded(linkedPos) && getStorageContainer(world, linkedPos) == null) {
                changed = true;
                continue;
            }
            cleaned.add(linkedPosLong);
        }
        if (changed) {
            data.linkedContainers = cleaned;
        }
        return changed;
    }

    /**
     * Only the block type decides validity, so a chest that loses its support block keeps its
     * marking and only pauses sorting.
     */
    private boolean isMarkedChestStillValid(ServerLevel world, BlockPos chestPos) {
        if (!world.isLoaded(chestPos)) {
            // Unloaded chunks count as valid so their entries are not deleted.
            return true;
        }
        BlockState state = world.getBlockState(chestPos);
        boolean supported = isSupportedMainChestBlock(state);
        if (!supported) {
            logValidityDebugThrottled(world, chestPos, "invalid MAIN (block unsupported) " + describeMainValidity(world, chestPos));
        }
        return supported;
    }

    /**
     * Accepts the four oxidation stages of the copper chest, waxed and unwaxed, eight block types
     * in all.
     */
    private boolean isSupportedMainChestBlock(BlockState state) {
        return state.is(Blocks.COPPER_CHEST)
            || state.is(Blocks.EXPOSED_COPPER_CHEST)
            || state.is(Blocks.WEATHERED_COPPER_CHEST)
            || state.is(Blocks.OXIDIZED_COPPER_CHEST)
            || state.is(Blocks.WAXED_COPPER_CHEST)
            || state.is(Blocks.WAXED_EXPOSED_COPPER_CHEST)
            || state.is(Blocks.WAXED_WEATHERED_COPPER_CHEST)
            || state.is(Blocks.WAXED_OXIDIZED_COPPER_CHEST);
    }

    /**
     * Returns null for non-chests and unknown support blocks. Single chests read the block
     * directly below. Double chests need the same support block under both halves.
     */
    private SupportSetup resolveSupportSetup(ServerLevel world, BlockPos chestPos) {
        BlockState state = world.getBlockState(chestPos);
        if (!(state.getBlock() instanceof ChestBlock)) {
            return null;
        }

        boolean isDoubleChest = state.getValue(ChestBlock.TYPE) != ChestType.SINGLE;
        if (!isDoubleChest) {
            return resolveSingleSupport(world, chestPos);
        }

        BlockPos connectedPos = ChestBlock.getConnectedBlockPos(chestPos, state);
        return resolveDoubleSupport(world, chestPos, connectedPos);
    }

    private SupportSetup resolveSingleSupport(ServerLevel world, BlockPos chestPos) {
        return supportProfileFor(world.getBlockState(chestPos.below()), false);
    }

    private SupportSetup resolveDoubleSupport(ServerLevel world, BlockPos firstHalf, BlockPos secondHalf) {
        BlockState firstSupport = world.getBlockState(firstHalf.below());
        BlockState secondSupport = world.getBlockState(secondHalf.below());
        // Only block types are compared, so two coal blocks pass and a coal block next to an iron
        // block fails.
        if (!firstSupport.is(secondSupport.getBlock())) {
            return null;
        }
        return supportProfileFor(firstSupport, true);
    }

    /**
     * Six support blocks are recognized. Each name is the config key used to look up its range and
     * connection limit for single or double chests.
     */
    private SupportSetup supportProfileFor(BlockState state, boolean isDoubleChest) {
        if (state.is(Blocks.COAL_BLOCK)) {
            return configuredSupportSetup("COAL_BLOCK", Blocks.COAL_BLOCK, isDoubleChest);
        }
        if (state.is(Blocks.COPPER_BLOCK)) {
            return configuredSupportSetup("COPPER_BLOCK", Blocks.COPPER_BLOCK, isDoubleChest);
        }
        if (state.is(Blocks.IRON_BLOCK)) {
            return configuredSupportSetup("IRON_BLOCK", Blocks.IRON_BLOCK, isDoubleChest);
        }
        if (state.is(Blocks.GOLD_BLOCK)) {
            return configuredSupportSetup("GOLD_BLOCK", Blocks.GOLD_BLOCK, isDoubleChest);
        }
        if (state.is(Blocks.DIAMOND_BLOCK)) {
            return configuredSupportSetup("DIAMOND_BLOCK", Blocks.DIAMOND_BLOCK, isDoubleChest);
        }
        if (state.is(Blocks.EMERALD_BLOCK)) {
            return configuredSupportSetup("EMERALD_BLOCK", Blocks.EMERALD_BLOCK, isDoubleChest);
        }
        return null;
    }

    private SupportSetup configuredSupportSetup(String blockKey, Block supportBlock, boolean isDoubleChest) {
        return new SupportSetup(
            supportBlock,
            config.getRange(blockKey, isDoubleChest),
            config.getMaxConnections(blockKey, isDoubleChest)
        );
    }

    // Fallback used for display when the support block is missing: assumes iron.
    private SupportSetup estimateSupportSetupFromChest(ServerLevel world, BlockPos chestPos) {
        BlockState state = world.getBlockState(chestPos);
        boolean isDoubleChest = state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE;
        return configuredSupportSetup("IRON_BLOCK", Blocks.IRON_BLOCK, isDoubleChest);
    }

    private record SupportSetup(Block supportBlock, int radius, int maxTargets) {
    }

    /**
     * A positive custom radius replaces the support radius. Example: support radius 8 with
     * customRadius 0 gives 8, and customRadius 5 gives 5.
     */
    private int getEffectiveRadius(MainChestData data, SupportSetup supportSetup) {
        return data.customRadius > 0 ? data.customRadius : supportSetup.radius;
    }

    /**
     * Counts records across all worlds. Records with no owner, such as ones loaded with a missing
     * or malformed UUID, count for nobody.
     */
    private int countOwnedStorageSystems(UUID playerId) {
        int count = 0;
        for (MainChestData data : mainChests.values()) {
            if (playerId.equals(data.ownerUuid)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first link sharing a position with either half of the target, so a link stored
     * under one half is found by clicking the other. Returns -1 if there is none.
     */
    private int findLinkedContainerIndex(ServerLevel world, List<Long> linkedContainers, BlockPos targetPos) {
        Set<Long> targetPositions = getContainerPositions(world, targetPos);
        for (int index = 0; index < linkedContainers.size(); index++) {
            if (overlapsContainer(world, BlockPos.of(linkedContainers.get(index)), targetPositions)) {
                return index;
            }
        }
        return -1;
    }

    private void syncWorldMarkersToPlayers(ServerLevel world) {
        ensureDataLoaded();
    }

    /**
     * Sends a SortResultPayload with the main chest's packed position and the moved count to every
     * player within 20 blocks (squared 400) of the chest's centre.
     */
    private void notifyPlayersNearMainChest(ServerLevel world, BlockPos mainChestPos, int movedItems) {
        double maxDistanceSq = 20.0 * 20.0;
        double centerX = mainChestPos.getX() + 0.5;
        double centerY = mainChestPos.getY() + 0.5;
        double centerZ = mainChestPos.getZ() + 0.5;

        for (ServerPlayer player : world.players()) {
            if (player.distanceToSqr(centerX, centerY, centerZ) <= maxDistanceSq) {
                ServerPlayNetworking.send(player, new SortResultPayload(mainChestPos.asLong(), movedItems));
            }
        }
    }

    /**
     * Reconciles [MAIN] labels for this world in three passes. Labels found in the world are
     * adopted or discarded, cache entries not backed by a loaded wanted label are dropped, and
     * each wanted chest still missing a label gets a new one.
     */
    private void syncMainChestTags(ServerLevel world) {
        ensureDataLoaded();
        String worldId = getWorldId(world);
        Set<ChestKey> desiredKeys = new HashSet<>();
        for (Map.Entry<ChestKey, MainChestData> entry : mainChests.entrySet()) {
            if (!entry.getKey().worldId.equals(worldId)) {
                continue;
            }
            BlockPos chestPos = BlockPos.of(entry.getKey().pos);
            if (!entry.getValue().showTag || !world.isLoaded(chestPos) || !isMarkedChestStillValid(world, chestPos)) {
                continue;
            }
            desiredKeys.add(entry.getKey());
        }

        Map<ChestKey, Display.TextDisplay> loadedLabels = new HashMap<>();
        // Only entities in loaded chunks are returned, so labels near unloaded chests are neither
        // adopted nor discarded here.
        for (Display.TextDisplay label : world.getEntities(EntityTypeTest.forClass(Display.TextDisplay.class), entity -> entity.entityTags().contains(MAIN_LABEL_TAG))) {
            Long taggedPos = getTaggedChestPos(label, MAIN_LABEL_KEY_PREFIX);
            if (taggedPos == null) {
                label.discard();
                continue;
            }
            ChestKey key = new ChestKey(worldId, taggedPos);
            if (!desiredKeys.contains(key)) {
                label.discard();
                continue;
            }
            // If two labels carry the same chest key, the first one found is kept and the rest are
            // discarded.
            Display.TextDisplay existing = loadedLabels.putIfAbsent(key, label);
            if (existing != null) {
                label.discard();
            } else {
                updateTextLabelPosition(world, label, BlockPos.of(key.pos));
                mainChestLabelCache.put(key, label);
            }
        }

        Iterator<Map.Entry<ChestKey, Display.TextDisplay>> iterator = mainChestLabelCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChestKey, Display.TextDisplay> entry = iterator.next();
            ChestKey key = entry.getKey();
            if (!key.worldId.equals(worldId)) {
                continue;
            }
            // An entry is pruned when its chest is no longer wanted, its label was not found
            // loaded this pass, or the entity is dead. That leaves ensureMainChestTag free to
            // spawn a new one.
            if (!desiredKeys.contains(key) || !loadedLabels.containsKey(key) || !isDisplayAlive(entry.getValue(), world)) {
                iterator.remove();
            }
        }

        for (ChestKey desiredKey : desiredKeys) {
            if (!loadedLabels.containsKey(desiredKey)) {
                ensureMainChestTag(world, BlockPos.of(desiredKey.pos));
            }
        }
    }

    /**
     * Detects support changes for loaded main chests in this world. It warns nearby players,
     * starts a 3-second range preview, and flags links that fell outside a smaller radius. Chests
     * in unloaded chunks keep their last state, and state for chests no longer marked is removed.
     */
    private void syncSupportStates(ServerLevel world) {
        String worldId = getWorldId(world);
        Set<ChestKey> seenKeys = new HashSet<>();
        for (Map.Entry<ChestKey, MainChestData> entry : mainChests.entrySet()) {
            ChestKey key = entry.getKey();
            if (!key.worldId.equals(worldId)) {
                continue;
            }

            seenKeys.add(key);
            BlockPos mainPos = BlockPos.of(key.pos);
            if (!world.isLoaded(mainPos)) {
                continue;
            }

            SupportSetup supportSetup = resolveSupportSetup(world, mainPos);
            SupportState currentState = SupportState.from(entry.getValue(), supportSetup);
            SupportState previousState = supportStates.put(key, currentState);
            // The first sighting is only recorded, so a chest seen for the first time after
            // loading produces no messages.
            if (previousState == null || previousState.equals(currentState)) {
                continue;
            }

            // Losing the support warns once, on the valid-to-invalid step. Staying invalid
            // compares equal and is skipped above.
            if (!currentState.valid()) {
                if (previousState.valid()) {
                    notifyNearbyPlayers(world, mainPos, "[DS] Support-Block fehlt oder ist ungueltig. Einsortieren pausiert, die Markierung bleibt erhalten.");
                }
                continue;
            }

            // The state holds the effective radius, so a /ds radius change also counts as a change
            // here and shows the preview.
            supportPreviewSessions.put(key, TemporaryRangePreview.timeout(currentState.radius()));
            if (!previousState.valid()) {
                notifyNearbyPlayers(world, mainPos, "[DS] Support erkannt. Radius: {radius}, max. Verbindungen: {max}", "radius", currentState.radius(), "max", currentState.maxTargets());
            } else if (previousState.radius() != currentState.radius() || previousState.maxTargets() != currentState.maxTargets()) {
                notifyNearbyPlayers(world, mainPos, "[DS] Support geaendert. Radius: {radius}, max. Verbindungen: {max}", "radius", currentState.radius(), "max", currentState.maxTargets());
            }

            // Example: radius dropping from 12 to 6 with a link 9 blocks away on x puts that link
            // into a 5-second red highlight and a warning. Growing the radius never highlights.
            List<Long> outOfRange = findLinkedContainersOutsideRange(world, mainPos, entry.getValue().linkedContainers, currentState.radius());
            if (previousState.radius() > currentState.radius() && !outOfRange.isEmpty()) {
                outOfRangeHighlights.put(key, OutOfRangeHighlight.timeout(outOfRange));
                notifyNearbyPlayers(world, mainPos, "[DS] Achtung: {count} verbundene Ziele liegen ausserhalb der neuen Range.", "count", outOfRange.size());
            }

            if (entry.getValue().linkedContainers.size() > currentState.maxTargets()) {
                notifyNearbyPlayers(world, mainPos, "[DS] Es sind {count}/{max} Ziele verbunden. Einige liegen ueber dem neuen Limit.", "count", entry.getValue().linkedContainers.size(), "max", currentState.maxTargets());
            }
        }
        supportStates.keySet().removeIf(key -> key.worldId.equals(worldId) && !seenKeys.contains(key));
        supportPreviewSessions.keySet().removeIf(key -> key.worldId.equals(worldId) && !seenKeys.contains(key));
        outOfRangeHighlights.keySet().removeIf(key -> key.worldId.equals(worldId) && !seenKeys.contains(key));
    }

    /**
     * Spawns a [MAIN] text display above the chest unless the chest is unloaded or a live cached
     * label already exists. A dead cached label is discarded first.
     */
    private void ensureMainChestTag(ServerLevel world, BlockPos chestPos) {
        ChestKey key = chestKey(world, chestPos);
        Display.TextDisplay cached = mainChestLabelCache.get(key);
        if (!world.isLoaded(chestPos)) {
            return;
        }
        if (isDisplayAlive(cached, world)) {
            return;
        }

        discardDisplay(cached);
        Display.TextDisplay label = createTextLabel(world, tr("[MAIN]"));
        label.addTag(MAIN_LABEL_TAG);
        label.addTag(tagKeyForChest(chestPos, MAIN_LABEL_KEY_PREFIX));
        updateTextLabelPosition(world, label, chestPos);
        world.addFreshEntity(label);
        mainChestLabelCache.put(key, label);
    }

    /**
     * Builds the wanted "[DS: n]" labels for every player in ADD_TARGETS or MODIFY_TARGETS and
     * every brush edit session in this world, then reconciles them with the cache. Numbers are the
     * 1-based order of the link list, so removing a link renumbers the ones after it.
     */
    private void syncEditSessionLabels(ServerLevel world) {
        Map<ConnectionLabelKey, DesiredConnectionLabel> desired = new HashMap<>();
        String worldId = getWorldId(world);
        for (Map.Entry<UUID, PendingSelection> entry : pendingSelections.entrySet()) {
            PendingSelection selection = entry.getValue();
            if (!selection.mode.isEditMode() || selection.mainKey == null || !selection.mainKey.worldId.equals(worldId)) {
                continue;
            }

            MainChestData data = mainChests.get(selection.mainKey);
            if (data == null) {
                continue;
            }

            for (int index = 0; index < data.linkedContainers.size(); index++) {
                BlockPos containerPos = BlockPos.of(data.linkedContainers.get(index));
                if (!world.isLoaded(containerPos) || getStorageContainer(world, containerPos) == null) {
                    continue;
                }
                String ownerTag = CONNECTION_LABEL_OWNER_PREFIX + entry.getKey();
                String posTag = tagKeyForChest(containerPos, CONNECTION_LABEL_KEY_PREFIX);
                // Keys include the player, so two players editing the same main chest each get
                // their own label entity.
                ConnectionLabelKey key = new ConnectionLabelKey(worldId, entry.getKey(), containerPos.asLong());
                desired.put(key, new DesiredConnectionLabel("[DS: " + (index + 1) + "]", containerPos, ownerTag, posTag));
            }
        }

        for (Map.Entry<UUID, BrushEditSession> entry : brushEditSessions.entrySet()) {
            BrushEditSession session = entry.getValue();
            if (!session.mainKey.worldId.equals(worldId)) {
                continue;
            }
            MainChestData data = mainChests.get(session.mainKey);
            if (data == null) {
                continue;
            }
            for (int index = 0; index < data.linkedContainers.size(); index++) {
                BlockPos containerPos = BlockPos.of(data.linkedContainers.get(index));
                if (!world.isLoaded(containerPos) || getStorageContainer(world, containerPos) == null) {
                    continue;
                }
                String ownerTag = CONNECTION_LABEL_OWNER_PREFIX + entry.getKey();
                String posTag = tagKeyForChest(containerPos, CONNECTION_LABEL_KEY_PREFIX);
                ConnectionLabelKey key = new ConnectionLabelKey(worldId, entry.getKey(), containerPos.asLong());
                desired.put(key, new DesiredConnectionLabel("[DS: " + (index + 1) + "]", containerPos, ownerTag, posTag));
            }
        }

        Iterator<Map.Entry<ConnectionLabelKey, Display.TextDisplay>> iterator = connectionLabelCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ConnectionLabelKey, Display.TextDisplay> entry = iterator.next();
            ConnectionLabelKey key = entry.getKey();
            if (!key.worldId.equals(worldId)) {
                continue;
            }

            // Removing each cached key from the wanted map leaves only labels that still need
            // spawning for the final loop.
            DesiredConnectionLabel desiredLabel = desired.remove(key);
            if (desiredLabel == null) {
                discardDisplay(entry.getValue());
                iterator.remove();
                continue;
            }
            // A cached label that died is put back into the wanted map so it is respawned below.
            if (!isDisplayAlive(entry.getValue(), world)) {
                iterator.remove();
                desired.put(key, desiredLabel);
                continue;
            }
            entry.getValue().setText(Component.literal(desiredLabel.text));
            updateTextLabelPosition(world, entry.getValue(), desiredLabel.pos);
        }

        for (Map.Entry<ConnectionLabelKey, DesiredConnectionLabel> entry : desired.entrySet()) {
            DesiredConnectionLabel desiredLabel = entry.getValue();
            Display.TextDisplay label = createTextLabel(world, desiredLabel.text);
            label.addTag(CONNECTION_LABEL_TAG);
            label.addTag(desiredLabel.ownerTag);
            label.addTag(desiredLabel.posTag);
            updateTextLabelPosition(world, label, desiredLabel.pos);
            world.addFreshEntity(label);
            connectionLabelCache.put(entry.getKey(), label);
        }
    }

    /**
     * Draws the current range box in particles every 5 ticks, visible only to the editing player.
     * Brush sessions draw only while the brush is held. Chests without valid support are skipped.
     */
    private void spawnEditRangePreview(ServerLevel world) {
        String worldId = getWorldId(world);
        for (Map.Entry<UUID, PendingSelection> entry : pendingSelections.entrySet()) {
            PendingSelection selection = entry.getValue();
            if (!selection.mode.isEditMode() || selection.mainKey == null || selection.isExpired() || !selection.mainKey.worldId.equals(worldId)) {
                continue;
            }

            MainChestData data = mainChests.get(selection.mainKey);
            if (data == null) {
                continue;
            }
            SupportSetup supportSetup = resolveSupportSetup(world, BlockPos.of(selection.mainKey.pos));
            if (supportSetup == null) {
                continue;
            }

            ServerPlayer player = world.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null && player.level() == world) {
                spawnRangePreviewForPlayer(world, player, BlockPos.of(selection.mainKey.pos), getEffectiveRadius(data, supportSetup));
            }
        }

        for (Map.Entry<UUID, BrushEditSession> entry : brushEditSessions.entrySet()) {
            BrushEditSession session = entry.getValue();
            if (!session.mainKey.worldId.equals(worldId)) {
                continue;
            }
            MainChestData data = mainChests.get(session.mainKey);
            if (data == null) {
                continue;
            }
            SupportSetup supportSetup = resolveSupportSetup(world, BlockPos.of(session.mainKey.pos));
            if (supportSetup == null) {
                continue;
            }

            ServerPlayer player = world.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null && player.level() == world && isBrushEquipped(player)) {
                spawnRangePreviewForPlayer(world, player, BlockPos.of(session.mainKey.pos), getEffectiveRadius(data, supportSetup));
            }
        }
    }

    /**
     * Collects glowing yellow glass markers on the range cube of every active edit, whether by
     * selection or brush, in this world. Edits sharing a main chest share markers through the set.
     */
    private void syncEditRangeMarkers(ServerLevel world) {
        String worldId = getWorldId(world);
        Set<ChestKey> desired = new HashSet<>();
        for (Map.Entry<UUID, PendingSelection> entry : pendingSelections.entrySet()) {
            PendingSelection selection = entry.getValue();
            if (!selection.mode.isEditMode() || selection.mainKey == null || selection.isExpired() || !selection.mainKey.worldId.equals(worldId)) {
                continue;
            }

            MainChestData data = mainChests.get(selection.mainKey);
            if (data == null) {
                continue;
            }
            SupportSetup supportSetup = resolveSupportSetup(world, BlockPos.of(selection.mainKey.pos));
            if (supportSetup == null) {
                continue;
            }
            collectEditRangeMarkers(worldId, BlockPos.of(selection.mainKey.pos), getEffectiveRadius(data, supportSetup), desired);
        }

        for (BrushEditSession session : brushEditSessions.values()) {
            if (!session.mainKey.worldId.equals(worldId)) {
                continue;
            }
            MainChestData data = mainChests.get(session.mainKey);
            if (data == null) {
                continue;
            }
            SupportSetup supportSetup = resolveSupportSetup(world, BlockPos.of(session.mainKey.pos));
            if (supportSetup == null) {
                continue;
            }
            collectEditRangeMarkers(worldId, BlockPos.of(session.mainKey.pos), getEffectiveRadius(data, supportSetup), desired);
        }

        syncStaticBlockMarkers(world, editRangeMarkerCache, desired, EDIT_RANGE_MARKER_TAG, Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
    }

    private void collectEditRangeMarkers(String worldId, BlockPos mainPos, int radius, Set<ChestKey> desired) {
        Set<Long> uniquePositions = new HashSet<>();
        // When radius is 0 all 26 positions coincide, and the set keeps one.
        for (BlockPos markerPos : buildEditRangeMarkerPositions(mainPos, radius)) {
            if (uniquePositions.add(markerPos.asLong())) {
                desired.add(new ChestKey(worldId, markerPos.asLong()));
            }
        }
    }

    /**
     * Returns the 8 corners, 12 edge midpoints and 6 face centres of the cube spanning radius
     * blocks on each side of the main chest, 26 positions in all.
     */
    private List<BlockPos> buildEditRangeMarkerPositions(BlockPos mainPos, int radius) {
        int minX = mainPos.getX() - radius;
        int maxX = mainPos.getX() + radius;
        int minY = mainPos.getY() - radius;
        int maxY = mainPos.getY() + radius;
        int minZ = mainPos.getZ() - radius;
        int maxZ = mainPos.getZ() + radius;
        int midX = mainPos.getX();
        int midY = mainPos.getY();
        int midZ = mainPos.getZ();

        List<BlockPos> positions = new ArrayList<>();
        positions.add(new BlockPos(minX, minY, minZ));
        positions.add(new BlockPos(minX, minY, maxZ));
        positions.add(new BlockPos(minX, maxY, minZ));
        positions.add(new BlockPos(minX, maxY, maxZ));
        positions.add(new BlockPos(maxX, minY, minZ));
        positions.add(new BlockPos(maxX, minY, maxZ));
        positions.add(new BlockPos(maxX, maxY, minZ));
        positions.add(new BlockPos(maxX, maxY, maxZ));

        positions.add(new BlockPos(midX, minY, minZ));
        positions.add(new BlockPos(midX, minY, maxZ));
        positions.add(new BlockPos(midX, maxY, minZ));
        positions.add(new BlockPos(midX, maxY, maxZ));
        positions.add(new BlockPos(minX, minY, midZ));
        positions.add(new BlockPos(minX, maxY, midZ));
        positions.add(new BlockPos(maxX, minY, midZ));
        positions.add(new BlockPos(maxX, maxY, midZ));
        positions.add(new BlockPos(minX, midY, minZ));
        positions.add(new BlockPos(minX, midY, maxZ));
        positions.add(new BlockPos(maxX, midY, minZ));
        positions.add(new BlockPos(maxX, midY, maxZ));

        positions.add(new BlockPos(midX, midY, minZ));
        positions.add(new BlockPos(midX, midY, maxZ));
        positions.add(new BlockPos(minX, midY, midZ));
        positions.add(new BlockPos(maxX, midY, midZ));
        positions.add(new BlockPos(midX, minY, midZ));
        positions.add(new BlockPos(midX, maxY, midZ));
        return positions;
    }

    /**
     * Shows each recent support-change preview to every player within 24 blocks, until its 3
     * seconds have passed.
     */
    private void spawnSupportChangePreviews(ServerLevel world) {
        Iterator<Map.Entry<ChestKey, TemporaryRangePreview>> iterator = supportPreviewSessions.entrySet().iterator();
        String worldId = getWorldId(world);
        while (iterator.hasNext()) {
            Map.Entry<ChestKey, TemporaryRangePreview> entry = iterator.next();
            TemporaryRangePreview preview = entry.getValue();
            if (!entry.getKey().worldId.equals(worldId)) {
                continue;
            }
            if (preview.isExpired()) {
                iterator.remove();
                continue;
            }

            BlockPos mainPos = BlockPos.of(entry.getKey().pos);
            for (ServerPlayer player : playersNearMainChest(world, mainPos, SUPPORT_NOTIFY_DISTANCE_SQ)) {
                spawnRangePreviewForPlayer(world, player, mainPos, preview.radius);
            }
        }
    }

    /**
     * Draws only the four vertical walls of the range box, with no top or bottom, near the
     * viewer's eyes. Example: main x = 10 with radius 4 puts the x walls at 5.5 and 14.5. A wall
     * is drawn only if the eyes are within 18 blocks of its plane.
     */
    private void spawnRangePreviewForPlayer(ServerLevel world, ServerPlayer player, BlockPos mainPos, int radius) {
        DustParticleOptions particle = new DustParticleOptions(RANGE_PREVIEW_COLOR, RANGE_PREVIEW_SIZE);
        double minX = mainPos.getX() - radius - 0.5;
        double maxX = mainPos.getX() + radius + 0.5;
        double minY = mainPos.getY() - radius + 0.5;
        double maxY = mainPos.getY() + radius + 0.5;
        double minZ = mainPos.getZ() - radius - 0.5;
        double maxZ = mainPos.getZ() + radius + 0.5;
        double horizontalStep = rangePreviewHorizontalStep(radius);
        double verticalStep = rangePreviewVerticalStep(radius);

        Vec3 playerPos = player.position().add(0.0, player.getEyeHeight(), 0.0);

        // Height is clipped to 18 blocks above and below the eyes. If the box lies entirely
        // outside that band, nothing is drawn.
        double localMinY = Math.max(minY, playerPos.y - RANGE_PREVIEW_LOCAL_DISTANCE);
        double localMaxY = Math.min(maxY, playerPos.y + RANGE_PREVIEW_LOCAL_DISTANCE);
        if (localMinY > localMaxY) {
            return;
        }

        if (Math.abs(playerPos.x - minX) <= RANGE_PREVIEW_LOCAL_DISTANCE) {
            spawnPreviewWallAlongZ(world, player, particle, minX, localMinY, localMaxY, minZ, maxZ, horizontalStep, verticalStep, playerPos);
        }
        if (Math.abs(playerPos.x - maxX) <= RANGE_PREVIEW_LOCAL_DISTANCE) {
            spawnPreviewWallAlongZ(world, player, particle, maxX, localMinY, localMaxY, minZ, maxZ, horizontalStep, verticalStep, playerPos);
        }
        if (Math.abs(playerPos.z - minZ) <= RANGE_PREVIEW_LOCAL_DISTANCE) {
            spawnPreviewWallAlongX(world, player, particle, minZ, localMinY, localMaxY, minX, maxX, horizontalStep, verticalStep, playerPos);
        }
        if (Math.abs(playerPos.z - maxZ) <= RANGE_PREVIEW_LOCAL_DISTANCE) {
            spawnPreviewWallAlongX(world, player, particle, maxZ, localMinY, localMaxY, minX, maxX, horizontalStep, verticalStep, playerPos);
        }
    }

    private void spawnPreviewWallAlongZ(
        ServerLevel world,
        ServerPlayer player,
        DustParticleOptions particle,
        double wallX,
        double minY,
        double maxY,
        double minZ,
        double maxZ,
        double horizontalStep,
        double verticalStep,
        Vec3 playerPos
    ) {
        double localMinZ = Math.max(minZ, playerPos.z - RANGE_PREVIEW_LOCAL_DISTANCE);
        double localMaxZ = Math.min(maxZ, playerPos.z + RANGE_PREVIEW_LOCAL_DISTANCE);
        // The 0.001 slack keeps the last row when repeated floating-point addition lands just past
        // the bound.
        for (double y = minY; y <= maxY + 0.001; y += verticalStep) {
            for (double z = localMinZ; z <= localMaxZ + 0.001; z += horizontalStep) {
                sendPreviewParticleIfNearby(world, player, particle, wallX, y, z, playerPos);
            }
        }
    }

    private void spawnPreviewWallAlongX(
        ServerLevel world,
        ServerPlayer player,
        DustParticleOptions particle,
        double wallZ,
        double minY,
        double maxY,
        double minX,
        double maxX,
        double horizontalStep,
        double verticalStep,
        Vec3 playerPos
    ) {
        double localMinX = Math.max(minX, playerPos.x - RANGE_PREVIEW_LOCAL_DISTANCE);
        double localMaxX = Math.min(maxX, playerPos.x + RANGE_PREVIEW_LOCAL_DISTANCE);
        for (double y = minY; y <= maxY + 0.001; y += verticalStep) {
            for (double x = localMinX; x <= localMaxX + 0.001; x += horizontalStep) {
                sendPreviewParticleIfNearby(world, player, particle, x, y, wallZ, playerPos);
            }
        }
    }

    /**
     * Final filter to the 18-block sphere, so wall corners inside the square window but farther
     * away are skipped.
     */
    private void sendPreviewParticleIfNearby(ServerLevel world, ServerPlayer player, DustParticleOptions particle, double x, double y, double z, Vec3 playerPos) {
        double dx = playerPos.x - x;
        double dy = playerPos.y - y;
        double dz = playerPos.z - z;
        if ((dx * dx) + (dy * dy) + (dz * dz) > RANGE_PREVIEW_LOCAL_DISTANCE_SQ) {
            return;
        }
        sendPreviewParticle(world, player, particle, x, y, z);
    }

    private void sendPreviewParticle(ServerLevel world, ServerPlayer player, DustParticleOptions particle, double x, double y, double z) {
        world.sendParticles(player, particle, true, true, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * The step grows with radius / 10, limited to 0.9–2.5 blocks horizontally and 1.0–2.5
     * vertically. Example: radius 15 gives 1.5, radius 5 gives 0.9 and 1.0, and radius 40 gives
     * 2.5.
     */
    private double rangePreviewHorizontalStep(int radius) {
        return Math.max(0.9, Math.min(2.5, radius / 10.0));
    }

    private double rangePreviewVerticalStep(int radius) {
        return Math.max(1.0, Math.min(2.5, radius / 10.0));
    }

    /**
     * For every unexpired lookup in this world, both halves of each loaded, in-range linked
     * container get a glowing copy of their own block state. A container shared by two lookups is
     * marked once.
     */
    private void syncLookupMarkers(ServerLevel world) {
        String worldId = getWorldId(world);
        Map<ChestKey, BlockState> desired = new HashMap<>();
        for (LookupSession lookupSession : lookupSessions.values()) {
            if (lookupSession.isExpired() || !lookupSession.mainKey.worldId.equals(worldId)) {
                continue;
            }

            MainChestData data = mainChests.get(lookupSession.mainKey);
            if (data == null) {
                continue;
            }

            BlockPos mainPos = BlockPos.of(lookupSession.mainKey.pos);
            SupportSetup supportSetup = resolveSupportSetup(world, mainPos);
            if (supportSetup == null) {
                continue;
            }

            int effectiveRadius = getEffectiveRadius(data, supportSetup);
            for (long linkedPosLong : data.linkedContainers) {
                BlockPos linkedPos = BlockPos.of(linkedPosLong);
                if (!isWithinCube(mainPos, linkedPos, effectiveRadius) || !world.isLoaded(linkedPos) || getStorageContainer(world, linkedPos) == null) {
                    continue;
                }
                for (long containerPosLong : getContainerPositions(world, linkedPos)) {
                    ChestKey key = new ChestKey(worldId, containerPosLong);
                    if (!desired.containsKey(key)) {
                        BlockPos containerPos = BlockPos.of(containerPosLong);
                        desired.put(key, world.getBlockState(containerPos));
                    }
                }
            }
        }
        syncDynamicBlockMarkers(world, lookupMarkerCache, desired, LOOKUP_MARKER_TAG);
    }

    /**
     * Puts glowing red glass on both halves of every loaded position in an unexpired out-of-range
     * highlight. Expired highlights for this world are removed here.
     */
    private void syncOutOfRangeMarkers(ServerLevel world) {
        String worldId = getWorldId(world);
        Set<ChestKey> desired = new HashSet<>();
        Iterator<Map.Entry<ChestKey, OutOfRangeHighlight>> iterator = outOfRangeHighlights.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChestKey, OutOfRangeHighlight> entry = iterator.next();
            OutOfRangeHighlight highlight = entry.getValue();
            if (!entry.getKey().worldId.equals(worldId)) {
                continue;
            }
            if (highlight.isExpired()) {
                iterator.remove();
                continue;
            }

            for (long posLong : highlight.positions) {
                BlockPos pos = BlockPos.of(posLong);
                if (!world.isLoaded(pos)) {
                    continue;
                }
                for (long containerPosLong : getContainerPositions(world, pos)) {
                    desired.add(new ChestKey(worldId, containerPosLong));
                }
            }
        }

        syncStaticBlockMarkers(world, outOfRangeMarkerCache, desired, OUT_OF_RANGE_MARKER_TAG, Blocks.RED_STAINED_GLASS.defaultBlockState());
    }

    /**
     * Creates the label but does not add it to the world. Callers tag and position it first, then
     * add it. The billboard setting keeps the text facing the viewer.
     */
    private Display.TextDisplay createTextLabel(ServerLevel world, String text) {
        Display.TextDisplay label = new Display.TextDisplay(EntityType.TEXT_DISPLAY, world);
        label.setText(Component.literal(text));
        label.setNoGravity(true);
        label.setSilent(true);
        label.setInvulnerable(true);
        label.setShadowRadius(0.0f);
        label.setShadowStrength(0.0f);
        label.setViewRange(6.0f);
        label.setBillboardConstraints(Display.BillboardConstraints.CENTER);
        return label;
    }

    private void updateTextLabelPosition(ServerLevel world, Display.TextDisplay label, BlockPos chestPos) {
        Vec3 tagPos = getContainerTagPos(world, chestPos);
        label.setPos(tagPos.x, tagPos.y, tagPos.z);
    }

    /**
     * Points 1.2 above the block centre. For a double chest x and z are averaged with the other
     * half, so halves at x = 10 and 11 give x = 11.0.
     */
    private Vec3 getContainerTagPos(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 1.2;
        double z = pos.getZ() + 0.5;

        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos connectedPos = ChestBlock.getConnectedBlockPos(pos, state);
            x = (x + connectedPos.getX() + 0.5) * 0.5;
            z = (z + connectedPos.getZ() + 0.5) * 0.5;
        }
        return new Vec3(x, y, z);
    }

    /**
     * Besides the cached label, every loaded label carrying this chest's key tag is discarded,
     * which also catches copies the cache never knew about.
     */
    private void removeMainChestTag(ServerLevel world, BlockPos chestPos) {
        ChestKey key = chestKey(world, chestPos);
        Display.TextDisplay label = mainChestLabelCache.remove(key);
        discardDisplay(label);
        String tagKey = tagKeyForChest(BlockPos.of(key.pos), MAIN_LABEL_KEY_PREFIX);
        for (Display.TextDisplay loadedLabel : world.getEntities(EntityTypeTest.forClass(Display.TextDisplay.class), entity -> entity.entityTags().contains(MAIN_LABEL_TAG) && entity.entityTags().contains(tagKey))) {
            loadedLabel.discard();
        }
    }

    private void spawnLookupMarker(ServerLevel world, BlockPos pos) {
        Display.BlockDisplay marker = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, world);
        marker.setBlockState(world.getBlockState(pos));
        marker.setNoGravity(true);
        marker.setSilent(true);
        marker.setInvulnerable(true);
        marker.setGlowingTag(true);
        marker.addTag(LOOKUP_MARKER_TAG);
        marker.setPos(pos.getX(), pos.getY(), pos.getZ());
        world.addFreshEntity(marker);
    }

    private void spawnEditRangeMarker(ServerLevel world, BlockPos pos) {
        Display.BlockDisplay marker = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, world);
        marker.setBlockState(Blocks.YELLOW_STAINED_GLASS.defaultBlockState());
        marker.setNoGravity(true);
        marker.setSilent(true);
        marker.setInvulnerable(true);
        marker.setGlowingTag(true);
        marker.addTag(EDIT_RANGE_MARKER_TAG);
        marker.setPos(pos.getX(), pos.getY(), pos.getZ());
        world.addFreshEntity(marker);
    }

    private void spawnOutOfRangeMarker(ServerLevel world, BlockPos pos) {
        Display.BlockDisplay marker = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, world);
        marker.setBlockState(Blocks.RED_STAINED_GLASS.defaultBlockState());
        marker.setNoGravity(true);
        marker.setSilent(true);
        marker.setInvulnerable(true);
        marker.setGlowingTag(true);
        marker.addTag(OUT_OF_RANGE_MARKER_TAG);
        marker.setPos(pos.getX(), pos.getY(), pos.getZ());
        world.addFreshEntity(marker);
    }

    private void removeLookupMarkers(ServerLevel world) {
        clearBlockDisplayCache(world, lookupMarkerCache);
    }

    private void removeEditRangeMarkers(ServerLevel world) {
        clearBlockDisplayCache(world, editRangeMarkerCache);
    }

    private void removeOutOfRangeMarkers(ServerLevel world) {
        clearBlockDisplayCache(world, outOfRangeMarkerCache);
    }

    /**
     * Only entities in loaded chunks are seen, so legacy markers in other chunks go when they load
     * and a later 200-tick sweep runs.
     */
    private void removeLegacyGlowMarkers(ServerLevel world) {
        List<? extends Display.BlockDisplay> legacyMarkers = world.getEntities(EntityTypeTest.forClass(Display.BlockDisplay.class), entity -> entity.entityTags().contains(LEGACY_MAIN_GLOW_TAG));
        for (Display.BlockDisplay marker : legacyMarkers) {
            marker.discard();
        }
    }

    /**
     * The caches start empty, so tagged displays saved with the world are discarded once per world
     * id, and the sync methods then create fresh ones.
     */
    private void initializeDisplayCaches(ServerLevel world) {
        String worldId = getWorldId(world);
        if (!initializedDisplayWorlds.add(worldId)) {
            return;
        }
        discardDisplaysByTag(world, MAIN_LABEL_TAG, Display.TextDisplay.class);
        discardDisplaysByTag(world, CONNECTION_LABEL_TAG, Display.TextDisplay.class);
        discardDisplaysByTag(world, LOOKUP_MARKER_TAG, Display.BlockDisplay.class);
        discardDisplaysByTag(world, EDIT_RANGE_MARKER_TAG, Display.BlockDisplay.class);
        discardDisplaysByTag(world, OUT_OF_RANGE_MARKER_TAG, Display.BlockDisplay.class);
    }

    private <T extends Display> void discardDisplaysByTag(ServerLevel world, String tag, Class<T> displayClass) {
        List<? extends T> displays = world.getEntities(EntityTypeTest.forClass(displayClass), entity -> entity.entityTags().contains(tag));
        for (T display : displays) {
            display.discard();
        }
    }

    private String tagKeyForChest(BlockPos chestPos, String prefix) {
        return prefix + chestPos.asLong();
    }

    /**
     * Tries the normalized key, then the exact clicked position, then the other half of a double
     * chest. It returns the key the record is actually stored under, so callers can update or
     * remove that entry.
     */
    private MainChestRef resolveMainChestRef(ServerLevel world, BlockPos chestPos) {
        String worldId = getWorldId(world);
        ChestKey normalizedKey = new ChestKey(worldId, normalizeContainerPos(world, chestPos).asLong());
        MainChestData data = mainChests.get(normalizedKey);
        if (data != null) {
            return new MainChestRef(normalizedKey, data);
        }

        ChestKey rawKey = new ChestKey(worldId, chestPos.asLong());
        data = mainChests.get(rawKey);
        if (data != null) {
            return new MainChestRef(rawKey, data);
        }

        BlockState state = world.getBlockState(chestPos);
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos connectedPos = ChestBlock.getConnectedBlockPos(chestPos, state);
            ChestKey connectedKey = new ChestKey(worldId, connectedPos.asLong());
            MainChestData connectedData = mainChests.get(connectedKey);
            if (connectedData != null) {
                return new MainChestRef(connectedKey, connectedData);
            }
        }
        return null;
    }

    /**
     * Parses the decimal packed position after the prefix. A missing or malformed tag gives null,
     * which makes syncMainChestTags discard that label.
     */
    private Long getTaggedChestPos(Display.TextDisplay label, String prefix) {
        String tag = getTagWithPrefix(label, prefix);
        if (tag == null) {
            return null;
        }
        try {
            return Long.parseLong(tag.substring(prefix.length()));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private String getTagWithPrefix(Display display, String prefix) {
        for (String tag : display.entityTags()) {
            if (tag.startsWith(prefix)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * True when any half of the container at pos, one or two positions, is in the given set.
     */
    private boolean overlapsContainer(ServerLevel world, BlockPos pos, Set<Long> otherPositions) {
        for (long currentPos : getContainerPositions(world, pos)) {
            if (otherPositions.contains(currentPos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same cube test as linking and sorting, and returns packed positions in link order.
     */
    private List<Long> findLinkedContainersOutsideRange(ServerLevel world, BlockPos mainPos, List<Long> linkedContainers, int radius) {
        List<Long> outOfRange = new ArrayList<>();
        for (long linkedPosLong : linkedContainers) {
            BlockPos linkedPos = BlockPos.of(linkedPosLong);
            if (!isWithinCube(mainPos, linkedPos, radius)) {
                outOfRange.add(linkedPosLong);
            }
        }
        return outOfRange;
    }

    /**
     * Adapter that gives every wanted position the same fixed block state, so the static markers
     * share the dynamic reconciliation.
     */
    private void syncStaticBlockMarkers(ServerLevel world, Map<ChestKey, Display.BlockDisplay> cache, Set<ChestKey> desired, String markerTag, BlockState blockState) {
        Map<ChestKey, BlockState> desiredStates = new HashMap<>();
        for (ChestKey key : desired) {
            desiredStates.put(key, blockState);
        }
        syncDynamicBlockMarkers(world, cache, desiredStates, markerTag);
    }

    /**
     * Same reconcile pattern as the connection labels. Unwanted cached markers are discarded, dead
     * ones respawned, live ones updated in place, and wanted keys left over are spawned. Only
     * cache entries of this world are touched.
     */
    private void syncDynamicBlockMarkers(ServerLevel world, Map<ChestKey, Display.BlockDisplay> cache, Map<ChestKey, BlockState> desired, String markerTag) {
        String worldId = getWorldId(world);
        Iterator<Map.Entry<ChestKey, Display.BlockDisplay>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChestKey, Display.BlockDisplay> entry = iterator.next();
            ChestKey key = entry.getKey();
            if (!key.worldId.equals(worldId)) {
                continue;
            }

            BlockState desiredState = desired.remove(key);
            if (desiredState == null) {
                discardDisplay(entry.getValue());
                iterator.remove();
                continue;
            }
            if (!isDisplayAlive(entry.getValue(), world)) {
                iterator.remove();
                desired.put(key, desiredState);
                continue;
            }
            entry.getValue().setBlockState(desiredState);
            BlockPos pos = BlockPos.of(key.pos);
            entry.getValue().setPos(pos.getX(), pos.getY(), pos.getZ());
        }

        for (Map.Entry<ChestKey, BlockState> entry : desired.entrySet()) {
            BlockPos pos = BlockPos.of(entry.getKey().pos);
            Display.BlockDisplay marker = createBlockMarker(world, pos, entry.getValue(), markerTag);
            cache.put(entry.getKey(), marker);
        }
    }

    private void clearBlockDisplayCache(ServerLevel world, Map<ChestKey, Display.BlockDisplay> cache) {
        String worldId = getWorldId(world);
        Iterator<Map.Entry<ChestKey, Display.BlockDisplay>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChestKey, Display.BlockDisplay> entry = iterator.next();
            if (!entry.getKey().worldId.equals(worldId)) {
                continue;
            }
            discardDisplay(entry.getValue());
            iterator.remove();
        }
    }

    /**
     * Markers sit at the block's minimum corner, so the displayed block fills exactly the marked
     * block space.
     */
    private Display.BlockDisplay createBlockMarker(ServerLevel world, BlockPos pos, BlockState blockState, String markerTag) {
        Display.BlockDisplay marker = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, world);
        marker.setBlockState(blockState);
        marker.setNoGravity(true);
        marker.setSilent(true);
        marker.setInvulnerable(true);
        marker.setGlowingTag(true);
        marker.addTag(markerTag);
        marker.setPos(pos.getX(), pos.getY(), pos.getZ());
        world.addFreshEntity(marker);
        return marker;
    }

    /**
     * A display counts as alive only if it still exists and is still in this world, so one that
     * moved to another level is treated as gone.
     */
    private boolean isDisplayAlive(Display display, ServerLevel world) {
        return display != null && !display.isRemoved() && display.level() == world;
    }

    private void discardDisplay(Display display) {
        if (display != null && !display.isRemoved()) {
            display.discard();
        }
    }

    /**
     * Six wax particles circle the chest, widening from 0.35 to 0.80 blocks and making two full
     * turns over the charge, plus one end-rod particle rising with progress.
     */
    private void spawnBrushCreateParticles(ServerLevel world, BlockPos targetPos, double progress) {
        Vec3 center = getContainerTagPos(world, targetPos).add(0.0, -0.45, 0.0);
        double radius = 0.35 + progress * 0.45;
        double angleOffset = progress * Math.PI * 4.0;
        for (int i = 0; i < 6; i++) {
            double angle = angleOffset + (Math.PI / 3.0) * i;
            double x = center.x + Math.cos(angle) * radius;
            double y = center.y + 0.15 + (i % 3) * 0.18;
            double z = center.z + Math.sin(angle) * radius;
            world.sendParticles(ParticleTypes.WAX_ON, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        world.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 0.35 + progress * 0.4, center.z, 1, 0.04, 0.02, 0.04, 0.0);
    }

    /**
     * Eight dust particles on a ring that shrinks from 0.85 to a minimum of 0.18 blocks, each
     * given motion toward the centre, so the swirl closes in as progress grows.
     */
    private void spawnBrushEditChargeParticles(ServerLevel world, BlockPos targetPos, double progress) {
        Vec3 center = getContainerTagPos(world, targetPos).add(0.0, -0.20, 0.0);
        DustParticleOptions particle = new DustParticleOptions(0xD94A4A, 1.0f);
        double radius = Math.max(0.18, 0.85 - progress * 0.55);
        double angleOffset = progress * Math.PI * 5.0;
        for (int i = 0; i < 8; i++) {
            double angle = angleOffset + (Math.PI / 4.0) * i;
            double x = center.x + Math.cos(angle) * radius;
            double y = center.y + ((i % 4) - 1.5) * 0.16;
            double z = center.z + Math.sin(angle) * radius;
            double motionX = (center.x - x) * 0.08;
            double motionY = (center.y + 0.08 - y) * 0.08;
            double motionZ = (center.z - z) * 0.08;
            world.sendParticles(particle, x, y, z, 1, motionX, motionY, motionZ, 0.0);
        }
    }

    private List<ServerPlayer> playersNearMainChest(ServerLevel world, BlockPos mainPos, double maxDistanceSq) {
        double centerX = mainPos.getX() + 0.5;
        double centerY = mainPos.getY() + 0.5;
        double centerZ = mainPos.getZ() + 0.5;
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : world.players()) {
            if (player.distanceToSqr(centerX, centerY, centerZ) <= maxDistanceSq) {
                players.add(player);
            }
        }
        return players;
    }

    private void notifyNearbyPlayers(ServerLevel world, BlockPos mainPos, String message, Object... placeholders) {
        for (ServerPlayer player : playersNearMainChest(world, mainPos, SUPPORT_NOTIFY_DISTANCE_SQ)) {
            player.sendSystemMessage(text(message, placeholders));
        }
    }

    /**
     * A cube test, not a sphere: each axis may differ by up to radius. Example: centre (0,64,0)
     * with radius 5 accepts (5,60,-5) and rejects (6,64,0).
     */
    private boolean isWithinCube(BlockPos center, BlockPos pos, int radius) {
        return Math.abs(center.getX() - pos.getX()) <= radius
            && Math.abs(center.getY() - pos.getY()) <= radius
            && Math.abs(center.getZ() - pos.getZ()) <= radius;
    }

    /**
     * The squared terms are multiplied in long, and the result is used only to order targets by
     * distance.
     */
    private long distanceSq(BlockPos from, BlockPos to) {
        long dx = from.getX() - to.getX();
        long dy = from.getY() - to.getY();
        long dz = from.getZ() - to.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Normalizes the position, so either half of a double chest gives the same key.
     */
    private ChestKey chestKey(ServerLevel world, BlockPos pos) {
        return new ChestKey(getWorldId(world), normalizeContainerPos(world, pos).asLong());
    }

    /**
     * The id joins the absolute save folder path and the dimension id, so the same dimension in
     * different saves gets different keys. Stored records only match while the save stays at the
     * same path.
     */
    private String getWorldId(ServerLevel world) {
        String worldPath = world.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().toString();
        Identifier dimension = world.dimension().identifier();
        return worldPath + "|" + dimension;
    }

    /**
     * Replaces any earlier selection with a fresh 60-second one and resyncs labels, so connection
     * labels from a replaced edit selection disappear right away.
     */
    private void beginSelection(ServerPlayer player, SelectionMode mode, int radius, ChestKey mainKey) {
        pendingSelections.put(player.getUUID(), PendingSelection.timeout(mode, radius, mainKey));
        syncEditSessionLabels(player.level());
    }

    private void stopAddMode(ServerPlayer player) {
        PendingSelection selection = pendingSelections.get(player.getUUID());
        if (selection == null || !selection.mode.isAddMode()) {
            send(player, "[DS] Es ist kein Add-Modus aktiv.");
            return;
        }
        pendingSelections.remove(player.getUUID());
        syncEditSessionLabels(player.level());
        send(player, "[DS] Add-Modus gestoppt.");
    }

    /**
     * Left-clicking the same main chest again ends the lookup. Clicking a different one switches
     * the lookup to it.
     */
    private void toggleLookup(ServerPlayer player, ServerLevel world, ChestKey mainKey) {
        LookupSession existing = lookupSessions.get(player.getUUID());
        if (existing != null && existing.mainKey.equals(mainKey)) {
            stopLookup(player);
            return;
        }
        startLookup(player, world, mainKey);
    }

    /**
     * Replaces any earlier lookup of this player and marks targets right away instead of waiting
     * for the next one-second sync.
     */
    private void startLookup(ServerPlayer player, ServerLevel world, ChestKey mainKey) {
        lookupSessions.put(player.getUUID(), LookupSession.timeout(mainKey));
        syncLookupMarkers(world);
        send(player, "[DS] Lookup gestartet. Verbundene Ziele werden 60s markiert.");
    }

    /**
     * Also cancels a pending lookup selection. The player is told no lookup is active when no
     * session was running, even if a selection was cancelled.
     */
    private void stopLookup(ServerPlayer player) {
        PendingSelection selection = pendingSelections.get(player.getUUID());
        if (selection != null && selection.mode == SelectionMode.LOOKUP_SELECT_MAIN) {
            pendingSelections.remove(player.getUUID());
        }
        if (lookupSessions.remove(player.getUUID()) == null) {
            send(player, "[DS] Es ist kein Lookup aktiv.");
            return;
        }
        syncLookupMarkers(player.level());
        send(player, "[DS] Lookup gestoppt.");
    }

    /**
     * Wall-clock expiry for selections and lookups of all players, notifying those still online.
     * Labels and markers in every level are then resynced so expired sessions lose their visuals
     * at once.
     */
    private void cleanupExpiredSessions(MinecraftServer server) {
        Iterator<Map.Entry<UUID, PendingSelection>> selectionIterator = pendingSelections.entrySet().iterator();
        while (selectionIterator.hasNext()) {
            Map.Entry<UUID, PendingSelection> entry = selectionIterator.next();
            if (!entry.getValue().isExpired()) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                expireSelection(player, entry.getValue());
            }
            selectionIterator.remove();
        }

        Iterator<Map.Entry<UUID, LookupSession>> lookupIterator = lookupSessions.entrySet().iterator();
        while (lookupIterator.hasNext()) {
            Map.Entry<UUID, LookupSession> entry = lookupIterator.next();
            if (!entry.getValue().isExpired()) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                send(player, "[DS] Lookup automatisch beendet.");
            }
            lookupIterator.remove();
        }

        for (ServerLevel level : server.getAllLevels()) {
            syncEditSessionLabels(level);
            syncLookupMarkers(level);
            syncOutOfRangeMarkers(level);
        }
    }

    /**
     * The notice depends on the mode, so add, modify and lookup get their own text and every other
     * mode a generic one.
     */
    private void expireSelection(ServerPlayer player, PendingSelection selection) {
        String notice = switch (selection.mode) {
            case ADD_SELECT_MAIN, ADD_TARGETS -> "[DS] Add-Modus wurde nach 60s ohne Auswahl beendet.";
            case MODIFY_SELECT_MAIN, MODIFY_TARGETS -> "[DS] Modify-Modus wurde nach 60s ohne Auswahl beendet.";
            case LOOKUP_SELECT_MAIN -> "[DS] Lookup-Auswahl wurde nach 60s beendet.";
            default -> "[DS] Auswahl wurde nach 60s beendet.";
        };
        send(player, notice);
    }

    private enum SelectionMode {
        MAIN,
        RADIUS,
        REMOVE,
        TAG,
        ADD_SELECT_MAIN,
        ADD_TARGETS,
        MODIFY_SELECT_MAIN,
        MODIFY_TARGETS,
        LOOKUP_SELECT_MAIN;

        /**
         * Only the target-picking modes count as editing. Labels, range previews and range markers
         * appear after the main chest has been chosen, not while it is still being selected.
         */
        private boolean isEditMode() {
            return this == ADD_TARGETS || this == MODIFY_TARGETS;
        }

        /**
         * Both add phases count, so /ds add stop also cancels an add selection whose main chest
         * has not been chosen yet.
         */
        private boolean isAddMode() {
            return this == ADD_SELECT_MAIN || this == ADD_TARGETS;
        }
    }

    private enum BrushChargeMode {
        /**
         * The labels are passed through tr for the progress bar, the same as chat message keys.
         */
        CREATE_MAIN("Main Chest wird gesetzt"),
        ENTER_EDIT("Brush-Modus wird aktiviert");

        private final String progressLabel;

        BrushChargeMode(String progressLabel) {
            this.progressLabel = progressLabel;
        }
    }

    /**
     * Immutable. Every renewal builds a new record with a new expiry from the system clock, not
     * from game ticks.
     */
    private record PendingSelection(
        SelectionMode mode,
        int radius,
        ChestKey mainKey,
        long expiresAtMs
    ) {
        private static PendingSelection timeout(SelectionMode mode, int radius, ChestKey mainKey) {
            return new PendingSelection(mode, radius, mainKey, System.currentTimeMillis() + INTERACTION_TIMEOUT_MS);
        }

        private boolean isExpired() {
            return System.currentTimeMillis() > expiresAtMs;
        }

        private PendingSelection refresh() {
            return timeout(mode, radius, mainKey);
        }
    }

    /**
     * One running charge per player. startTick is world game time, and progress is measured in
     * ticks.
     */
    private static final class BrushChargeSession {
        private final BrushChargeMode mode;
        private final BlockPos targetPos;
        private final long startTick;
        private final int requiredTicks;
        private int lastSoundStage;

        private BrushChargeSession(BrushChargeMode mode, BlockPos targetPos, long startTick, int requiredTicks) {
            this.mode = mode;
            this.targetPos = targetPos;
            this.startTick = startTick;
            this.requiredTicks = requiredTicks;
            // Starting at -1 lets the first tick's stage 0 count as a rise.
            this.lastSoundStage = -1;
        }
    }

    private static final class BrushEditSession {
        private final ChestKey mainKey;

        private BrushEditSession(ChestKey mainKey) {
            this.mainKey = mainKey;
        }
    }

    /**
     * Mutable record of one main chest. The order of linkedContainers sets the label numbers, and
     * customRadius 0 means the support radius applies.
     */
    private static final class MainChestData {
        private boolean showTag;
        private List<Long> linkedContainers;
        private int customRadius;
        private UUID ownerUuid;

        private MainChestData(boolean showTag, List<Long> linkedContainers, int customRadius, UUID ownerUuid) {
            this.showTag = showTag;
            this.linkedContainers = linkedContainers;
            this.customRadius = customRadius;
            this.ownerUuid = ownerUuid;
        }
    }

    private record ChestKey(String worldId, long pos) {
    }

    private record ChestTarget(BlockPos pos, ChestKey key, MainChestData data) {
    }

    private record MainChestRef(ChestKey key, MainChestData data) {
    }

    /**
     * A record, so equality compares valid, radius and maxTargets. Every invalid state is the same
     * value (false, 0, 0).
     */
    private record SupportState(boolean valid, int radius, int maxTargets) {
        private static SupportState from(MainChestData data, SupportSetup supportSetup) {
            if (supportSetup == null) {
                return new SupportState(false, 0, 0);
            }
            int effectiveRadius = data.customRadius > 0 ? data.customRadius : supportSetup.radius;
            return new SupportState(true, effectiveRadius, supportSetup.maxTargets);
        }
    }

    private static final class TemporaryRangePreview {
        private final int radius;
        private final long expiresAtMs;

        private TemporaryRangePreview(int radius, long expiresAtMs) {
            this.radius = radius;
            this.expiresAtMs = expiresAtMs;
        }

        private static TemporaryRangePreview timeout(int radius) {
            return new TemporaryRangePreview(radius, System.currentTimeMillis() + SUPPORT_PREVIEW_DURATION_MS);
        }

        private boolean isExpired() {
            return System.currentTimeMillis() > expiresAtMs;
        }
    }

    private static final class OutOfRangeHighlight {
        private final List<Long> positions;
        private final long expiresAtMs;

        private OutOfRangeHighlight(List<Long> positions, long expiresAtMs) {
            this.positions = positions;
            this.expiresAtMs = expiresAtMs;
        }

        private static OutOfRangeHighlight timeout(List<Long> positions) {
            // Stores a copy of the list, so later changes to the caller's list do not change the
            // highlight.
            return new OutOfRangeHighlight(new ArrayList<>(positions), System.currentTimeMillis() + OUT_OF_RANGE_MARKER_DURATION_MS);
        }

        private boolean isExpired() {
            return System.currentTimeMillis() > expiresAtMs;
        }
    }

    private static final class LookupSession {
        private final ChestKey mainKey;
        private final long expiresAtMs;

        private LookupSession(ChestKey mainKey, long expiresAtMs) {
            this.mainKey = mainKey;
            this.expiresAtMs = expiresAtMs;
        }

        private static LookupSession timeout(ChestKey mainKey) {
            return new LookupSession(mainKey, System.currentTimeMillis() + INTERACTION_TIMEOUT_MS);
        }

        private boolean isExpired() {
            return System.currentTimeMillis() > expiresAtMs;
        }
    }

    /**
     * Per player as well as per position, so each editing player owns separate label entities.
     */
    private record ConnectionLabelKey(String worldId, UUID ownerId, long pos) {
    }

    private record DesiredConnectionLabel(String text, BlockPos pos, String ownerTag, String posTag) {
    }

    private record ContainerTarget(BlockPos pos, Container container) {
    }

    /**
     * Called at the start of many entry points, so the file is read on first use rather than at
     * construction.
     */
    private void ensureDataLoaded() {
        if (dataLoaded) {
            return;
        }
        loadData();
        dataLoaded = true;
    }

    /**
     * Replaces the in-memory map with the file contents. A missing file is created empty. Entries
     * without a world id are skipped. A file that fails to parse is logged and moved aside, and
     * the map is then left empty or partly filled.
     */
    private void loadData() {
        mainChests.clear();
        migrateLegacyDataFile();
        if (!Files.exists(dataPath)) {
            saveData();
            return;
        }

        try (Reader reader = Files.newBufferedReader(dataPath)) {
            RawDataFile file = GSON.fromJson(reader, RawDataFile.class);
            // An empty or null-rooted file leaves the map empty without creating a backup.
            if (file == null || file.mainChests == null) {
                return;
            }

            for (RawMainChest rawMainChest : file.mainChests) {
                if (rawMainChest == null || rawMainChest.worldId == null) {
                    continue;
                }
                // A missing showTag means the label is shown.
                boolean showTag = rawMainChest.showTag == null || rawMainChest.showTag;
                List<Long> linkedContainers = rawMainChest.linkedContainers == null ? new ArrayList<>() : new ArrayList<>(rawMainChest.linkedContainers);
                // A missing custom radius becomes 0, meaning none. Stored values are clamped to
                // 1..max, so with a maximum of 32 a stored 50 becomes 32 and a stored 0 becomes 1.
                mainChests.put(new ChestKey(rawMainChest.worldId, rawMainChest.pos), new MainChestData(showTag, linkedContainers, rawMainChest.customRadius == null ? 0 : Math.max(1, Math.min(config.getMaxRadius(), rawMainChest.customRadius)), parseOwnerUuid(rawMainChest.ownerUuid)));
            }
        } catch (IOException | JsonParseException e) {
            DanielsStorage.LOGGER.warn("Could not load chest data from {}", dataPath, e);
            // The unreadable file is moved aside, so the next save does not overwrite it.
            try {
                Files.move(dataPath, dataPath.resolveSibling(DATA_FILE + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveError) {
                DanielsStorage.LOGGER.error("Could not move unreadable chest data {} aside", dataPath, moveError);
            }
        }
    }

    /**
     * Runs only when the new file is absent and the old one exists. A failed move is logged, and
     * loading goes on as if no data existed.
     */
    private void migrateLegacyDataFile() {
        Path legacyDataPath = FabricLoader.getInstance().getConfigDir().resolve(DATA_FILE);
        if (Files.exists(dataPath) || !Files.exists(legacyDataPath)) {
            return;
        }

        try {
            Files.createDirectories(dataPath.getParent());
            Files.move(legacyDataPath, dataPath);
        } catch (IOException e) {
            DanielsStorage.LOGGER.warn("Could not migrate chest data from {} to {}", legacyDataPath, dataPath, e);
        }
    }

    /**
     * Rewrites the whole file from the map. Write failures are logged and the in-memory state
     * stays as it is.
     */
    private void saveData() {
        RawDataFile file = new RawDataFile();
        for (Map.Entry<ChestKey, MainChestData> entry : mainChests.entrySet()) {
            RawMainChest raw = new RawMainChest();
            raw.worldId = entry.getKey().worldId;
            raw.pos = entry.getKey().pos;
            raw.radius = entry.getValue().customRadius;
            // Writing null for "no custom radius" makes the loader read it back as 0 instead of
            // clamping a stored 0 up to 1.
            raw.customRadius = entry.getValue().customRadius > 0 ? entry.getValue().customRadius : null;
            raw.showTag = entry.getValue().showTag;
            raw.linkedContainers = new ArrayList<>(entry.getValue().linkedContainers);
            raw.ownerUuid = entry.getValue().ownerUuid != null ? entry.getValue().ownerUuid.toString() : null;
            file.mainChests.add(raw);
        }

        try {
            Files.createDirectories(dataPath.getParent());
            try (Writer writer = Files.newBufferedWriter(dataPath)) {
                GSON.toJson(file, writer);
            }
        } catch (IOException e) {
            DanielsStorage.LOGGER.error("Could not save chest data to {}", dataPath, e);
        }
    }

    private static final class RawDataFile {
        private List<RawMainChest> mainChests = new ArrayList<>();
    }

    /**
     * Boxed fields let the loader tell missing values, which are null, from explicit ones.
     */
    private static final class RawMainChest {
        private String worldId;
        private long pos;
        private int radius;
        private Integer customRadius;
        private Boolean showTag;
        private List<Long> linkedContainers;
        private String ownerUuid;
    }

    /**
     * Blank or malformed values give null, and such a record then belongs to no player when
     * systems are counted.
     */
    private UUID parseOwnerUuid(String rawOwnerUuid) {
        if (rawOwnerUuid == null || rawOwnerUuid.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(rawOwnerUuid);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void logDebug(String message) {
        if (!DEBUG) {
            return;
        }
        DanielsStorage.LOGGER.info("[debug] {}", message);
    }

    /**
     * One line per world and position at most every 3 seconds. Example: a line logged at 1000 ms
     * blocks that position until 4000 ms.
     */
    private void logValidityDebugThrottled(ServerLevel world, BlockPos chestPos, String message) {
        if (!DEBUG) {
            return;
        }
        String key = getWorldId(world) + "|" + chestPos.asLong();
        long now = System.currentTimeMillis();
        long nextAllowed = validityDebugNextLogAtMs.getOrDefault(key, 0L);
        if (now < nextAllowed) {
            return;
        }
        validityDebugNextLogAtMs.put(key, now + DEBUG_VALIDITY_THROTTLE_MS);
        logDebug(message + " keyPos=" + chestPos + " world=" + getWorldId(world));
    }

    /**
     * Builds the debug text: load state, block id, whether it is a copper chest, and the support
     * details from describeBaseState.
     */
    private String describeMainValidity(ServerLevel world, BlockPos chestPos) {
        boolean loaded = world.isLoaded(chestPos);
        if (!loaded) {
            return "loaded=false";
        }

        BlockState state = world.getBlockState(chestPos);
        String blockId = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        boolean supported = isSupportedMainChestBlock(state);
        return "loaded=true block=" + blockId
            + " supported=" + supported
            + " base=" + describeBaseState(world, chestPos);
    }

    /**
     * Lists the ids of the three blocks below the chest and whether resolveSupportSetup currently
     * accepts the support.
     */
    private String describeBaseState(ServerLevel world, BlockPos chestPos) {
        BlockPos below = chestPos.below();
        BlockPos below2 = below.below();
        BlockPos below3 = below2.below();
        String b1 = String.valueOf(BuiltInRegistries.BLOCK.getKey(world.getBlockState(below).getBlock()));
        String b2 = String.valueOf(BuiltInRegistries.BLOCK.getKey(world.getBlockState(below2).getBlock()));
        String b3 = String.valueOf(BuiltInRegistries.BLOCK.getKey(world.getBlockState(below3).getBlock()));
        return "below1=" + b1 + ",below2=" + b2 + ",below3=" + b3 + ",baseValid=" + (resolveSupportSetup(world, chestPos) != null);
    }

}
