// Stand-in for the host: places an entity that changes dimension.
package net.minecraft.world;

import net.minecraft.entity.Entity;

public class Teleporter {
    protected final WorldServer worldServerInstance;

    public Teleporter(WorldServer world) {
        this.worldServerInstance = world;
    }

    /** Places the entity in the target world. */
    public void func_77185_a(Entity entity, double x, double y, double z, float yaw) {
        // Position only; Minecraft also seeks portals.
        entity.field_70165_t = x;
        entity.field_70163_u = y;
        entity.field_70161_v = z;
    }

    public boolean func_77184_b(Entity entity, double x, double y, double z, float yaw) {
        return false;
    }

    public boolean func_85188_a(Entity entity) {
        return false;
    }
}
