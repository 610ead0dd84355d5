// Stand-in for Minecraft's ChunkPos (not the real game).
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {

    /** x in the low 32 bits, z in the high 32 bits. */
    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public long pack() {
        return pack(x, z);
    }
}
