// Stand-in for Minecraft's ServerLevel (not the real game): game rules, a seeded random and a
// tick that random-ticks the loaded chunks.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;

public class ServerLevel extends Level {

    private final GameRules gameRules = new GameRules();
    private final RandomSource random = RandomSource.create(0L);

    public GameRules getGameRules() {
        return gameRules;
    }

    public RandomSource getRandom() {
        return random;
    }

    public void tick() {
        for (LevelChunk chunk : List.copyOf(chunks.values())) {
            chunk.randomlyTick(this);
        }
    }
}
