// Stand-in for Minecraft's Blocks (not the real game): a handful of blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {

    public static final Block AIR = register("air", new Block(false, true, 0, false, 1));
    public static final Block STONE = register("stone", new Block(true, false, 0, true, 1));
    public static final Block GLOWSTONE = register("glowstone", new Block(true, false, 15, false, 1));
    /** Breaks when the block under it is no longer solid. */
    public static final Block LEVER = register("lever", new Block(false, false, 0, false, 1) {
        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock) {
            // Vanilla levers also attach to walls and ceilings and drop an item when they break,
            // while this one checks only below and drops nothing.
            if (!level.getBlockState(pos.below()).isSolid()) {
                level.setBlock(pos, AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    });
    public static final Block FIRE = register("fire", new Block(false, false, 15, false, 1));
    /** The block does not random tick; its fluid does, and sets fire to the air above. */
    public static final Block LAVA = register("lava", new Block(false, false, 15, false, 1) {
        private final FluidState fluid = new FluidState() {
            @Override
            public boolean isRandomlyTicking() {
                return true;
            }

            @Override
            public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
                // Vanilla lava lights random nearby air next to flammable blocks, while this
                // lights only the air directly above.
                if (level.getBlockState(pos.above()).isAir()) {
                    level.setBlock(pos.above(), FIRE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        };

        @Override
        protected FluidState getFluidState(BlockState state) {
            return fluid;
        }
    });
    public static final CropBlock WHEAT = register("wheat", new CropBlock());

    private Blocks() {}

    private static <T extends Block> T register(String name, T block) {
        return BuiltInRegistries.BLOCK.register(Identifier.parse(name), block);
    }
}
