// Stand-in for Minecraft's GameRules (not the real game): integer rules, randomTickSpeed only.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public final class GameRules {

    public static final String RANDOM_TICK_SPEED = "randomTickSpeed";

    private final Map<String, Integer> values = new HashMap<>(Map.of(RANDOM_TICK_SPEED, 3));

    public int get(String rule) {
        return values.get(rule);
    }

    public void set(String rule, int value) {
        values.put(rule, value);
    }
}
