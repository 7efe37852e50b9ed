// Stand-in host's launcher (the game and Fabric Loader are not served by Maven Central): starts the mod as
// the game would, with one server, one overworld, one client and one player, and runs typed lines as that
// player's actions. It does the host's part and no more.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Launcher {
    /**
     * Every button stays pressed this many ticks here, while in the game a wooden button stays
     * pressed 30 ticks and a stone one 20.
     */
    private static final int BUTTON_PRESS_TICKS = 20;

    private final Consumer<String> out;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final Minecraft client;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<BlockPos, Long> pressedButtons = new HashMap<>();

    static {
        // The vanilla blocks and items enter their registries when their classes load.
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(Items.BRUSH);
    }

    /** Starts the mod from fabric.mod.json's entrypoints, registers its commands and lets the player join. */
    public Launcher(Path worldDir, UUID playerId, Consumer<String> out) {
        this.out = out;
        // The Event stub keeps listeners in static lists, so each new Launcher clears them before
        // the entrypoints register again, as a fresh game process would start with none.
        Event.clearAllListeners();
        JsonObject entrypoints = readModJson().getAsJsonObject("entrypoints");
        // Only plain string entries of the main and client lists are run; Fabric Loader also
        // accepts object entries and a server list, and an object entry makes getAsString throw
        // here.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(name.getAsString())).onInitialize();
        }
        client = new Minecraft(out);
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        server = new MinecraftServer(worldDir, out);
        level = server.overworld();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {
        }, Commands.CommandSelection.INTEGRATED);
        player = new ServerPlayer(level, playerId);
        // The spawn point is fixed, whereas the game places a joining player at the world spawn or
        // at a saved position.
        player.setPos(0.5, 64.0, 2.5);
        server.getPlayerList().addPlayer(player);
        client.level = new ClientLevel(level);
        client.player = new LocalPlayer(client.level, playerId, client);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), new PacketSender() {
        }, server);
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        UUID playerId = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));
        Launcher launcher = new Launcher(gameDir.resolve("world"), playerId, System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!launcher.run(line)) {
                return;
            }
        }
        launcher.run("quit");
    }

    /** Runs one typed line; false once the line was quit. */
    public boolean run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        String[] words = trimmed.split("\\s+");
        try {
            switch (words[0]) {
                case "setblock" -> setBlock(pos(words), words);
                case "put" -> put(pos(words), words, trimmed);
                case "items" -> items(pos(words));
                case "hold" -> player.setItemInHand(InteractionHand.MAIN_HAND, words[1].equals("air") ? ItemStack.EMPTY : new ItemStack(item(words[1]), 1));
                case "sneak" -> player.setShiftKeyDown(onOrOff(words[1]));
                case "pos" -> {
                    BlockPos feet = pos(words);
                    player.setPos(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
                }
                case "look" -> player.lookAt(center(pos(words)));
                case "use" -> use(pos(words));
                // The face is always UP, while the game passes the face that was hit.
                case "attack" -> AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pos(words), Direction.UP);
                case "release" -> player.stopUsingItem();
                case "tick" -> tick(Integer.parseInt(words[1]));
                case "entities" -> entities();
                case "quit" -> {
                    // Only the client DISCONNECT event fires, whereas the game also fires
                    // ServerPlayConnectionEvents.DISCONNECT on the server when a player leaves.
                    ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), client);
                    client.player = null;
                    client.level = null;
                    return false;
                }
                default -> {
                    if (!words[0].startsWith("/")) {
                        throw new IllegalArgumentException("Unknown line: " + trimmed);
                    }
                    dispatcher.execute(trimmed.substring(1), new CommandSourceStack(player));
                }
            }
        } catch (CommandSyntaxException | RuntimeException e) {
            out.accept("[error] " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        return true;
    }

    private void setBlock(BlockPos pos, String[] words) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(words[4]));
        if (block == null) {
            throw new IllegalArgumentException("Unknown block: " + words[4]);
        }
        BlockState state = block.defaultBlockState();
        for (int i = 5; i < words.length; i++) {
            String[] keyAndValue = words[i].split("=", 2);
            Property<?> property = block.getProperties().stream()
                    .filter(candidate -> candidate.getName().equals(keyAndValue[0]))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(words[4] + " has no property " + keyAndValue[0]));
            state = withValue(state, property, keyAndValue.length > 1 ? keyAndValue[1] : "");
        }
        level.setBlock(pos, state, 3);
    }

    private static <T> BlockState withValue(BlockState state, Property<T> property, String text) {
        return state.setValue(property, property.getValue(text)
                .orElseThrow(() -> new IllegalArgumentException("Bad value '" + text + "' for " + property.getName())));
    }

    /** Fills matching stacks first, then empty slots, up to the stack limits. */
    private void put(BlockPos pos, String[] words, String line) {
        Container container = containerAt(pos);
        int nameAt = line.indexOf(" name=");
        ItemStack stack = new ItemStack(item(words[4]), Integer.parseInt(words[5]), nameAt < 0 ? null : line.substring(nameAt + 6));
        for (boolean intoEmptySlots : new boolean[]{false, true}) {
            for (int slot = 0; slot < container.getContainerSize() && !stack.isEmpty(); slot++) {
                ItemStack there = container.getItem(slot);
                if (there.isEmpty() != intoEmptySlots || !intoEmptySlots && !ItemStack.isSameItemSameComponents(there, stack)) {
                    continue;
                }
                int moved = Math.max(0, Math.min(container.getMaxStackSize(stack) - there.getCount(), stack.getCount()));
                container.setItem(slot, stack.copyWithCount(there.getCount() + moved));
                stack.shrink(moved);
            }
        }
        container.setChanged();
        if (!stack.isEmpty()) {
            throw new IllegalStateException("No room for " + stack.getCount() + " more " + words[4]);
        }
    }

    private void items(BlockPos pos) {
        Container container = containerAt(pos);
        boolean empty = true;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                empty = false;
                String name = stack.getCustomName() == null ? "" : " name=" + stack.getCustomName();
                out.accept("slot " + slot + ": " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount() + name);
            }
        }
        if (empty) {
            out.accept("(empty)");
        }
    }

    /** A chest is one container over both halves when it is double. */
    private Container containerAt(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Container container = state.getBlock() instanceof ChestBlock chest
                ? ChestBlock.getContainer(chest, state, level, pos, true)
                : level.getBlockEntity(pos) instanceof Container own ? own : null;
        if (container == null) {
            throw new IllegalArgumentException("No container at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        }
        return container;
    }

    /** A right-click: the mod's callback first; when it passes, an unpressed button is pressed. */
    private void use(BlockPos pos) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, new BlockHitResult(pos));
        BlockState state = level.getBlockState(pos);
        // Apart from the callback, only buttons react, while in the game a PASS lets any block's
        // own use run, such as opening a chest or flipping a lever.
        if (result == InteractionResult.PASS && state.getBlock() instanceof ButtonBlock && !state.getValue(BlockStateProperties.POWERED)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, true), 3);
            pressedButtons.put(pos, level.getGameTime() + BUTTON_PRESS_TICKS);
        }
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            // Each tick runs the server steps and then the client steps, one after another on this
            // thread, whereas the game ticks them on separate threads.
            level.advanceTime();
            pressedButtons.entrySet().removeIf(pressed -> pressed.getValue() <= level.getGameTime() && releaseButton(pressed.getKey()));
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
            client.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
        printParticles("[particles] ", level.takeParticleSummary());
        if (client.level != null) {
            printParticles("[client particles] ", client.level.takeParticleSummary());
        }
    }

    private boolean releaseButton(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ButtonBlock) {
            level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, false), 3);
        }
        return true;
    }

    private void printParticles(String prefix, String summary) {
        if (summary != null) {
            out.accept(prefix + summary);
        }
    }

    private void entities() {
        List<? extends Display> displays = level.getEntities(EntityTypeTest.forClass(Display.class), display -> true);
        if (displays.isEmpty()) {
            out.accept("(no entities)");
        }
        for (Display display : displays) {
            String shown = display instanceof Display.TextDisplay text
                    ? "\"" + text.getText().getString() + "\""
                    : BuiltInRegistries.BLOCK.getKey(((Display.BlockDisplay) display).getBlockState().getBlock()).toString();
            out.accept(String.format(Locale.ROOT, "%s %s %s at %.2f %.2f %.2f%s", display.getType().name(), display.entityTags(), shown,
                    display.getX(), display.getY(), display.getZ(), display.isCurrentlyGlowing() ? " glowing" : ""));
        }
    }

    private static BlockPos pos(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private static Vec3 center(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    private static boolean onOrOff(String word) {
        if (!word.equals("on") && !word.equals("off")) {
            throw new IllegalArgumentException("Expected on or off, found " + word);
        }
        return word.equals("on");
    }

    /** A vanilla item by name; one this host does not list is a plain item that stacks to 64. */
    private static Item item(String name) {
        Identifier id = Identifier.parse(name);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // The game rejects an unknown item id, but here one is registered on first use as a plain
        // item.
        return item != null ? item : Registry.register(BuiltInRegistries.ITEM, id, new Item(64));
    }

    private static JsonObject readModJson() {
        try (InputStream in = Launcher.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("fabric.mod.json is not on the classpath");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read fabric.mod.json", e);
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + className, e);
        }
    }
}
