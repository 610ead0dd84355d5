// Stand-in for Minecraft's BlockState (not the real game).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {

    public BlockState(Block owner) {
        super(owner);
    }
}
