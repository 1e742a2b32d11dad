package com.pelvaro.exams.util;

import com.pelvaro.exams.ExamAddonMod;

import cpw.mods.fml.relauncher.Side;

import pelvaro.Mathioks.ExtendedPlayer;
import pelvaro.Mathioks.Ranks.NarutoRank;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Utility for accessing PelvaRo player data.
 *
 * <p>Checks at init whether the ExtendedPlayer API from the PelvaRo
 * mod is present. If the API is unavailable, the player data methods return
 * safe defaults.</p>
 */
public class PlayerUtil
{
    /**
     * available stays false until init succeeds, so every accessor returns its default if init is
     * never called.
     */
    private static boolean initialized = false;
    private static boolean available = false;

    /**
     * Initialize at mod load time. Checks if PelvaRo is available.
     */
    public static void init()
    {
        // Later calls do nothing, even after a failed check, so availability is decided once.
        if (initialized) return;
        initialized = true;

        // Both classes must resolve for the API to be marked available; if either is missing, it
        // stays unavailable.
        try
        {
            // Check if the ExtendedPlayer class exists
            Class.forName("pelvaro.Mathioks.ExtendedPlayer");
            // Check if NarutoRank exists
            Class.forName("pelvaro.Mathioks.Ranks.NarutoRank");
            available = true;
            ExamAddonMod.LOGGER.info("PlayerUtil initialized - PelvaRo API available");
        }
        catch (ClassNotFoundException e)
        {
            available = false;
            ExamAddonMod.LOGGER.error("PlayerUtil initialization failed - " +
                "PelvaRo classes not found: " + e.getMessage());
        }
    }

    /**
     * Check if the PelvaRo API is available.
     */
    public static boolean isAvailable()
    {
        return available;
    }

    /**
     * Get a player's current rank string from ExtendedPlayer.
     * Returns "Villager" if unavailable or rank not set.
     */
    public static String getPlayerRankId(EntityPlayer player)
    {
        // "Villager" is returned when the API is unavailable, the player is null, props are
        // missing, the rank is null, or an exception occurs.
        if (!available || player == null) return "Villager";
        try
        {
            ExtendedPlayer props = ExtendedPlayer.get(player);
            if (props == null) return "Villager";
            String rank = props.getRank();
            return rank != null ? rank : "Villager";
        }
        catch (Exception e)
        {
            ExamAddonMod.LOGGER.error("Failed to get rank for " + player.func_70005_c_() + ": " + e.getMessage());
            return "Villager";
        }
    }

    /**
     * Get a player's NarutoRank enum value.
     */
    public static NarutoRank getPlayerRank(EntityPlayer player)
    {
        String rankId = getPlayerRankId(player);
        // Unknown rank ids fall back to VILLAGER, so getPlayerTier always has an enum to read.
        NarutoRank rank = NarutoRank.fromId(rankId);
        return rank != null ? rank : NarutoRank.VILLAGER;
    }

    /**
     * Get a player's tier number.
     */
    public static int getPlayerTier(EntityPlayer player)
    {
        return getPlayerRank(player).getTier();
    }

    /**
     * Get a player's current skill points.
     */
    public static int getSkillPoints(EntityPlayer player)
    {
        // 0 is returned for no API, a null player, missing props or an error, so callers cannot
        // tell these apart from a real zero.
        if (!available || player == null) return 0;
        try
        {
            ExtendedPlayer props = ExtendedPlayer.get(player);
            if (props == null) return 0;
            return props.getAllSkillPoints();
        }
        catch (Exception e)
        {
            ExamAddonMod.LOGGER.error("Failed to get skill points for " +
                player.func_70005_c_() + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Set a player's rank. This sets the rank in ExtendedPlayer.
     *
     * @param player The player to set rank on (must be the server-side instance)
     * @param rankId The rank string ID (e.g., "Genin", "Chunin")
     * @return true if successful
     */
    public static boolean setPlayerRank(EntityPlayer player, String rankId)
    {
        if (!available || player == null) return false;
        try
        {
            ExtendedPlayer props = ExtendedPlayer.get(player);
            if (props == null) return false;
            // Written with Side.SERVER, so the player must be the server-side instance. rankId is
            // passed on unchecked; isValidRank tests it against NarutoRank.
            props.setRank(rankId, Side.SERVER);
            ExamAddonMod.LOGGER.info("Set rank for " + player.func_70005_c_() + " to " + rankId);
            return true;
        }
        catch (Exception e)
        {
            ExamAddonMod.LOGGER.error("Failed to set rank for " +
                player.func_70005_c_() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Fully restore a player's chakra, health, and senjutsu.
     * Sets health to max, food to full, and restores chakra/sen-chakra.
     */
    public static void restoreAll(EntityPlayerMP player)
    {
        // Without the API nothing is restored, not even food or health.
        if (!available || player == null) return;
        try
        {
            // Restore food
            player.func_71024_bL().func_75122_a(20, 20.0f);

            // Restore chakra and senjutsu via ExtendedPlayer
            ExtendedPlayer props = ExtendedPlayer.get(player);
            if (props != null)
            {
                int maxChakra = props.getMaxChakra();
                // Only positive maxima are applied, so a zero or negative max leaves the current
                // chakra value as it is.
                if (maxChakra > 0)
                    props.setCurrentChakra(maxChakra);

                int maxSen = props.getMaxSenChakra();
                if (maxSen > 0)
                    props.setCurrentSenChakra(maxSen);

                // Heal by the health cap
                int healthCap = props.getHealthCap();
                // This heal runs before the health set below, so the final health is the value set
                // afterwards.
                if (healthCap > 0)
                    player.func_70691_i(healthCap);
            }

            // Set health to vanilla max health
            player.func_70606_j(player.func_110138_aP());

            // Clear status effects
            player.func_70674_bp();

            // Extinguish fire
            player.func_70066_B();
        }
        catch (Exception e)
        {
            // An exception skips the remaining steps; steps that already ran stay applied.
            ExamAddonMod.LOGGER.error("Failed to restore resources for " +
                player.func_70005_c_() + ": " + e.getMessage());
        }
    }

    /**
     * Get the display name for a rank ID.
     */
    public static String getRankDisplayName(String rankId)
    {
        NarutoRank rank = NarutoRank.fromId(rankId);
        // Unknown ids are returned unchanged as their own display name.
        return rank != null ? rank.getDisplayName() : rankId;
    }

    /**
     * Check if a rank ID is valid.
     */
    public static boolean isValidRank(String rankId)
    {
        return NarutoRank.fromId(rankId) != null;
    }

    /**
     * Get an online player by name from the server.
     * Returns null if the player is not online.
     */
    public static EntityPlayerMP getPlayerByName(String name)
    {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // Returns null with no server or player list, as well as when the name is not online.
        if (server == null || server.func_71203_ab() == null) return null;
        return server.func_71203_ab().func_152612_a(name);
    }
}
