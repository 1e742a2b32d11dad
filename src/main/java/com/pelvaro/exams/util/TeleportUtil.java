package com.pelvaro.exams.util;

import com.pelvaro.exams.ExamAddonMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.world.Teleporter;
import net.minecraft.world.WorldServer;

/**
 * Dimension-safe teleportation utility for exam mechanics.
 *
 * <p>Handles cross-dimension teleports by transferring the player through the
 * server's player list when needed, then sets the exact position.</p>
 *
 * <p>Supports batch teleportation (max 2 players per tick) for TPS safety.</p>
 */
public class TeleportUtil
{
    /**
     * Teleport a player to a position in the target dimension.
     * If the player is in a different dimension, performs a cross-dimension transfer.
     *
     * @param player The player to teleport (must be in server thread)
     * @param dimId  Target dimension ID
     * @param x      Target X coordinate
     * @param y      Target Y coordinate
     * @param z      Target Z coordinate
     * @return true if teleport initiated successfully
     */
    public static boolean teleport(EntityPlayerMP player, int dimId, double x, double y, double z)
    {
        // Returns true once the position is set. A cross-dimension transfer completes before that,
        // in the same call.
        if (player == null) return false;

        try
        {
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server == null) return false;

            WorldServer targetWorld = server.func_71218_a(dimId);
            if (targetWorld == null)
            {
                ExamAddonMod.LOGGER.warn("Target dimension " + dimId + " not loaded");
                return false;
            }

            // Find a safe Y position at the target coordinates
            double safeY = findSafeY(targetWorld, (int) x, (int) y, (int) z);

            // The transfer runs only when the dimension differs. Afterwards the position is always
            // set, with x and z offset by 0.5 to the block centre (x=10 gives 10.5) and y replaced
            // by the scanned safe Y. The safe-Y scan uses (int) truncation toward zero, so -3.7 is
            // scanned at -3.
            if (player.field_71093_bK != dimId)
            {
                // Cross-dimension teleport
                server.func_71203_ab().transferPlayerToDimension(player, dimId,
                        new SimpleTeleporter(targetWorld));
            }

            // Set exact position (centered on block)
            player.func_70634_a(x + 0.5, safeY, z + 0.5);
            return true;
        }
        catch (Exception e)
        {
            // Any exception, including one from the transfer, ends as false; the player may
            // already have changed dimension.
            ExamAddonMod.LOGGER.error("Failed to teleport " + player.func_70005_c_() +
                    " to dim=" + dimId + " x=" + x + " y=" + y + " z=" + z + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Teleport a player to the overworld spawn point.
     */
    public static boolean teleportToSpawn(EntityPlayerMP player)
    {
        if (player == null) return false;

        try
        {
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server == null) return false;

            // Spawn is always taken from dimension 0.
            WorldServer overworld = server.func_71218_a(0);
            if (overworld == null) return false;

            ChunkCoordinates spawn = overworld.func_72861_E();
            // Spawn coordinates go through the same safe-Y scan and +0.5 centring as any other
            // target.
            return teleport(player, 0, spawn.field_71574_a, spawn.field_71572_b, spawn.field_71573_c);
        }
        catch (Exception e)
        {
            ExamAddonMod.LOGGER.error("Failed to teleport " + player.func_70005_c_() +
                    " to spawn: " + e.getMessage());
            return false;
        }
    }

    /**
     * Parse a location string (x,y,z or x,y,z,dim) into a LocationData object.
     * Dim defaults to 0 (overworld) if not present.
     */
    public static LocationData parseLocation(String locStr)
    {
        // Exactly "0,0,0" counts as unset, like null or empty; "0, 0, 0" with spaces does not
        // match and parses normally.
        if (locStr == null || locStr.isEmpty() || locStr.equals("0,0,0"))
            return null;

        String[] parts = locStr.split(",");
        // Fields past the fourth are ignored, e.g. "1,2,3,-1,9" gives dim -1.
        if (parts.length < 3) return null;

        try
        {
            double x = Double.parseDouble(parts[0].trim());
            double y = Double.parseDouble(parts[1].trim());
            double z = Double.parseDouble(parts[2].trim());
            // With only three fields the dimension defaults to 0.
            int dim = parts.length >= 4 ? Integer.parseInt(parts[3].trim()) : 0;
            return new LocationData(x, y, z, dim);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Format a location as a string for storage.
     */
    public static String formatLocation(double x, double y, double z, int dim)
    {
        // Coordinates are truncated toward zero: 10.9 becomes "10" and -2.5 becomes "-2".
        // Dimension 0 is omitted, and parseLocation restores it as its default.
        if (dim == 0)
            return (int) x + "," + (int) y + "," + (int) z;
        return (int) x + "," + (int) y + "," + (int) z + "," + dim;
    }

    // ===== Internal =====

    /**
     * Find a safe Y coordinate, scanning downward from the given Y, then upward.
     * Returns the original Y if no safe spot is found.
     */
    private static double findSafeY(WorldServer world, int x, int y, int z)
    {
        // First check at the given Y
        if (isSafe(world, x, y, z))
            return y;

        // Search downward first
        for (int checkY = y; checkY > 0; checkY--)
        {
            // The downward scan re-tests the starting y and stops above 0, so it never returns 0.
            if (isSafe(world, x, checkY, z))
                return checkY;
        }

        // Then search upward
        for (int checkY = y + 1; checkY < 256; checkY++)
        {
            // The upward scan stops at 255; if nothing qualifies, the caller gets the original y.
            if (isSafe(world, x, checkY, z))
                return checkY;
        }

        // Default: use the original Y
        return y;
    }

    /**
     * Check if a position is safe for a player to stand at.
     * Solid non-lava block below, non-solid non-lava at feet, non-solid at head.
     */
    private static boolean isSafe(WorldServer world, int x, int y, int z)
    {
        // Each check reads three blocks, from y-1 to y+1.
        Block below = world.func_147439_a(x, y - 1, z);
        Block atFeet = world.func_147439_a(x, y, z);
        Block atHead = world.func_147439_a(x, y + 1, z);

        // Lava is excluded below and at the feet; the head check tests only solidity.
        boolean solidBelow = below.func_149688_o().func_76220_a() &&
                              below.func_149688_o() != Material.field_151587_i; // not lava
        boolean feetClear = !atFeet.func_149688_o().func_76220_a() &&
                            atFeet.func_149688_o() != Material.field_151587_i; // not lava
        boolean headClear = !atHead.func_149688_o().func_76220_a();

        return solidBelow && feetClear && headClear;
    }

    // ===== Batch teleport =====

    /** Maximum players to teleport per tick (TPS safety). */
    private static final int PLAYERS_PER_TICK = 2;

    /** Queue of pending teleports to process. */
    private static final List<TeleportTask> teleportQueue =
            new ArrayList<TeleportTask>();

    /** A single teleport task in the batch queue. */
    private static class TeleportTask
    {
        /**
         * Tasks created with toSpawn set ignore dimId and the coordinates.
         */
        final EntityPlayerMP player;
        final int dimId;
        final double x, y, z;
        final boolean toSpawn;

        TeleportTask(EntityPlayerMP player, int dimId, double x, double y, double z)
        {
            this.player = player; this.dimId = dimId;
            this.x = x; this.y = y; this.z = z; this.toSpawn = false;
        }

        TeleportTask(EntityPlayerMP player, boolean toSpawn)
        {
            this.player = player; this.dimId = 0;
            this.x = 0; this.y = 0; this.z = 0; this.toSpawn = toSpawn;
        }
    }

    /**
     * Queue a batch teleport of players to the given location.
     * Max 2 players per tick to maintain TPS.
     */
    public static void teleportBatched(List<EntityPlayerMP> players,
                                        int dimId, double x, double y, double z)
    {
        // This only queues tasks; nothing moves until tickTeleportQueue runs. Duplicates are kept,
        // so a player listed twice is teleported twice.
        for (EntityPlayerMP player : players)
        {
            teleportQueue.add(new TeleportTask(player, dimId, x, y, z));
        }
    }

    /**
     * Queue a batch teleport of players to spawn.
     * Max 2 players per tick to maintain TPS.
     */
    public static void teleportBatchedToSpawn(List<EntityPlayerMP> players)
    {
        for (EntityPlayerMP player : players)
        {
            teleportQueue.add(new TeleportTask(player, true));
        }
    }

    /**
     * Process the teleport queue (called each server tick).
     * Processes up to PLAYERS_PER_TICK players per call.
     */
    public static void tickTeleportQueue()
    {
        if (teleportQueue.isEmpty()) return;

        // At most PLAYERS_PER_TICK tasks are handled per call, so 5 queued tasks take 3 ticks (2,
        // 2, 1). Skipped tasks still count toward the limit, because continue still runs
        // processed++.
        for (int processed = 0; !teleportQueue.isEmpty() && processed < PLAYERS_PER_TICK; processed++)
        {
            // remove(0) keeps FIFO order, so players move in the order they were queued.
            TeleportTask task = teleportQueue.remove(0);
            if (task.player == null) continue;
            // Skip if player disconnected
            if (task.player.field_71135_a == null) continue;

            if (task.toSpawn)
            {
                // Results are discarded; a failed teleport is not re-queued.
                teleportToSpawn(task.player);
            }
            else
            {
                teleport(task.player, task.dimId, task.x, task.y, task.z);
            }
        }
    }

    /**
     * Data class for parsed location strings.
     */
    public static class LocationData
    {
        public final double x, y, z;
        public final int dim;

        public LocationData(double x, double y, double z, int dim)
        {
            this.x = x; this.y = y; this.z = z; this.dim = dim;
        }
    }

    /**
     * Simple Teleporter implementation that just moves the entity
     * to the target world without portal handling.
     */
    private static class SimpleTeleporter extends Teleporter
    {
        /**
         * No override touches the world or the entity; teleport sets the final position after the
         * transfer returns.
         */
        public SimpleTeleporter(WorldServer world)
        {
            super(world);
        }

        @Override
        public void func_77185_a(Entity entity, double x, double y, double z, float yaw)
        {
            // No portal placement - position is set after the transfer
        }

        @Override
        public boolean func_77184_b(Entity entity, double x, double y, double z, float yaw)
        {
            return false;
        }

        @Override
        public boolean func_85188_a(Entity entity)
        {
            return false;
        }
    }
}
