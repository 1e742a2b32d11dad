// Stand-in for the host: an entity with a position, a dimension, an id and extended properties.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Entity {
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    /** Dimension. */
    public int field_71093_bK;
    protected UUID entityUniqueID = UUID.randomUUID();
    protected int fire;
    private final Map<String, Object> extendedProperties = new HashMap<String, Object>();

    public UUID func_110124_au() { return entityUniqueID; }

    public String func_70005_c_() { return "entity"; }

    /** Extinguishes the entity. */
    public void func_70066_B() { fire = 0; }

    public void registerExtendedProperties(String identifier, Object properties) {
        extendedProperties.put(identifier, properties);
    }

    public Object getExtendedProperties(String identifier) {
        return extendedProperties.get(identifier);
    }
}
