/*
 * Cancels certain actions by players whose exam is in the TOURNAMENT phase: fighters and
 * spectators may not place or break blocks near the arena or throw ender pearls anywhere, and
 * spectators may not drop items anywhere. Every handler looks up the acting player's ActiveExam
 * and PlayerExamData through ExamState and returns without acting when any lookup yields null or
 * the phase differs. The arena test builds a circle from the two fighter spawn locations in the
 * rank's settings.
 */
package com.pelvaro.exams.listeners;

import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.config.ExamMessages;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.data.PlayerExamData;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.TeleportUtil;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Phase 2 protection listener - blocks block place/break, ender pearls,
 * and item drops from fighters/spectators during tournament.
 */
public class ProtectionListener {

    /**
     * Runs at HIGH priority so the cancel happens before normal-priority handlers, and handlers
     * that do not receive canceled events are then skipped. Spectators are blocked without a
     * message; only fighters are told why.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockEvent.PlaceEvent event) {
        if (event.player == null) return;
        if (!(event.player instanceof EntityPlayerMP)) return;

        EntityPlayerMP player = (EntityPlayerMP) event.player;
        ExamState state = ExamState.getInstance();
        if (state == null) return;

        ExamState.ActiveExam exam = state.getPlayerExam(player.func_110124_au());
        if (exam == null) return;
        if (exam.getPhase() != ExamState.ExamPhase.TOURNAMENT) return;

        PlayerExamData data = exam.getPlayerData(player.func_110124_au());
        if (data == null) return;

        // Block fighters and spectators from placing blocks in arena area
        if ((data.isFighter() || data.isSpectator()) && isInArenaArea(exam, event.x, event.y, event.z, player.field_71093_bK)) {
            event.setCanceled(true);
            if (data.isFighter()) {
                ChatUtil.sendMessage(player, ExamMessages.format(ExamMessages.arenaBlockPlace));
            }
        }
    }

    /**
     * Same checks and messaging rule as onBlockPlace, applied to breaking.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() == null) return;
        if (!(event.getPlayer() instanceof EntityPlayerMP)) return;

        EntityPlayerMP player = (EntityPlayerMP) event.getPlayer();
        ExamState state = ExamState.getInstance();
        if (state == null) return;

        ExamState.ActiveExam exam = state.getPlayerExam(player.func_110124_au());
        if (exam == null) return;
        if (exam.getPhase() != ExamState.ExamPhase.TOURNAMENT) return;

        PlayerExamData data = exam.getPlayerData(player.func_110124_au());
        if (data == null) return;

        // Block fighters and spectators from breaking blocks in arena area
        if ((data.isFighter() || data.isSpectator()) && isInArenaArea(exam, event.x, event.y, event.z, player.field_71093_bK)) {
            event.setCanceled(true);
            if (data.isFighter()) {
                ChatUtil.sendMessage(player, ExamMessages.format(ExamMessages.arenaBlockBreak));
            }
        }
    }

    /**
     * Cancelling the join keeps the pearl entity out of the world, so the throw has no effect;
     * unlike the block handlers there is no arena-area test here.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onEntityJoinWorld(EntityJoinWorldEvent event) {
        // Block ender pearls from fighters and spectators
        if (!(event.entity instanceof EntityEnderPearl)) return;

        EntityEnderPearl pearl = (EntityEnderPearl) event.entity;
        // Pearls with no thrower or a non-player thrower are left alone.
        if (pearl.func_85052_h() == null) return;
        if (!(pearl.func_85052_h() instanceof EntityPlayerMP)) return;

        EntityPlayerMP thrower = (EntityPlayerMP) pearl.func_85052_h();
        ExamState state = ExamState.getInstance();
        if (state == null) return;

        ExamState.ActiveExam exam = state.getPlayerExam(thrower.func_110124_au());
        if (exam == null) return;
        if (exam.getPhase() != ExamState.ExamPhase.TOURNAMENT) return;

        PlayerExamData data = exam.getPlayerData(thrower.func_110124_au());
        if (data == null) return;

        if (data.isFighter() || data.isSpectator()) {
            event.setCanceled(true);
            ChatUtil.sendMessage(thrower, ExamMessages.format(ExamMessages.arenaEnderpearl));
        }
    }

    /**
     * Fighters may still drop items; only spectators are stopped.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onItemToss(ItemTossEvent event) {
        if (event.player == null) return;
        if (!(event.player instanceof EntityPlayerMP)) return;

        EntityPlayerMP player = (EntityPlayerMP) event.player;
        ExamState state = ExamState.getInstance();
        if (state == null) return;

        ExamState.ActiveExam exam = state.getPlayerExam(player.func_110124_au());
        if (exam == null) return;
        if (exam.getPhase() != ExamState.ExamPhase.TOURNAMENT) return;

        PlayerExamData data = exam.getPlayerData(player.func_110124_au());
        if (data == null) return;

        // Block spectators from dropping items
        if (data.isSpectator()) {
            event.setCanceled(true);
            ChatUtil.sendMessage(player, ExamMessages.format(ExamMessages.arenaItemDrop));
        }
    }

    /**
     * Returns false, so nothing is protected, when the rank has no settings or either fighter
     * location fails to parse.
     */
    private boolean isInArenaArea(ExamState.ActiveExam exam, int blockX, int blockY, int blockZ, int dim) {
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(exam.getRankId());
        if (settings == null) return false;

        // Check arena center from fighter positions
        TeleportUtil.LocationData loc1 = TeleportUtil.parseLocation(settings.exam2Fighter1Location);
        TeleportUtil.LocationData loc2 = TeleportUtil.parseLocation(settings.exam2Fighter2Location);
        if (loc1 == null || loc2 == null) return false;
        // Only loc1's dimension is compared; dim is the player's field_71093_bK value passed in by
        // the block handlers.
        if (loc1.dim != dim) return false;

        // Calculate arena center
        double centerX = (loc1.x + loc2.x) / 2.0;
        double centerZ = (loc1.z + loc2.z) / 2.0;

        double arenaRadius = settings.exam2ArenaSize;

        // Check if block is within arena + 5 blocks margin
        double dx = blockX - centerX;
        double dz = blockZ - centerZ;
        double distSq = dx * dx + dz * dz;

        // Squared distances are compared to avoid a square root. Example: fighters at x 0 and x
        // 20, both at z 0, give center (10, 0); with exam2ArenaSize 15 the limit is 20, squared
        // 400. A block at x 25, z 10 gives 225 + 100 = 325 and counts as inside; one at x 28, z 12
        // gives 324 + 144 = 468 and is outside.
        return distSq <= (arenaRadius + 5) * (arenaRadius + 5);
    }
}
