// Stand-in for Minecraft's dedicated server (not the real game): starts the mods through the
// loader, fires the start and command events, loads a small flat world and reads console lines:
// commands, and the host's own "setblock <x> <y> <z> <block>", "tick <n>" and "stop". A line that
// ends in a tab prints the completions of its last word.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike the game's server, there is no tick loop: the level ticks only when a console line "tick
 * <n>" asks for it, and the server stops once stdin ends.
 */
public class MinecraftServer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    /** The flat world: chunks -1..1 on both axes, stone at the bottom layer. */
    private static final int RADIUS = 1;
    private static final int MIN_Y = -64;
    private static final int SECTIONS = 24;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerLevel level = new ServerLevel();
    private final List<LevelChunk> spawnChunks = new ArrayList<>();

    private MinecraftServer() {
        for (int cx = -RADIUS; cx <= RADIUS; cx++) {
            for (int cz = -RADIUS; cz <= RADIUS; cz++) {
                LevelChunk chunk = new LevelChunk(new ChunkPos(cx, cz), MIN_Y, SECTIONS);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        chunk.setBlockState(new BlockPos((cx << 4) + x, MIN_Y, (cz << 4) + z), Blocks.STONE.defaultBlockState());
                    }
                }
                spawnChunks.add(chunk);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        MinecraftServer server = start(Path.of(""));
        CommandSourceStack console = new CommandSourceStack(new PermissionSet(Permissions.COMMANDS_OWNER),
                text -> System.out.println(text.replaceAll("§.", "")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.runCommand(line, console)) {
            // next line
        }
        LOGGER.info("Stopping server");
    }

    /** Starts the mods and the server with {@code gameDir} as the run directory. */
    public static MinecraftServer start(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        for (ModInitializer initializer : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }
        MinecraftServer server = new MinecraftServer();
        LOGGER.info("Starting minecraft server");
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        // registryAccess is passed as null here, where the game passes a CommandBuildContext.
        CommandRegistrationCallback.EVENT.invoker().register(server.dispatcher, null, Commands.CommandSelection.DEDICATED);
        server.spawnChunks.forEach(server.level::loadChunk);
        LOGGER.info("Done! {} chunks loaded", server.spawnChunks.size());
        return server;
    }

    public ServerLevel overworld() {
        return level;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs one console line as {@code source}; false once the line is "stop". */
    public boolean runCommand(String line, CommandSourceStack source) {
        String[] words = line.trim().split(" +");
        try {
            if (line.endsWith("\t")) {
                List<String> completions = dispatcher.getCompletionSuggestions(line.substring(0, line.length() - 1), source)
                        .join().getList();
                source.sendSystemMessage(Component.literal(String.join(" ", completions)));
            } else if (words[0].equals("stop") && words.length == 1) {
                return false;
            } else if (words[0].equals("setblock") && words.length == 5) {
                Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(words[4]));
                if (block == null) throw new IllegalArgumentException("Unknown block: " + words[4]);
                BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                boolean changed = level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                source.sendSystemMessage(Component.literal(changed ? "Changed the block at " + pos : "Could not set the block"));
            } else if (words[0].equals("tick") && words.length == 2) {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) level.tick();
            } else {
                dispatcher.execute(line, source);
            }
        } catch (CommandSyntaxException | RuntimeException ex) {
            source.sendSystemMessage(Component.literal(String.valueOf(ex.getMessage())));
        }
        return true;
    }
}
