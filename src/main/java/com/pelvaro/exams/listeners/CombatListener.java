package com.pelvaro.exams.listeners;

import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.phase2.TournamentManager;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Listens for player deaths during the tournament phase.
 * When a participant dies, locates their ActiveExam and calls
 * TournamentManager.reportKill() with attacker/victim UUIDs.
 */
public class CombatListener {

    /**
     * HIGH priority runs this ahead of normal-priority death handlers. The death is only reported
     * here and is never cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onLivingDeath(LivingDeathEvent event) {
        // Only care about player deaths
        if (!(event.entityLiving instanceof EntityPlayerMP)) return;

        EntityPlayerMP victim = (EntityPlayerMP) event.entityLiving;
        UUID victimId = victim.func_110124_au();

        ExamState state = ExamState.getInstance();
        if (state == null) return;

        // Non-participants, and exams outside the TOURNAMENT phase, are ignored, so ordinary
        // deaths never reach a tournament.
        ExamState.ActiveExam exam = state.getPlayerExam(victimId);
        if (exam == null) return;

        // Only handle during TOURNAMENT phase
        if (exam.getPhase() != ExamState.ExamPhase.TOURNAMENT) return;

        TournamentManager tm = exam.getTournamentManager();
        if (tm == null) return;

        // Resolve killer UUID (stays null if the death was not caused by a player)
        UUID killerId = null;
        if (event.source != null && event.source.func_76346_g() instanceof EntityPlayerMP) {
            killerId = ((EntityPlayerMP) event.source.func_76346_g()).func_110124_au();
        }

        ExamAddonMod.LOGGER.info("Tournament death: " + victim.func_70005_c_()
            + " killed by " + (killerId != null ? killerId : "environment/self")
            + " (source: " + event.source.func_76355_l() + ")");

        // Report the kill to the tournament manager
        tm.reportKill(victimId, killerId);
    }
}
