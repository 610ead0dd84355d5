// Stand-in for Minecraft's CropBlock (not the real game): ages 0..7, one age per random tick.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class CropBlock extends Block {

    public static final int MAX_AGE = 7;

    public CropBlock() {
        super(false, false, 0, false, MAX_AGE + 1);
    }

    public int getAge(BlockState state) {
        return states.indexOf(state);
    }

    public BlockState getStateForAge(int age) {
        return states.get(age);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return getAge(state) < MAX_AGE;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Vanilla crops need light and grow only by chance, while here each random tick adds one
        // age.
        int age = getAge(state);
        if (age < MAX_AGE) {
            level.setBlock(pos, getStateForAge(age + 1), Block.UPDATE_CLIENTS);
        }
    }
}
