/*
 * Holds the server's running exams, keyed by lowercased rank id, and drives them from the server
 * tick. Each tick advances the teleport queue and the written or tournament manager that matches
 * each exam's phase; every 1200 ticks it also sweeps leftover fighter and spectator flags. It
 * answers which exam a player is in, marks disconnected players as forfeited, and keeps the set of
 * players named by a recovered state file until their login is handled. On server stop it messages
 * and teleports participants and writes their shutdown state. getInstance returns null until init
 * runs.
 */
package com.pelvaro.exams.data;

import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamMessages;
import com.pelvaro.exams.phase1.WrittenExamManager;
import com.pelvaro.exams.phase2.MatchManager;
import com.pelvaro.exams.phase2.TournamentManager;
import com.pelvaro.exams.scheduling.ExamScheduler;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.TeleportUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public class ExamState {

    /**
     * Set only by init; calling init again discards every active exam and orphaned entry held by
     * the previous instance.
     */
    private static ExamState instance;

    /**
     * A concurrent map, so exams can be added or removed while tick iterates it. The methods here
     * lowercase keys, but getActiveExams exposes the map itself.
     */
    private final Map<String, ActiveExam> activeExams = new ConcurrentHashMap<String, ActiveExam>();
    /**
     * A plain HashSet filled through addOrphanedPlayer(s), which recoverFromCrash calls, and
     * emptied one player at a time by clearOrphaned.
     */
    private final Set<UUID> orphanedPlayers = new HashSet<UUID>();
    /**
     * Counts ticks since the last flag sweep and is reset to 0 when it reaches
     * ORPHAN_CHECK_INTERVAL.
     */
    private int tickCounter = 0;

    // Check orphaned flags every 60 seconds (1200 ticks)
    private static final int ORPHAN_CHECK_INTERVAL = 1200;

    private ExamState() {
    }

    public static void init() {
        instance = new ExamState();
    }

    public static ExamState getInstance() {
        return instance;
    }

    public void tick() {
        tickCounter++;

        // Tick the pending teleport queue
        TeleportUtil.tickTeleportQueue();

        // Tick all active exams
        for (ActiveExam exam : activeExams.values()) {
            // Each exam is guarded separately, so an exception in one exam is logged and the
            // others still tick.
            try {
                if (exam.getPhase() == ExamPhase.WRITTEN && exam.getWrittenExamManager() != null) {
                    exam.getWrittenExamManager().tick();
                }
                // The phase is read again here. If the written manager switches the exam to
                // TOURNAMENT during its tick, the exam also gets a tournament tick in the same
                // pass.
                if (exam.getPhase() == ExamPhase.TOURNAMENT && exam.getTournamentManager() != null) {
                    exam.getTournamentManager().tick();
                }
            } catch (Exception e) {
                ExamAddonMod.LOGGER.error("Error ticking exam " + exam.getRankId() + ": " + e.getMessage());
            }
        }

        // Periodic orphaned flag cleanup
        if (tickCounter >= ORPHAN_CHECK_INTERVAL) {
            tickCounter = 0;
            cleanupOrphanedFlags();
        }
    }

    public boolean isExamActive(String rankId) {
        // Lookups lowercase the id, so "Alpha" and "alpha" reach the same exam; a null id throws
        // NullPointerException.
        return activeExams.containsKey(rankId.toLowerCase());
    }

    public ActiveExam getActiveExam(String rankId) {
        return activeExams.get(rankId.toLowerCase());
    }

    public void startExam(String rankId, ActiveExam exam) {
        // put replaces any exam already stored under the same key without ending it, so the
        // scheduler hears nothing about the replaced exam.
        activeExams.put(rankId.toLowerCase(), exam);
        ExamAddonMod.LOGGER.info("Exam started for rank: " + rankId);
    }

    public void endExam(String rankId) {
        ActiveExam exam = activeExams.remove(rankId.toLowerCase());
        if (exam != null) {
            ExamAddonMod.LOGGER.info("Exam ended for rank: " + rankId);
            ExamScheduler scheduler = ExamAddonMod.instance.getExamScheduler();
            if (scheduler != null) {
                // The scheduler gets rankId as passed, not lowercased, and only when an exam was
                // actually removed.
                scheduler.onExamEnd(rankId);
            }
        }
    }

    public Map<String, ActiveExam> getActiveExams() {
        // The live map, not a copy: callers that add or remove entries change what tick and the
        // lookups see.
        return activeExams;
    }

    public boolean isPlayerInExam(UUID playerId) {
        for (ActiveExam exam : activeExams.values()) {
            if (exam.hasPlayer(playerId)) {
                return true;
            }
        }
        return false;
    }

    public ActiveExam getPlayerExam(UUID playerId) {
        for (ActiveExam exam : activeExams.values()) {
            // A player listed in several exams matches the first in the map's iteration order,
            // which ConcurrentHashMap does not define.
            if (exam.hasPlayer(playerId)) {
                return exam;
            }
        }
        return null;
    }

    /**
     * Check if a player is currently fighting (fighter flag) in any exam.
     */
    public boolean isPlayerFighting(UUID playerId) {
        for (ActiveExam exam : activeExams.values()) {
            PlayerExamData data = exam.getPlayerData(playerId);
            if (data != null && data.isFighter()) return true;
        }
        return false;
    }

    /**
     * Check if a player is currently spectating (spectator flag) in any exam.
     */
    public boolean isPlayerSpectating(UUID playerId) {
        for (ActiveExam exam : activeExams.values()) {
            PlayerExamData data = exam.getPlayerData(playerId);
            if (data != null && data.isSpectator()) return true;
        }
        return false;
    }

    /**
     * Handle player disconnect during an exam.
     * Marks the player as forfeited and cleans up their state.
     */
    public void handleDisconnect(UUID playerId) {
        for (ActiveExam exam : activeExams.values()) {
            PlayerExamData data = exam.getPlayerData(playerId);
            if (data != null) {
                // The player stays in the exam's map, so hasPlayer and getPlayerExam still find
                // them. Only the disconnect time, the forfeited flag and the cleared flags mark
                // the departure, and every exam listing the player is updated.
                data.setDisconnectTime(System.currentTimeMillis());
                data.setForfeited(true);
                // Clear any active flags
                data.setFighter(false);
                data.setSpectator(false);
                ExamAddonMod.LOGGER.info("Player " + data.getPlayerName() + " disconnected during " + exam.getRankId() 
                    + " exam (phase: " + exam.getPhase() + ")");
            }
        }
    }

    /**
     * Add a player to the orphaned players list.
     */
    public void addOrphanedPlayer(UUID playerId) {
        orphanedPlayers.add(playerId);
    }

    /**
     * Add multiple orphaned players at once.
     */
    public void addOrphanedPlayers(Set<UUID> playerIds) {
        orphanedPlayers.addAll(playerIds);
    }

    /**
     * Check if a player is in the orphaned players list.
     */
    public boolean isOrphaned(UUID playerId) {
        return orphanedPlayers.contains(playerId);
    }

    /**
     * Remove a player from the orphaned list after cleanup.
     */
    public void clearOrphaned(UUID playerId) {
        // Nothing else in this class removes entries, so a recovered player stays orphaned until
        // this is called.
        orphanedPlayers.remove(playerId);
    }

    /**
     * Periodic cleanup of orphaned fighter/spectator flags.
     * Clears flags that don't fit the exam's current phase or a completed match.
     * Called every 60 seconds from the tick handler.
     */
    private void cleanupOrphanedFlags() {
        if (activeExams.isEmpty() && orphanedPlayers.isEmpty()) {
            // Nothing to clean up
            return;
        }
        // Together with the check above, this returns whenever no exam is active. The orphaned set
        // is never changed by this sweep.
        if (activeExams.isEmpty()) {
            return;
        }

        // Check all players in all exams for orphaned flags
        for (ActiveExam exam : activeExams.values()) {
            for (Map.Entry<UUID, PlayerExamData> entry : exam.getAllPlayers().entrySet()) {
                PlayerExamData data = entry.getValue();
                if (data.isFighter() && exam.getPhase() != ExamPhase.TOURNAMENT) {
                    // Fighter flag set during non-tournament phase — orphaned
                    data.setFighter(false);
                    ExamAddonMod.LOGGER.warn("Cleared orphaned fighter flag for " + data.getPlayerName() 
                        + " in " + exam.getRankId() + " (phase: " + exam.getPhase() + ")");
                }
                if (data.isSpectator() && exam.getPhase() != ExamPhase.TOURNAMENT) {
                    // Spectator flag set during non-tournament phase — orphaned
                    data.setSpectator(false);
                    ExamAddonMod.LOGGER.warn("Cleared orphaned spectator flag for " + data.getPlayerName() 
                        + " in " + exam.getRankId() + " (phase: " + exam.getPhase() + ")");
                }
                // Also check: fighter flag set during tournament but their match is already complete
                if (data.isFighter() && exam.getPhase() == ExamPhase.TOURNAMENT) {
                    TournamentManager tm = exam.getTournamentManager();
                    if (tm != null) {
                        MatchManager currentMatch = tm.getCurrentMatch();
                        if (currentMatch == null || !currentMatch.isActiveFighter(entry.getKey())) {
                            // Not currently an active fighter in any match — stale flag
                            // But only clear after the match has truly ended
                            if (currentMatch != null && currentMatch.isComplete()) {
                                // A stale fighter becomes a spectator rather than losing both
                                // flags. If the tournament has no current match, the flag is kept
                                // for a later sweep.
                                data.setFighter(false);
                                data.setSpectator(true);
                                ExamAddonMod.LOGGER.warn("Cleared stale fighter flag for " + data.getPlayerName() 
                                    + " (match already complete)");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Graceful shutdown of all active exams.
     * Sends messages to online players, teleports them to spawn,
     * writes final state, and clears the active exams.
     */
    public void gracefulShutdown() {
        if (activeExams.isEmpty()) return;

        ExamAddonMod.LOGGER.info("Graceful shutdown: cancelling " + activeExams.size() + " active exam(s)...");

        for (Map.Entry<String, ActiveExam> entry : activeExams.entrySet()) {
            ActiveExam exam = entry.getValue();
            String rankId = entry.getKey();

            // Send message to online participants
            List<EntityPlayerMP> onlinePlayers = exam.getOnlinePlayers();
            // Offline participants get no message or teleport, but they are still listed in the
            // shutdown state written for this exam.
            for (EntityPlayerMP player : onlinePlayers) {
                ChatUtil.sendMessage(player, ExamMessages.format(ExamMessages.examCrashRecovery, "{rank}", exam.getDisplayName()));
                // Teleport back to spawn
                TeleportUtil.teleportToSpawn(player);
            }

            // Write final shutdown state
            ExamStatePersistence.writeShutdownState(exam);

            ExamAddonMod.LOGGER.info("Cancelled " + rankId + " exam (" + exam.getPhase() + ") with " + exam.getPlayerCount() + " participants.");
        }

        // The map is cleared directly rather than through endExam, so the scheduler's onExamEnd is
        // not called for these exams. Each exam's shutdown state goes to the same
        // active-state.json, so with several exams the file holds only the last one written.
        activeExams.clear();
    }

    /**
     * One running exam. It holds a fixed rank id, display name and start time, a mutable phase,
     * the participant map, and the two phase managers, which stay null until set.
     */
    public static class ActiveExam {
        private final String rankId;
        private final String displayName;
        private ExamPhase phase;
        private final long startTime;
        private final Map<UUID, PlayerExamData> players = new ConcurrentHashMap<UUID, PlayerExamData>();
        private WrittenExamManager writtenExamManager;
        private TournamentManager tournamentManager;

        public ActiveExam(String rankId, String displayName) {
            this.rankId = rankId;
            this.displayName = displayName;
            // New exams begin in WRITTEN, not REGISTRATION. startTime is the construction moment
            // in epoch milliseconds, which ExamResult uses for the duration.
            this.phase = ExamPhase.WRITTEN;
            this.startTime = System.currentTimeMillis();
        }

        public String getRankId() { return rankId; }
        public String getDisplayName() { return displayName; }
        public ExamPhase getPhase() { return phase; }
        public void setPhase(ExamPhase phase) { this.phase = phase; }
        public long getStartTime() { return startTime; }
        public WrittenExamManager getWrittenExamManager() { return writtenExamManager; }
        public void setWrittenExamManager(WrittenExamManager manager) { this.writtenExamManager = manager; }
        public TournamentManager getTournamentManager() { return tournamentManager; }
        public void setTournamentManager(TournamentManager manager) { this.tournamentManager = manager; }
        /**
         * addPlayer replaces the data of an existing UUID, and getAllPlayers returns the live map,
         * not a copy.
         */
        public void addPlayer(UUID playerId, PlayerExamData data) { players.put(playerId, data); }
        public void removePlayer(UUID playerId) { players.remove(playerId); }
        public boolean hasPlayer(UUID playerId) { return players.containsKey(playerId); }
        public PlayerExamData getPlayerData(UUID playerId) { return players.get(playerId); }
        public Map<UUID, PlayerExamData> getAllPlayers() { return players; }
        public int getPlayerCount() { return players.size(); }

        /**
         * Returns an empty list when func_71276_C() gives null. For each participant it scans
         * func_71203_ab().field_72404_b for the first entry whose func_110124_au() equals the
         * UUID. The cost is the number of participants times that list's size, and the result
         * follows the participant map's order.
         */
        public List<EntityPlayerMP> getOnlinePlayers() {
            List<EntityPlayerMP> online = new ArrayList<EntityPlayerMP>();
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server == null) return online;
            for (UUID playerId : players.keySet()) {
                List<EntityPlayerMP> allPlayers = server.func_71203_ab().field_72404_b;
                for (EntityPlayerMP p : allPlayers) {
                    if (p.func_110124_au().equals(playerId)) {
                        online.add(p);
                        break;
                    }
                }
            }
            return online;
        }

        public Set<UUID> getPlayerUUIDs() {
            // A copy, so callers may change or keep it without affecting the exam's participants.
            return new HashSet<UUID>(players.keySet());
        }
    }

    /**
     * tick acts only on WRITTEN and TOURNAMENT. The flag sweep treats every other phase as one in
     * which no player should be a fighter or spectator.
     */
    public enum ExamPhase {
        REGISTRATION, WRITTEN, TOURNAMENT, COMPLETE, CANCELLED
    }
}
