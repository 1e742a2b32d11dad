package com.pelvaro.exams.listeners;

import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamMessages;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.data.PlayerExamData;
import com.pelvaro.exams.phase2.TournamentManager;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.TeleportUtil;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Handles player login/logout events for exam state management.
 * Crash recovery: if a player crashed mid-exam, their state is cleaned up on rejoin.
 * Disconnect tracking: if a participant disconnects, they're marked as forfeited.
 */
public class PlayerStateListener {

    /**
     * The orphan cleanup and the forfeit notice are separate checks, so one login can trigger
     * both.
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        UUID playerId = player.func_110124_au();

        ExamState state = ExamState.getInstance();
        if (state == null) return;

        // Crash recovery: if player was orphaned from a previous crash
        if (state.isOrphaned(playerId)) {
            // The orphan flag is cleared only after the teleport and message, so this recovery
            // runs once per orphaned player.
            ExamAddonMod.LOGGER.info("Orphaned player " + player.func_70005_c_() + " logged in, cleaning up...");
            scheduleSpawnTeleport(player);
            ChatUtil.sendMessage(player, ExamMessages.format(ExamMessages.examCrashRecovery, "{rank}", "your"));
            state.clearOrphaned(playerId);
        }

        // Check if player was in an exam and disconnected
        if (state.isPlayerInExam(playerId)) {
            ExamState.ActiveExam exam = state.getPlayerExam(playerId);
            if (exam != null) {
                PlayerExamData data = exam.getPlayerData(playerId);
                // Nothing here clears the forfeited flag. The notice and teleport repeat on every
                // login while the player is still listed in the exam.
                if (data != null && data.isForfeited()) {
                    // Player disconnected earlier and is now rejoining
                    ChatUtil.sendMessage(player, "\u00A7cYou disconnected during the \u00A7c"
                        + exam.getDisplayName() + " \u00A7cExam and have been disqualified.");
                    scheduleSpawnTeleport(player);
                }
            }
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        UUID playerId = player.func_110124_au();

        ExamState state = ExamState.getInstance();
        if (state == null) return;

        // handleDisconnect runs whenever isPlayerInExam is true, even if no ActiveExam is found.
        if (state.isPlayerInExam(playerId)) {
            ExamState.ActiveExam exam = state.getPlayerExam(playerId);
            if (exam != null) {
                // During tournament, report the disconnect to the tournament manager
                if (exam.getPhase() == ExamState.ExamPhase.TOURNAMENT) {
                    // Only tournament disconnects go to the tournament manager, and they reach it
                    // before handleDisconnect runs. Written-exam disconnects go through
                    // handleDisconnect alone.
                    TournamentManager tm = exam.getTournamentManager();
                    if (tm != null) {
                        tm.reportDisconnect(playerId);
                    }
                }
            }
            state.handleDisconnect(playerId);
            ExamAddonMod.LOGGER.info("Player " + player.func_70005_c_() + " disconnected during an exam. Marked as forfeited.");
        }
    }

    /**
     * Wraps a single player in a list so the batched teleport can be reused.
     */
    private void scheduleSpawnTeleport(EntityPlayerMP player) {
        List<EntityPlayerMP> list = new ArrayList<EntityPlayerMP>();
        list.add(player);
        TeleportUtil.teleportBatchedToSpawn(list);
    }
}
