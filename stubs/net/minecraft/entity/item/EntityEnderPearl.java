// Stand-in for the host: a thrown ender pearl and its thrower.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;

public class EntityEnderPearl extends Entity {
    private final EntityLivingBase thrower;

    /**
     * Copies the thrower's exact position; the real pearl starts at eye height.
     */
    public EntityEnderPearl(EntityLivingBase thrower) {
        this.thrower = thrower;
        this.field_70165_t = thrower.field_70165_t;
        this.field_70163_u = thrower.field_70163_u;
        this.field_70161_v = thrower.field_70161_v;
        this.field_71093_bK = thrower.field_71093_bK;
    }

    public EntityLivingBase func_85052_h() { return thrower; }
}
