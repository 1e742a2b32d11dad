/*
 * Keeps tournament fighters inside their arena and spectators out of it, and cancels actions that
 * spectators or blocked fighters should not take. The tick method polls every active exam in the
 * tournament phase that has an unfinished current match. Fighters found outside the match's radius
 * are teleported to the location for their slot, and they get one warning until they are seen
 * inside again. On every tenth call, spectators are pushed out of the inner part of the arena
 * while a fight is active. The two event handlers cancel attacks and right-clicks using the same
 * exam and match lookups.
 */
package com.pelvaro.exams.phase2;

import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.config.ExamMessages;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.data.PlayerExamData;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.TeleportUtil;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Enforces arena boundaries and blocks combat for spectators.
 * 
 * Checks player positions during tournament phase:
 * - Active fighters who leave the arena radius are teleported back to their
 *   exam2_fighter location and warned once until they are back inside.
 * - Spectators are kept out of the inner arena area while a fight is active.
 * - During PvP-blocked periods, attacks between active fighters are cancelled,
 *   and spectators cannot attack at all.
 */
public class ArenaEnforcer {

    /**
     * Holds IDs of fighters who have already been warned about leaving the arena. An ID is removed
     * when that fighter is next seen inside the radius or when clearWarnings runs, so each trip
     * outside produces one message. The set is shared across all exams.
     */
    private final Set<UUID> boundaryWarned = new HashSet<>();
    private int tickCounter = 0;
    private static final int CHECK_INTERVAL = 10;

    /**
     * Called every server tick. Fighter boundaries are checked every tick,
     * spectator positions only every CHECK_INTERVAL ticks.
     */
    public void tick() {
        tickCounter++;
        // Counts calls rather than time: calls 1 to 9 give false, call 10 gives true and resets
        // the counter, so the next full check is call 20.
        boolean fullCheck = tickCounter >= CHECK_INTERVAL;
        if (fullCheck) {
            tickCounter = 0;
        }

        ExamState state = ExamState.getInstance();
        // The counter has already advanced, so the spectator schedule keeps going even when there
        // is no exam state.
        if (state == null) return;

        for (ExamState.ActiveExam exam : state.getActiveExams().values()) {
            if (exam.getPhase() != ExamState.ExamPhase.TOURNAMENT) continue;

            TournamentManager tm = exam.getTournamentManager();
            if (tm == null) continue;

            MatchManager currentMatch = tm.getCurrentMatch();
            // Exams with no current match, or whose match is finished, are skipped for both
            // fighter and spectator checks.
            if (currentMatch == null || currentMatch.isComplete()) continue;

            ExamConfig.RankExamSettings settings = ExamConfig.getSettings(exam.getRankId());
            if (settings == null) continue;

            double centerX = currentMatch.getArenaCenterX();
            double centerZ = currentMatch.getArenaCenterZ();
            int arenaDim = currentMatch.getArenaDim();
            double arenaRadius = currentMatch.getEffectiveArenaRadius();

            // Only check arena boundaries when match is not complete
            if (!currentMatch.isComplete()) {
                // Check active fighters for boundary violations
                for (PlayerExamData data : exam.getAllPlayers().values()) {
                    if (!data.isFighter()) continue;
                    if (!currentMatch.isActiveFighter(data.getPlayerId())) continue;

                    EntityPlayerMP player = getOnlinePlayer(data.getPlayerId());
                    if (player == null) continue;
                    // A fighter in another dimension is not checked, and their warning entry is
                    // left unchanged.
                    if (player.field_71093_bK != arenaDim) continue;

                    double dx = player.field_70165_t - centerX;
                    double dz = player.field_70161_v - centerZ;
                    // Only horizontal distance is measured, and squares are compared so no square
                    // root is needed. For example, with the center at (0,0) and a radius of 20, a
                    // player at (15,16) gives 225+256=481, which is over 400, so they count as
                    // outside even though each axis is under 20.
                    double distSq = dx * dx + dz * dz;
                    if (distSq > arenaRadius * arenaRadius) {
                        // Determine which fighter location to use
                        String locString;
                        // The fighter's position in the match list picks the return point: index 0
                        // and 1 map to the first two locations, and any other index uses the
                        // third.
                        int fighterIndex = currentMatch.getMatch().getFighterIds().indexOf(data.getPlayerId());
                        if (fighterIndex == 0) {
                            locString = settings.exam2Fighter1Location;
                        } else if (fighterIndex == 1) {
                            locString = settings.exam2Fighter2Location;
                        } else {
                            locString = settings.exam2Fighter3Location;
                        }

                        TeleportUtil.LocationData returnLoc = TeleportUtil.parseLocation(locString);
                        // If the location string does not parse, no teleport happens, but the
                        // warning below is still sent.
                        if (returnLoc != null) {
                            TeleportUtil.teleport(player, returnLoc.dim, returnLoc.x, returnLoc.y, returnLoc.z);
                        }

                        // The teleport repeats on every call while the fighter is outside, but the
                        // message is sent only on the first detection.
                        if (!boundaryWarned.contains(data.getPlayerId())) {
                            ChatUtil.sendMessage(player, ExamMessages.format(ExamMessages.arenaLeftBoundary));
                            boundaryWarned.add(data.getPlayerId());
                        }
                    } else {
                        // Back inside — clear warning
                        boundaryWarned.remove(data.getPlayerId());
                    }
                }
            }

            // Only do spectator checks on full check ticks (every 10 ticks)
            if (!fullCheck) continue;

            // Check spectators are not inside the arena area
            for (PlayerExamData data : exam.getAllPlayers().values()) {
                EntityPlayerMP player = getOnlinePlayer(data.getPlayerId());
                if (player == null) continue;

                if (data.isSpectator() && player.field_71093_bK == arenaDim) {
                    if (currentMatch.isFightActive()) {
                        double dx = player.field_70165_t - centerX;
                        double dz = player.field_70161_v - centerZ;
                        double distSq = dx * dx + dz * dz;
                        // Spectators may stand in the outer band. With a radius of 20 the limit is
                        // 16, so distances from 16 to 20 are allowed, and exactly 16 passes
                        // because the test below is strict.
                        double spectatorRadius = arenaRadius * 0.8;
                        if (distSq < spectatorRadius * spectatorRadius) {
                            // Teleport spectator back to viewing location
                            TeleportUtil.LocationData viewLoc = TeleportUtil.parseLocation(settings.exam2ViewLocation);
                            // The blocked message is sent only when a teleport actually happened.
                            if (viewLoc != null) {
                                TeleportUtil.teleport(player, viewLoc.dim, viewLoc.x, viewLoc.y, viewLoc.z);
                                ChatUtil.sendMessage(player, ExamMessages.format(ExamMessages.arenaSpectatorBlocked));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * HIGH priority makes this run before normal-priority handlers, and cancelling the event stops
     * the attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttackEntity(AttackEntityEvent event) {
        // Only player-on-player attacks are handled; attacks on mobs pass through untouched.
        if (!(event.entityPlayer instanceof EntityPlayerMP)) return;
        if (!(event.target instanceof EntityPlayerMP)) return;

        EntityPlayerMP attacker = (EntityPlayerMP) event.entityPlayer;
        EntityPlayerMP target = (EntityPlayerMP) event.target;

        ExamState state = ExamState.getInstance();
        if (state == null) return;

        // The exam is found from the attacker alone, so the target does not need to be in any
        // exam.
        ExamState.ActiveExam exam = state.getPlayerExam(attacker.func_110124_au());
        if (exam == null) return;
        if (exam.getPhase() != ExamState.ExamPhase.TOURNAMENT) return;

        PlayerExamData attackerData = exam.getPlayerData(attacker.func_110124_au());
        if (attackerData == null) return;

        // Spectators cannot attack anyone ever
        if (attackerData.isSpectator()) {
            // Spectator attacks are cancelled whatever the target and whatever the PvP state, but
            // only during the tournament phase.
            event.setCanceled(true);
            return;
        }

        // Check if PvP is currently blocked for the match
        TournamentManager tm = exam.getTournamentManager();
        if (tm == null) return;
        MatchManager currentMatch = tm.getCurrentMatch();
        if (currentMatch == null) return;

        if (currentMatch.isPvpBlocked()) {
            // Only active fighters can be blocked — but both must be in the current match
            if (currentMatch.isActiveFighter(attacker.func_110124_au())
                    && currentMatch.isActiveFighter(target.func_110124_au())) {
                // While PvP is blocked, only attacks between two active fighters of the current
                // match are cancelled; other pairings are left to proceed.
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!(event.entityPlayer instanceof EntityPlayerMP)) return;
        // Left-click actions are ignored here; only right-clicks on air or on blocks are checked.
        if (event.action != PlayerInteractEvent.Action.RIGHT_CLICK_AIR
                && event.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) return;

        EntityPlayerMP player = (EntityPlayerMP) event.entityPlayer;

        // Spectators cannot perform right-click actions
        ExamState state = ExamState.getInstance();
        if (state == null) return;

        ExamState.ActiveExam exam = state.getPlayerExam(player.func_110124_au());
        if (exam == null) return;
        if (exam.getPhase() != ExamState.ExamPhase.TOURNAMENT) return;

        PlayerExamData data = exam.getPlayerData(player.func_110124_au());
        if (data == null) return;

        if (data.isSpectator()) {
            // During the tournament phase, a spectator's right-click is cancelled before the item
            // or block acts on it.
            event.setCanceled(true);
        }
    }

    public void clearWarnings() {
        // Empties the set so that the next time any fighter leaves the arena they get the warning
        // again.
        boundaryWarned.clear();
    }

    /**
     * Scans the server's online player list in a linear pass and matches by UUID. Returns null
     * when there is no server or the player is offline, and every caller skips null results.
     */
    private EntityPlayerMP getOnlinePlayer(UUID playerId) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return null;
        @SuppressWarnings("unchecked")
        List<EntityPlayerMP> allPlayers = server.func_71203_ab().field_72404_b;
        for (EntityPlayerMP p : allPlayers) {
            if (p.func_110124_au().equals(playerId)) return p;
        }
        return null;
    }
}
