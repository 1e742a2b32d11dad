// Stand-in for the host: a player with a game profile and food.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.FoodStats;

/**
 * Concrete here, whereas the real EntityPlayer is abstract.
 */
public class EntityPlayer extends EntityLivingBase {
    private final GameProfile gameProfile;
    private final FoodStats foodStats = new FoodStats();

    public EntityPlayer(GameProfile profile) {
        this.gameProfile = profile;
        this.entityUniqueID = profile.getId();
    }

    public GameProfile func_146103_bH() { return gameProfile; }

    public String func_70005_c_() { return gameProfile.getName(); }

    public FoodStats func_71024_bL() { return foodStats; }
}
