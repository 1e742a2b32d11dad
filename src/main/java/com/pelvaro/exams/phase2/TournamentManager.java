/*
 * Runs a bracket tournament for one active exam, from seeding through promotion of the winners.
 * start() gathers the eligible participants, sends them to the viewing location as spectators,
 * builds the first round and opens a pause. tick() is driven once per server tick: it runs arena
 * enforcement and the live match on every call, and every CHECK_INTERVAL calls it checks whether
 * the pause has expired and starts the next match. Each MatchManager reports back through
 * onMatchComplete, which saves a snapshot and moves currentMatchIndex on; an exhausted round
 * either feeds the next round or ends the tournament. finishTournament and cancelTournament both
 * return everyone to spawn, write a result log, end the exam and clear the saved state file, but
 * only finishing promotes anyone.
 */
package com.pelvaro.exams.phase2;

import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.data.ExamResult;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.data.ExamStatePersistence;
import com.pelvaro.exams.data.PlayerExamData;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.PlayerUtil;
import com.pelvaro.exams.util.TeleportUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Manages the entire tournament lifecycle. Controls the bracket rounds, manages
 * match transitions, handles arena enforcement, and announces results.
 */
public class TournamentManager {

    /**
     * Shared exam record; its player data and online-player list are read throughout, and it is
     * handed to every MatchManager.
     */
    private final ExamState.ActiveExam exam;
    private final ExamConfig.RankExamSettings settings;
    private final ArenaEnforcer arenaEnforcer;

    /**
     * currentRound and currentMatchIndex together pick the match that startNextMatch will run
     * next.
     */
    private BracketBuilder.Round currentRound;
    private int currentMatchIndex;
    /**
     * Null until the first match starts, and it keeps pointing at the last match after that match
     * completes.
     */
    private MatchManager currentMatch;
    private final List<BracketBuilder.Round> completedRounds = new ArrayList<>();

    private boolean started = false;
    private boolean finished = false;
    /**
     * Filled only at the points where the tournament ends, just before finishTournament runs.
     */
    private final List<UUID> tournamentWinners = new ArrayList<>();

    /**
     * Wall-clock start of the current pause, compared against exam2MatchPause seconds.
     */
    private long matchPauseStartMillis;
    private boolean inMatchPause = false;

    /**
     * Counts tick() calls up to CHECK_INTERVAL and then resets, so the pause check runs once every
     * 20 calls.
     */
    private int tickCounter = 0;
    private static final int CHECK_INTERVAL = 20;

    public TournamentManager(ExamState.ActiveExam exam, ExamConfig.RankExamSettings settings,
            ArenaEnforcer arenaEnforcer) {
        this.exam = exam;
        this.settings = settings;
        this.arenaEnforcer = arenaEnforcer;
    }

    /**
     * Start the tournament. Teleport all players to view location and begin
     * round 1.
     */
    public void start() {
        // A repeated start() does nothing, so the bracket is never built twice.
        if (started) {
            return;
        }
        started = true;

        ExamAddonMod.LOGGER.info("Starting tournament for " + exam.getRankId() + " with " + exam.getPlayerCount() + " players.");

        List<PlayerExamData> participants = new ArrayList<>();
        for (PlayerExamData data : exam.getAllPlayers().values()) {
            // A player takes part only if flagged as in the tournament and neither forfeited nor
            // eliminated.
            if (!data.isForfeited() && !data.isEliminated() && data.isInTournament()) {
                participants.add(data);
            }
        }

        // With zero or one participant no bracket is built at all.
        if (participants.size() <= 1) {
            handleSinglePlayer(participants);
            return;
        }

        // Move all players to the exam 2 hub
        TeleportUtil.LocationData viewLoc = TeleportUtil.parseLocation(settings.exam2ViewLocation);
        // If the location cannot be parsed, nobody is moved but the tournament still goes ahead.
        if (viewLoc != null) {
            List<EntityPlayerMP> onlinePlayers = exam.getOnlinePlayers();
            TeleportUtil.teleportBatched(onlinePlayers, viewLoc.dim, viewLoc.x, viewLoc.y, viewLoc.z);
        }

        // Set all participants to spectator until their match
        for (PlayerExamData data : participants) {
            // Every participant begins as a spectator rather than a fighter.
            data.setSpectator(true);
            data.setFighter(false);
        }

        // Build the bracket
        currentRound = BracketBuilder.buildFirstRound(participants, settings.balancedMatchmaking);
        // A null round or one with no matches cancels the whole tournament.
        if (currentRound == null || currentRound.getMatches().isEmpty()) {
            ExamAddonMod.LOGGER.error("Failed to build bracket for " + exam.getRankId());
            cancelTournament("Bracket generation failed.");
            return;
        }

        // Display brackets to all observers
        displayBracket();

        // The first match does not start at once; tick() waits out the pause first. For example,
        // exam2MatchPause = 10 gives 10000 ms, checked at the next 20-tick boundary.
        currentMatchIndex = 0;
        inMatchPause = true;
        matchPauseStartMillis = System.currentTimeMillis();

        // Write initial state snapshot
        ExamStatePersistence.writeSnapshot(exam);
    }

    /**
     * Main tick method. Called every server tick.
     */
    public void tick() {
        // Nothing runs before start() or once the tournament has finished or been cancelled.
        if (!started || finished) {
            return;
        }

        // Arena enforcement runs every tick
        arenaEnforcer.tick();

        if (currentMatch != null && !currentMatch.isComplete()) {
            currentMatch.tick();
        }

        // Other checks run every CHECK_INTERVAL ticks
        tickCounter++;
        // At 20 ticks per second the pause is checked about once a second, so the real wait can
        // run up to one interval past the configured value.
        if (tickCounter < CHECK_INTERVAL) {
            return;
        }
        tickCounter = 0;

        if (inMatchPause) {
            long elapsed = System.currentTimeMillis() - matchPauseStartMillis;
            // Seconds are converted to milliseconds; the long literal keeps the product in long
            // arithmetic.
            if (elapsed >= settings.exam2MatchPause * 1000L) {
                inMatchPause = false;
                startNextMatch();
            }
            return;
        }
    }

    /**
     * Called when a match completes. Advances to the next match or round.
     */
    public void onMatchComplete(MatchManager match) {
        // Callbacks from any MatchManager other than the current one are ignored.
        if (match != currentMatch) {
            return;
        }

        ExamAddonMod.LOGGER.info("Match " + (currentMatchIndex + 1) + " of round " + currentRound.getRoundNumber()
                + " complete for " + exam.getRankId());

        // Warnings are cleared so they do not carry over into the next match.
        arenaEnforcer.clearWarnings();

        // Write updated state snapshot
        ExamStatePersistence.writeSnapshot(exam);

        advanceToNextMatchOrRound();
    }

    private void advanceToNextMatchOrRound() {
        currentMatchIndex++;

        // While matches remain in this round, the index is left pointing at the next one and a new
        // pause begins.
        if (currentMatchIndex < currentRound.getMatches().size()) {
            inMatchPause = true;
            matchPauseStartMillis = System.currentTimeMillis();
            return;
        }

        // Round is complete
        completedRounds.add(currentRound);
        List<UUID> winners = currentRound.getWinners();

        ExamAddonMod.LOGGER.info("Round " + currentRound.getRoundNumber() + " complete. " + winners.size() + " winners advance.");

        // The exam is over once the winners fit within the exam2Winners limit or only one remains
        boolean examOver = (winners.size() <= settings.exam2Winners || winners.size() <= 1);

        if (examOver) {
            tournamentWinners.addAll(winners);
            finishTournament();
            return;
        }

        // Build next round
        BracketBuilder.Round nextRound = BracketBuilder.buildNextRound(currentRound);
        // If no further round can be built, whoever won this round is treated as the tournament
        // winners.
        if (nextRound == null || nextRound.getMatches().isEmpty()) {
            tournamentWinners.addAll(winners);
            finishTournament();
            return;
        }

        currentRound = nextRound;
        currentMatchIndex = 0;

        // Announce new round
        announceToAll("§6§m                                    ");
        announceToAll("§6§lRound §6§l" + currentRound.getRoundNumber() + " §6§lbegins!");
        displayBracket();

        // Each new round also opens with a pause before its first match.
        inMatchPause = true;
        matchPauseStartMillis = System.currentTimeMillis();
    }

    private void startNextMatch() {
        if (currentRound == null) {
            return;
        }

        List<BracketBuilder.Match> matches = currentRound.getMatches();
        // Guards against an index left past the end of the round.
        if (currentMatchIndex >= matches.size()) {
            return;
        }

        BracketBuilder.Match bracketMatch = matches.get(currentMatchIndex);

        // An already-decided match is passed over through advanceToNextMatchOrRound. That call
        // opens a fresh pause, so the following match waits too.
        if (bracketMatch.isComplete()) {
            // Skip matches that are already decided
            advanceToNextMatchOrRound();
            return;
        }

        // Skip the match if no fighter is still available
        boolean allDisconnected = true;
        // Despite the flag's name, only forfeit and elimination are checked here, not whether a
        // player is online. The loop stops at the first available fighter.
        for (UUID fighterId : bracketMatch.getFighterIds()) {
            PlayerExamData data = exam.getPlayerData(fighterId);
            if (data != null && !data.isForfeited() && !data.isEliminated()) {
                allDisconnected = false;
                break;
            }
        }

        if (allDisconnected) {
            bracketMatch.setWinnerId(null);
            announceToAll("§cAll fighters in this match are unavailable. Match skipped.");
            // Passing currentMatch itself satisfies the identity check in onMatchComplete, so a
            // skipped match is logged, snapshotted and advanced like one that was played.
            onMatchComplete(currentMatch);
            return;
        }

        // Start the actual match
        currentMatch = new MatchManager(exam, settings, bracketMatch, this);
        int matchNum = currentMatchIndex + 1;
        int totalMatches = matches.size();

        announceToAll("§6§lRound " + currentRound.getRoundNumber() + " §e| Match " + matchNum + "/" + totalMatches);
        currentMatch.start();
    }

    private void handleSinglePlayer(List<PlayerExamData> participants) {
        // No participants at all cancels the tournament outright.
        if (participants.isEmpty()) {
            cancelTournament("No eligible participants for the tournament.");
            return;
        }

        PlayerExamData winner = participants.get(0);
        tournamentWinners.add(winner.getPlayerId());

        // The lone player wins by default only when at least one winner slot is configured;
        // otherwise the tournament is cancelled.
        if (settings.exam2Winners >= 1) {
            announceToAll("§a§l" + winner.getPlayerName() + " §a§lwins the " + exam.getDisplayName()
                    + " §a§lTournament by default! §a§l(Uncontested)");
            ExamAddonMod.LOGGER.info(winner.getPlayerName() + " wins by default for " + exam.getRankId());
            finishTournament();
        } else {
            cancelTournament("Not enough participants for a tournament.");
        }
    }

    // ==================== FINISHING ====================

    /**
     * Finish the exam: rank up the winners.
     */
    private void finishTournament() {
        // Ensures winners are never promoted twice and cleanup never runs twice.
        if (finished) {
            return;
        }
        finished = true;

        ExamAddonMod.LOGGER.info("Tournament finished for " + exam.getRankId() + ". Winners: " + tournamentWinners.size());

        announceToAll(ChatUtil.separator());
        announceToAll("§6§l★ " + exam.getDisplayName() + " §6§lTournament Results §6§l★");

        for (UUID winnerId : tournamentWinners) {
            PlayerExamData winnerData = exam.getPlayerData(winnerId);
            EntityPlayerMP winner = getOnlinePlayer(winnerId);
            String winnerName = winnerData != null ? winnerData.getPlayerName() : "Unknown";
            boolean ranked = false;

            // Promotion needs the player online. If it succeeds the player is restored; if it
            // fails, both the log and the player are told.
            if (winner != null) {
                ranked = PlayerUtil.setPlayerRank(winner, settings.rankId);
                if (ranked) {
                    ChatUtil.sendMessage(winner, "§a§lCongratulations! §a§lYou have been promoted to §6§l" + settings.displayName + "§a§l!");
                    PlayerUtil.restoreAll(winner);
                } else {
                    ExamAddonMod.LOGGER.error("Failed to rank up " + winnerName + " to " + settings.rankId);
                    ChatUtil.sendMessage(winner, "§cRank-up failed. Please contact an admin.");
                }
            } else {
                ExamAddonMod.LOGGER.warn("Winner " + winnerName + " is offline. Rank-up will need to be applied manually.");
                ChatUtil.notifyOps("§eWinner §e" + winnerName + " §ewas offline for rank-up to §e" + settings.displayName + "§e. Manual promotion needed.");
            }
            // Offline winners and failed promotions get no public announcement or broadcast.
            if (!ranked) continue;

            announceToAll("§a§l★ " + winnerName + " §a§lhas been promoted to §a§l" + settings.displayName + "§a§l! §a§l★");

            if (ExamConfig.broadcastRankUps) {
                ChatUtil.broadcast("§6§l★ §e§l" + winnerName + "§6§l has passed the " + exam.getDisplayName()
                        + " §6§lExam and been promoted to §a§l" + settings.displayName + "§6§l! §6§l★");
            }
        }

        announceToAll(ChatUtil.separator());

        // Teleport all exam participants to spawn
        List<EntityPlayerMP> allPlayers = exam.getOnlinePlayers();
        TeleportUtil.teleportBatchedToSpawn(allPlayers);

        for (EntityPlayerMP player : allPlayers) {
            ChatUtil.sendMessage(player, "§eThe exam is over. Returning to spawn...");
        }

        // Resolve winner names for logging
        List<String> winnerNames = new ArrayList<>();
        for (UUID winnerId : tournamentWinners) {
            PlayerExamData wd = exam.getPlayerData(winnerId);
            // The log falls back to the UUID string here, unlike the "Unknown" used in the chat
            // messages above.
            winnerNames.add(wd != null ? wd.getPlayerName() : winnerId.toString());
        }

        // Write exam results
        ExamResult.writeLog(exam, winnerNames);

        // Clean up
        exam.setPhase(ExamState.ExamPhase.COMPLETE);
        ExamState.getInstance().endExam(exam.getRankId());
        ExamStatePersistence.clearStateFile();

        ExamAddonMod.LOGGER.info("Tournament cleanup complete for " + exam.getRankId());
    }

    /**
     * Cancel the tournament with a reason. Teleport everyone to spawn.
     */
    private void cancelTournament(String reason) {
        // Unlike finishTournament, there is no guard here, no one is promoted and the log gets an
        // empty winner list.
        finished = true;

        announceToAll("§c§lTournament cancelled: §c§l" + reason);

        List<EntityPlayerMP> allPlayers = exam.getOnlinePlayers();
        TeleportUtil.teleportBatchedToSpawn(allPlayers);

        // Write a cancelled result log
        ExamResult.writeLog(exam, new ArrayList<String>());

        exam.setPhase(ExamState.ExamPhase.CANCELLED);
        ExamState.getInstance().endExam(exam.getRankId());
        ExamStatePersistence.clearStateFile();
    }

    /**
     * Display the current bracket to all observers.
     */
    private void displayBracket() {
        if (currentRound == null) {
            return;
        }

        announceToAll("§6§m                                    ");
        announceToAll("§6§lRound §6§l" + currentRound.getRoundNumber() + " §6§lBracket:");

        int matchNum = 1;
        for (BracketBuilder.Match match : currentRound.getMatches()) {
            StringBuilder sb = new StringBuilder();
            sb.append("§e  Match ").append(matchNum).append(": ");

            List<String> names = match.getFighterNames();
            // A lone fighter is shown as a bye. Otherwise names are joined with "vs", so [A, B, C]
            // in a three-way match reads "A vs B vs C (3-way)".
            if (match.getFighterCount() == 1) {
                sb.append("§a").append(names.get(0)).append(" §7(bye)");
            } else {
                for (int i = 0; i < names.size(); i++) {
                    if (i > 0) {
                        sb.append(" §6vs §e");
                    }
                    sb.append("§f").append(names.get(i));
                }
                if (match.isThreeWay()) {
                    sb.append(" §c(3-way)");
                }
            }

            announceToAll(sb.toString());
            matchNum++;
        }

        announceToAll("§6§m                                    ");
    }

    /**
     * Force-end the tournament (admin stop command).
     */
    public void forceEnd() {
        // Admin stops take the cancel path, so no winners are promoted.
        cancelTournament("Stopped by admin.");
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public MatchManager getCurrentMatch() {
        return currentMatch;
    }

    public BracketBuilder.Round getCurrentRound() {
        return currentRound;
    }

    public void reportKill(UUID victimId, UUID killerId) {
        // Deaths are forwarded only while a match is running and the victim is one of its active
        // fighters; all others are ignored.
        if (currentMatch != null && !currentMatch.isComplete() && currentMatch.isActiveFighter(victimId)) {
            currentMatch.handleDeath(victimId, killerId);
        }
    }

    public void reportDisconnect(UUID playerId) {
        // Uses the same filter as reportKill, applied to the player who disconnected.
        if (currentMatch != null && !currentMatch.isComplete() && currentMatch.isActiveFighter(playerId)) {
            currentMatch.handleFighterDisconnect(playerId);
        }
    }

    private void announceToAll(String message) {
        // Reaches only the exam's online players, not the whole server.
        for (EntityPlayerMP player : exam.getOnlinePlayers()) {
            ChatUtil.sendRawMessage(player, message);
        }
    }

    private EntityPlayerMP getOnlinePlayer(UUID playerId) {
        // Returns null when no server instance is available.
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<EntityPlayerMP> allPlayers = server.func_71203_ab().field_72404_b;
        // Searches every player on the server, not just the exam's online list, comparing
        // func_110124_au() with playerId.
        for (EntityPlayerMP p : allPlayers) {
            if (p.func_110124_au().equals(playerId)) {
                return p;
            }
        }
        return null;
    }
}
