// Stand-in for Minecraft 26.1 (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

/** The one client; what it shows the player is printed to the console. */
public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer player;
    public ClientLevel level;
    private final Consumer<String> console;
    private final SoundManager soundManager = new SoundManager(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public Minecraft(Consumer<String> console) {
        this.console = console;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The task runs on the client at its next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The start of a client tick. */
    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    public void print(String line) {
        console.accept(line);
    }
}
