// Stand-in for Minecraft's Block (not the real game): a block and its states, each state with a
// global id in BLOCK_STATE_REGISTRY.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {

    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    protected final List<BlockState> states = new ArrayList<>();

    public Block(boolean solid, boolean air, int lightEmission, boolean requiresCorrectToolForDrops, int stateCount) {
        super(solid, air, lightEmission, requiresCorrectToolForDrops);
        for (int i = 0; i < stateCount; i++) {
            BlockState state = new BlockState(this);
            states.add(state);
            BLOCK_STATE_REGISTRY.add(state);
        }
    }

    public BlockState defaultBlockState() {
        return states.get(0);
    }

    /**
     * Minecraft's getId gives 0 for a null or unregistered state, while this returns the
     * registry's answer unchanged.
     */
    public static int getId(BlockState state) {
        return BLOCK_STATE_REGISTRY.getId(state);
    }

    public static BlockState stateById(int id) {
        return BLOCK_STATE_REGISTRY.byId(id);
    }
}
