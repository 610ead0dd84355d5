// Stand-in for Minecraft's Orientation (not the real game). Plain neighbour updates carry none
// (null), as vanilla's do without experimental redstone.
package net.minecraft.world.level.redstone;

public final class Orientation {
    private Orientation() {}
}
