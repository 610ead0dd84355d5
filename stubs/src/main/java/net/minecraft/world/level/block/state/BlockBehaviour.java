// Stand-in for Minecraft's BlockBehaviour (not the real game): a block's fixed properties and the
// behaviour that its states hand on to it.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

public abstract class BlockBehaviour {

    private final boolean solid;
    private final boolean air;
    private final int lightEmission;
    private final boolean requiresCorrectToolForDrops;

    protected BlockBehaviour(boolean solid, boolean air, int lightEmission, boolean requiresCorrectToolForDrops) {
        this.solid = solid;
        this.air = air;
        this.lightEmission = lightEmission;
        this.requiresCorrectToolForDrops = requiresCorrectToolForDrops;
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return false;
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected FluidState getFluidState(BlockState state) {
        return FluidState.EMPTY;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock) {
    }

    public abstract static class BlockStateBase {

        private final Block owner;
        private final boolean solid;
        private final boolean air;
        private final int lightEmission;
        private final boolean requiresCorrectToolForDrops;

        protected BlockStateBase(Block owner) {
            BlockBehaviour behaviour = owner;
            this.owner = owner;
            // Vanilla works out solidity and light for each state, while here every state copies
            // its block's single values.
            this.solid = behaviour.solid;
            this.air = behaviour.air;
            this.lightEmission = behaviour.lightEmission;
            this.requiresCorrectToolForDrops = behaviour.requiresCorrectToolForDrops;
        }

        public Block getBlock() {
            return owner;
        }

        public boolean isSolid() {
            return solid;
        }

        public boolean isAir() {
            return air;
        }

        public int getLightEmission() {
            return lightEmission;
        }

        public boolean requiresCorrectToolForDrops() {
            return requiresCorrectToolForDrops;
        }

        /**
         * Vanilla caches this flag per state, while here the block is asked on every call.
         */
        public boolean isRandomlyTicking() {
            return owner.isRandomlyTicking((BlockState) this);
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick((BlockState) this, level, pos, random);
        }

        public FluidState getFluidState() {
            return owner.getFluidState((BlockState) this);
        }

        /**
         * Unlike vanilla, no orientation or piston flag reaches the block's neighborChanged.
         */
        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock) {
            owner.neighborChanged((BlockState) this, level, pos, neighborBlock);
        }
    }
}
