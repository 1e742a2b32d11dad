// Stand-in for the host: a flat world, solid ground up to y = 63 and air above, with a spawn point.
package net.minecraft.world;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.world.storage.ISaveHandler;

public class WorldServer {
    private static final Block STONE = new Block(Material.rock);
    private static final Block AIR = new Block(Material.air);

    public final int dimension;
    private final ISaveHandler saveHandler;

    public WorldServer(ISaveHandler saveHandler, int dimension) {
        this.saveHandler = saveHandler;
        this.dimension = dimension;
    }

    public ISaveHandler func_72860_G() { return saveHandler; }

    /** The spawn point. */
    public ChunkCoordinates func_72861_E() { return new ChunkCoordinates(0, 64, 0); }

    /** The block at a position. */
    public Block func_147439_a(int x, int y, int z) {
        // Fixed flat terrain; Minecraft reads the loaded world's chunks.
        return y >= 0 && y <= 63 ? STONE : AIR;
    }
}
