// Stand-in for Minecraft's BlockPos (not the real game).
package net.minecraft.core;

/**
 * Unlike the game's BlockPos, equals and hashCode are not overridden, so two positions with the
 * same coordinates are different map keys.
 */
public class BlockPos {

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos immutable() {
        return this;
    }

    /** The position packed into one long: 26 bits each for x and z, 12 for y. */
    public long asLong() {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    @Override
    public String toString() {
        return x + ", " + y + ", " + z;
    }

    public static class MutableBlockPos extends BlockPos {

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(x, y, z);
        }
    }
}
