// Stand-in for the host: a block material, solid or not.
package net.minecraft.block.material;

public class Material {
    public static final Material air = new Material(false);
    public static final Material rock = new Material(true);
    /** Lava. */
    public static final Material field_151587_i = new Material(false);

    private final boolean solid;

    public Material(boolean solid) {
        this.solid = solid;
    }

    public boolean func_76220_a() { return solid; }
}
