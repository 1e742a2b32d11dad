// Stand-in for the host: the PelvaRo mod's data of one player: rank, skill points, chakra, senjutsu chakra, health cap.
package pelvaro.Mathioks;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.entity.player.EntityPlayer;

public class ExtendedPlayer {
    private static final String IDENTIFIER = "ExtendedPlayer";

    private String rank = "Villager";
    private int skillPoints;
    private int maxChakra = 100;
    private int currentChakra = 100;
    private int maxSenChakra = 100;
    private int currentSenChakra;
    private int healthCap = 20;

    /** The player's data, attached to the player the first time it is asked for. */
    public static ExtendedPlayer get(EntityPlayer player) {
        ExtendedPlayer props = (ExtendedPlayer) player.getExtendedProperties(IDENTIFIER);
        if (props == null) {
            props = new ExtendedPlayer();
            player.registerExtendedProperties(IDENTIFIER, props);
        }
        return props;
    }

    public String getRank() { return rank; }

    public void setRank(String rank, Side side) { this.rank = rank; }

    public int getAllSkillPoints() { return skillPoints; }

    public void setSkillPoints(int skillPoints) { this.skillPoints = skillPoints; }

    public int getMaxChakra() { return maxChakra; }

    public void setCurrentChakra(int chakra) { this.currentChakra = Math.min(chakra, maxChakra); }

    public int getMaxSenChakra() { return maxSenChakra; }

    public void setCurrentSenChakra(int chakra) { this.currentSenChakra = Math.min(chakra, maxSenChakra); }

    public int getHealthCap() { return healthCap; }
}
