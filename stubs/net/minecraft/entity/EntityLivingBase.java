// Stand-in for the host: a living entity with health and potion effects.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityLivingBase extends Entity {
    private float health = 20.0F;
    protected final Map<Integer, Integer> activePotions = new HashMap<Integer, Integer>();

    /** Moves the entity to the position. */
    public void func_70634_a(double x, double y, double z) {
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
    }

    /** Heals by the amount, up to the maximum health. */
    public void func_70691_i(float amount) { func_70606_j(health + amount); }

    public void func_70606_j(float value) { health = Math.max(0.0F, Math.min(value, func_110138_aP())); }

    /**
     * Fixed at 20 in this stub, while Minecraft reads the max-health attribute, which can change.
     */
    public float func_110138_aP() { return 20.0F; }

    /** Clears all potion effects. */
    public void func_70674_bp() { activePotions.clear(); }
}
