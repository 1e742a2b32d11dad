// Stand-in for the host: posted when a player places or breaks a block; cancelling it stops that.
package net.minecraftforge.event.world;

import cpw.mods.fml.common.eventhandler.Event;

import net.minecraft.entity.player.EntityPlayer;

/**
 * Holds only coordinates, whereas the real event also carries the world, block and metadata.
 */
public class BlockEvent extends Event {
    public final int x;
    public final int y;
    public final int z;

    private BlockEvent(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class PlaceEvent extends BlockEvent {
        public final EntityPlayer player;

        public PlaceEvent(int x, int y, int z, EntityPlayer player) {
            super(x, y, z);
            this.player = player;
        }
    }

    public static class BreakEvent extends BlockEvent {
        private final EntityPlayer player;

        public BreakEvent(int x, int y, int z, EntityPlayer player) {
            super(x, y, z);
            this.player = player;
        }

        public EntityPlayer getPlayer() { return player; }
    }
}
