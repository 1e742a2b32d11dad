// Stand-in for the host: posted when an entity is added to a world; cancelling it keeps the entity out.
package net.minecraftforge.event.entity;

import cpw.mods.fml.common.eventhandler.Event;

import net.minecraft.entity.Entity;

public class EntityJoinWorldEvent extends Event {
    public final Entity entity;

    public EntityJoinWorldEvent(Entity entity) {
        this.entity = entity;
    }
}
