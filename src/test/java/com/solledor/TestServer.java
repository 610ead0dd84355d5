package com.solledor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Boots the stand-in server as the program does. Surefire runs each test class in a JVM of its own,
 * so each class boots once, with its own files.
 */
public final class TestServer {

    public static final String STONE_LEVER = "{\"pairs\":[{\"source\":\"minecraft:stone\",\"receiver\":\"minecraft:lever\"}]}";

    public static MinecraftServer server;
    public static Path configDir;
    public static String bootLog;

    private TestServer() {}

    /** Writes the given toml and inert pairs (either may be null) under gameDir/config, then starts. */
    public static void boot(Path gameDir, String toml, String pairs) {
        configDir = gameDir.resolve("config");
        if (toml != null) write("statestream.toml", toml);
        if (pairs != null) write("statestream/inert_pairs.json", pairs);
        bootLog = captureErr(() -> server = MinecraftServer.start(gameDir));
    }

    public static void write(String name, String text) {
        try {
            Files.createDirectories(configDir.resolve(name).getParent());
            Files.writeString(configDir.resolve(name), text);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Runs a console line as an operator and returns its output, without colour codes. */
    public static String run(String line) {
        return run(line, 4);
    }

    public static String run(String line, int permissionLevel) {
        List<String> out = new ArrayList<>();
        server.runCommand(line, new CommandSourceStack(new PermissionSet(permissionLevel),
                text -> out.add(text.replaceAll("§.", ""))));
        return String.join("\n", out);
    }

    public static BlockState at(int x, int y, int z) {
        return server.overworld().getBlockState(new BlockPos(x, y, z));
    }

    public static void set(int x, int y, int z, Block block) {
        server.overworld().setBlock(new BlockPos(x, y, z), block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** 100 ticks at randomTickSpeed 4096: any block that random ticks reach is ticked about 100 times. */
    public static void tickFast() {
        GameRules rules = server.overworld().getGameRules();
        rules.set(GameRules.RANDOM_TICK_SPEED, 4096);
        for (int i = 0; i < 100; i++) server.overworld().tick();
        rules.set(GameRules.RANDOM_TICK_SPEED, 3);
    }

    public static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** What the log (stderr) says while {@code action} runs. */
    public static String captureErr(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        original.print(buffer.toString(StandardCharsets.UTF_8));
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
