// Stand-in for the host: posted when a player clicks; cancelling it stops the action.
package net.minecraftforge.event.entity.player;

import cpw.mods.fml.common.eventhandler.Event;

import net.minecraft.entity.player.EntityPlayer;

public class PlayerInteractEvent extends Event {
    public final EntityPlayer entityPlayer;
    public final Action action;

    public PlayerInteractEvent(EntityPlayer player, Action action) {
        this.entityPlayer = player;
        this.action = action;
    }

    public enum Action {
        /**
         * Lacks Forge's LEFT_CLICK_BLOCK.
         */
        RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK
    }
}
