// Stand-in for the host: the cause of damage: its type and the entity behind it, if any.
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class DamageSource {
    private final String damageType;
    private final Entity entity;

    public DamageSource(String damageType, Entity entity) {
        this.damageType = damageType;
        this.entity = entity;
    }

    public Entity func_76346_g() { return entity; }

    public String func_76355_l() { return damageType; }
}
