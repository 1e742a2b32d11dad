// Stand-in for the host: posted when a player drops an item; cancelling it keeps the item.
package net.minecraftforge.event.entity.item;

import cpw.mods.fml.common.eventhandler.Event;

import net.minecraft.entity.player.EntityPlayer;

public class ItemTossEvent extends Event {
    public final EntityPlayer player;

    public ItemTossEvent(EntityPlayer player) {
        this.player = player;
    }
}
