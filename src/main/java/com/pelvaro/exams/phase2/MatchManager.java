/*
 * Runs one tournament bout of an exam's second phase. start() moves WAITING to PREP: it takes the
 * arena from the configured spawn points, teleports the fighters and warns them. tick() is called
 * repeatedly and checks the clock once per CHECK_INTERVAL calls, moving PREP to FIGHTING and
 * handling the time limit. Deaths, disconnects and expiry shrink activeFighters. When one fighter
 * or none remains, completeMatch() sends the losers to the viewing area, records the winner on the
 * bracket match and hands this manager back to TournamentManager.
 */
package com.pelvaro.exams.phase2;

import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.data.PlayerExamData;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.PlayerUtil;
import com.pelvaro.exams.util.TeleportUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

public class MatchManager {

    /**
     * Moves only forward, except that a rematch draw sends FIGHTING back to PREP. COMPLETE is
     * final, and tick() ignores both WAITING and COMPLETE.
     */
    public enum MatchState { WAITING, PREP, FIGHTING, COMPLETE }

    private final ExamState.ActiveExam exam;
    private final ExamConfig.RankExamSettings settings;
    private final BracketBuilder.Match match;
    private final TournamentManager tournamentManager;

    /**
     * Nothing is timed until start() leaves WAITING.
     */
    private MatchState state = MatchState.WAITING;
    /**
     * Reset each time PREP or FIGHTING is entered, so elapsed time in tick() is measured from the
     * current phase.
     */
    private long stateStartMillis;

    /**
     * Fighters still in play. Death, disconnect or a draw elimination moves a fighter from here
     * into deadFighters, and the match ends once at most one is left.
     */
    private final Set<UUID> activeFighters = new HashSet<UUID>();
    private final Set<UUID> deadFighters = new HashSet<UUID>();

    /**
     * Stays null when no fighter survives, which completeMatch() reports as "no winner".
     */
    private UUID winnerId;
    private double arenaCenterX, arenaCenterZ;
    private int arenaDim;
    /**
     * Stays 0 when either of the first two spawn points fails to parse, because start() then skips
     * the arena calculation.
     */
    private double effectiveArenaRadius;
    /**
     * Thresholds already announced in the current phase, so each countdown message goes out once.
     * It is cleared on each phase change because the prep and fight lists share the values 10 and
     * 5.
     */
    private final Set<Integer> countdownsSent = new HashSet<Integer>();
    /**
     * Counts tick() calls between checks; it is reset to 0 on every check.
     */
    private int tickCounter = 0;
    private static final int CHECK_INTERVAL = 20;

    private static final int[] PREP_COUNTDOWNS = {10, 5, 4, 3, 2, 1};
    /** Time warnings before fight ends (seconds remaining). */
    private static final int[] FIGHT_WARNINGS = {60, 30, 10, 5};

    public MatchManager(ExamState.ActiveExam exam, ExamConfig.RankExamSettings settings,
                        BracketBuilder.Match match, TournamentManager tournamentManager) {
        this.exam = exam;
        this.settings = settings;
        this.match = match;
        this.tournamentManager = tournamentManager;
    }

    // =====================================================================
    //  Match lifecycle
    // =====================================================================

    /**
     * Start the match. Teleport fighters to arena, enter PREP state.
     */
    public void start() {
        // Guards against a second start(), which would teleport and announce again.
        if (state != MatchState.WAITING) return;

        state = MatchState.PREP;
        stateStartMillis = System.currentTimeMillis();
        // Fighters are added before the teleport loop so that handleFighterDisconnect, which
        // ignores ids not in activeFighters, can forfeit anyone already offline.
        activeFighters.addAll(match.getFighterIds());

        ExamAddonMod.LOGGER.info("Starting match: " + getMatchDescription());

        TeleportUtil.LocationData loc1 = TeleportUtil.parseLocation(settings.exam2Fighter1Location);
        TeleportUtil.LocationData loc2 = TeleportUtil.parseLocation(settings.exam2Fighter2Location);
        // A third spawn point is parsed only for three-way matches. Otherwise loc3 stays null, and
        // both the centroid and the spawn lookup fall back to two points.
        TeleportUtil.LocationData loc3 = match.isThreeWay()
                ? TeleportUtil.parseLocation(settings.exam2Fighter3Location) : null;

        // Calculate arena center and effective radius from fighter positions
        if (loc1 != null && loc2 != null) {
            // Centroid of all fighter positions
            if (loc3 != null) {
                // Worked example with points at x=0 and x=9 and z=0 and z=9: the centre is (3, 3).
                arenaCenterX = (loc1.x + loc2.x + loc3.x) / 3.0;
                arenaCenterZ = (loc1.z + loc2.z + loc3.z) / 3.0;
            } else {
                // Worked example with points (0,0) and (10,0): the centre is (5,0), and each point
                // lies 5 blocks from it.
                arenaCenterX = (loc1.x + loc2.x) / 2.0;
                arenaCenterZ = (loc1.z + loc2.z) / 2.0;
            }
            // Taken from the first point only; the other points' dimensions are not compared.
            arenaDim = loc1.dim;

            // Find the maximum distance from center to any fighter
            double maxDist = 0;
            TeleportUtil.LocationData[] locs;
            if (loc3 != null) {
                locs = new TeleportUtil.LocationData[]{loc1, loc2, loc3};
            } else {
                locs = new TeleportUtil.LocationData[]{loc1, loc2};
            }
            // Uses horizontal distance only, since y is ignored.
            for (TeleportUtil.LocationData loc : locs) {
                double dx = loc.x - arenaCenterX;
                double dz = loc.z - arenaCenterZ;
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > maxDist) maxDist = dist;
            }
            // Arena size is the max of config and calculated + 5 blocks padding
            effectiveArenaRadius = Math.max(settings.exam2ArenaSize, maxDist + 5.0);
        }

        List<UUID> fighters = match.getFighterIds();
        for (int i = 0; i < fighters.size(); i++) {
            EntityPlayerMP player = getOnlinePlayer(fighters.get(i));
            if (player == null) {
                // An absent fighter forfeits at once. If that leaves one fighter or none, the
                // match is already COMPLETE and the rest of start() must not run.
                handleFighterDisconnect(fighters.get(i));
                if (state == MatchState.COMPLETE) return;
                continue;
            }

            TeleportUtil.LocationData loc;
            // List position decides the spawn point: index 0 gets fighter 1's location, 1 gets
            // fighter 2's, and 2 gets the third.
            if (i == 0) loc = loc1;
            else if (i == 1) loc = loc2;
            else loc = loc3;

            // An unparseable location leaves the player where they are, but they are still flagged
            // as a fighter.
            if (loc != null) {
                TeleportUtil.teleport(player, loc.dim, loc.x, loc.y, loc.z);
            }

            PlayerExamData data = exam.getPlayerData(fighters.get(i));
            if (data != null) {
                data.setFighter(true);
                data.setSpectator(false);
            }
        }

        // Announce match start
        announceMatchStart();

        // PvP prep message
        for (UUID fighterId : activeFighters) {
            EntityPlayerMP player = getOnlinePlayer(fighterId);
            if (player != null) {
                ChatUtil.sendRawMessage(player, ChatUtil.separator());
                ChatUtil.sendMessage(player, "\u00a7e\u00a7lPrepare for battle! \u00a7fPvP enabled in \u00a7c" + settings.exam2PrepTime + "\u00a7cs\u00a7f.");
                ChatUtil.sendMessage(player, "\u00a77Use this time to prepare your jutsu and strategy.");
                ChatUtil.sendRawMessage(player, ChatUtil.separator());
            }
        }
    }

    /**
     * Advances the match timers; the checks run once every CHECK_INTERVAL calls.
     */
    public void tick() {
        // Calls made before start() or after completion do nothing and do not advance the counter.
        if (state == MatchState.COMPLETE || state == MatchState.WAITING) return;

        tickCounter++;
        // The clock is read only on every CHECK_INTERVAL-th call, so the countdowns and phase
        // change are only as precise as that spacing.
        if (tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;

        long now = System.currentTimeMillis();
        long elapsed = now - stateStartMillis;

        if (state == MatchState.PREP) {
            tickPrep(elapsed);
        } else if (state == MatchState.FIGHTING) {
            tickFight(elapsed);
        }
    }

    /**
     * Uses the whole seconds left in the prep phase to fire countdown messages, then begins the
     * fight once the full prep time has passed.
     */
    private void tickPrep(long elapsed) {
        long prepTimeMs = settings.exam2PrepTime * 1000L;
        // Integer division truncates. With a 15 s prep and 4500 ms elapsed this gives 10, and at
        // 5200 ms it gives 9.
        long remaining = (prepTimeMs - elapsed) / 1000;

        for (int threshold : PREP_COUNTDOWNS) {
            // With whole-second values this holds only when remaining equals the threshold. A
            // threshold is announced only if a check lands during that second, and with a 5 s prep
            // the 10 s message never fires.
            if (remaining <= threshold && remaining > threshold - 1
                    && !countdownsSent.contains(threshold)) {
                countdownsSent.add(threshold);

                String msg;
                // Thresholds 5 and below show a bare "5...", while 10 gets the full "Fight begins
                // in" line.
                if (threshold <= 5) {
                    msg = "\u00a7c\u00a7l" + threshold + "...";
                } else {
                    msg = "\u00a7e\u00a7lFight begins in \u00a7c\u00a7l" + threshold + "\u00a7c\u00a7ls";
                }
                sendToFighters(msg);
            }
        }

        if (elapsed >= prepTimeMs) {
            startFight();
        }
    }

    /**
     * Switches to FIGHTING, restarts the phase clock for the time limit and heals every online
     * active fighter so that prep-phase damage does not carry over.
     */
    private void startFight() {
        state = MatchState.FIGHTING;
        stateStartMillis = System.currentTimeMillis();
        countdownsSent.clear();

        // Restore fighters for battle
        for (UUID fighterId : activeFighters) {
            EntityPlayerMP player = getOnlinePlayer(fighterId);
            if (player != null) {
                PlayerUtil.restoreAll(player);
            }
        }

        sendToFighters("\u00a7a\u00a7l\u2694 FIGHT! \u00a7a\u00a7l\u2694");
        announceToSpectators("\u00a7a\u00a7l\u2694 The fight has begun! \u00a7a\u00a7l\u2694");

        ExamAddonMod.LOGGER.info("Fight started: " + getMatchDescription());
    }

    /**
     * Announces the fight warnings, forfeits fighters who went offline, and declares a draw once
     * the limit passes with fighters still active.
     */
    private void tickFight(long elapsed) {
        long timeLimitMs = settings.exam2TimeLimit * 1000L;
        long remaining = (timeLimitMs - elapsed) / 1000;

        // Time warnings
        for (int threshold : FIGHT_WARNINGS) {
            if (remaining <= threshold && remaining > threshold - 1
                    && !countdownsSent.contains(threshold)) {
                countdownsSent.add(threshold);
                sendToFighters("\u00a7e\u00a7lTime remaining: \u00a7c\u00a7l" + threshold + "\u00a7c\u00a7ls");
            }
        }

        // Verify fighters are still online
        for (UUID fighterId : new ArrayList<UUID>(activeFighters)) {
            EntityPlayerMP player = getOnlinePlayer(fighterId);
            if (player == null) {
                handleFighterDisconnect(fighterId);
            }
        }

        // Time expired - check draw
        if (elapsed >= timeLimitMs && state == MatchState.FIGHTING) {
            handleDraw();
        }
    }

    // =====================================================================
    //  Match events
    // =====================================================================

    /**
     * Called when a fighter dies during the match.
     */
    public void handleDeath(UUID victimId, UUID killerId) {
        // Deaths during PREP or after completion are not counted.
        if (state != MatchState.FIGHTING) return;
        // Drops repeat reports and players outside this match's active roster.
        if (!activeFighters.contains(victimId)) return;

        activeFighters.remove(victimId);
        deadFighters.add(victimId);

        ExamAddonMod.LOGGER.info("Fighter " + victimId + " died in match. Killed by: "
                + (killerId != null ? killerId : "environment"));

        // Mark dead fighter as eliminated
        PlayerExamData victimData = exam.getPlayerData(victimId);
        if (victimData != null) {
            victimData.setFighter(false);
            victimData.setEliminated(true);
        }

        // With two fighters one death ends the match. In a three-way match the first death leaves
        // two, so the fight continues.
        if (activeFighters.size() <= 1) {
            // Match decided by death
            if (activeFighters.size() == 1) {
                winnerId = activeFighters.iterator().next();
            }
            completeMatch();
        }
    }

    /**
     * Called when a fighter disconnects.
     */
    public void handleFighterDisconnect(UUID playerId) {
        // Unlike handleDeath this has no state check, so it also applies during PREP and from
        // start().
        if (!activeFighters.contains(playerId)) return;

        activeFighters.remove(playerId);
        deadFighters.add(playerId);

        PlayerExamData data = exam.getPlayerData(playerId);
        if (data != null) {
            data.setFighter(false);
            // The forfeited flag makes completeMatch skip the teleport and return link for this
            // player.
            data.setForfeited(true);
            data.setEliminated(true);
        }

        String name = data != null ? data.getPlayerName() : "A fighter";
        announceToAll("\u00a7c" + name + " \u00a7chas disconnected and forfeits the match!");

        if (activeFighters.size() <= 1) {
            if (activeFighters.size() == 1) {
                winnerId = activeFighters.iterator().next();
            }
            completeMatch();
        }
    }

    /**
     * Handle draw when time expires.
     */
    private void handleDraw() {
        // Any value other than "rematch", ignoring case, takes the elimination branch. That
        // includes null, since equalsIgnoreCase(null) is false.
        String drawResult = settings.exam2DrawResult;

        if ("rematch".equalsIgnoreCase(drawResult)) {
            announceToAll("\u00a7e\u00a7lTime's up! \u00a7e\u00a7lDraw declared \u00a7e\u00a7l\u2014 resetting for rematch...");

            // Reset: teleport back to prep, restart
            state = MatchState.PREP;
            stateStartMillis = System.currentTimeMillis();
            countdownsSent.clear();

            TeleportUtil.LocationData loc1 = TeleportUtil.parseLocation(settings.exam2Fighter1Location);
            TeleportUtil.LocationData loc2 = TeleportUtil.parseLocation(settings.exam2Fighter2Location);
            TeleportUtil.LocationData loc3 = match.isThreeWay()
                    ? TeleportUtil.parseLocation(settings.exam2Fighter3Location) : null;

            // Spawn points are assigned in the iteration order of the set copy, so a fighter may
            // get a different point than in start(). The arena centre and radius are not
            // recomputed.
            List<UUID> fighters = new ArrayList<UUID>(activeFighters);
            for (int i = 0; i < fighters.size(); i++) {
                EntityPlayerMP player = getOnlinePlayer(fighters.get(i));
                // An offline fighter is skipped here but stays in activeFighters.
                if (player == null) continue;

                TeleportUtil.LocationData loc;
                if (i == 0) loc = loc1;
                else if (i == 1) loc = loc2;
                else loc = loc3;

                if (loc != null) {
                    TeleportUtil.teleport(player, loc.dim, loc.x, loc.y, loc.z);
                }
                PlayerUtil.restoreAll(player);
            }
        } else {
            // Both eliminated
            announceToAll("\u00a7c\u00a7lTime's up! \u00a7c\u00a7lBoth fighters are eliminated.");
            // A copy is iterated because the set is cleared right after.
            for (UUID fighterId : new ArrayList<UUID>(activeFighters)) {
                PlayerExamData data = exam.getPlayerData(fighterId);
                if (data != null) {
                    data.setFighter(false);
                    data.setEliminated(true);
                }
                deadFighters.add(fighterId);
            }
            activeFighters.clear();
            winnerId = null;
            completeMatch();
        }
    }

    /**
     * Complete the match and handle aftermath.
     */
    private void completeMatch() {
        // Death, disconnect and draw handling can each reach this method, and this guard keeps the
        // aftermath and the tournament callback to one run.
        if (state == MatchState.COMPLETE) return;
        // Set before any messages or callbacks, so isComplete() is already true when
        // onMatchComplete runs.
        state = MatchState.COMPLETE;

        ExamAddonMod.LOGGER.info("Match complete: " + getMatchDescription()
                + " | Winner: " + (winnerId != null ? winnerId : "none"));

        // Handle winner
        if (winnerId != null) {
            PlayerExamData winnerData = exam.getPlayerData(winnerId);
            EntityPlayerMP winner = getOnlinePlayer(winnerId);

            if (winnerData != null) {
                winnerData.setFighter(false);
                winnerData.setSpectator(true);
                winnerData.incrementMatchesWon();
            }

            if (winner != null) {
                // Teleport winner to view location
                TeleportUtil.LocationData viewLoc = TeleportUtil.parseLocation(settings.exam2ViewLocation);
                if (viewLoc != null) {
                    TeleportUtil.teleport(winner, viewLoc.dim, viewLoc.x, viewLoc.y, viewLoc.z);
                }
                ChatUtil.sendMessage(winner, "\u00a7a\u00a7lYou won the match!");
                PlayerUtil.restoreAll(winner);
            }

            String winnerName = winnerData != null ? winnerData.getPlayerName() : "Unknown";
            announceToAll("\u00a7a\u00a7l\u2605 " + winnerName + " \u00a7a\u00a7lwins the match! \u00a7a\u00a7l\u2605");
        } else {
            announceToAll("\u00a7c\u00a7lNo winner \u00a7c\u00a7l\u2014 all fighters eliminated.");
        }

        // Handle dead fighters - move to spectator and send return link
        for (UUID loserId : deadFighters) {
            PlayerExamData loserData = exam.getPlayerData(loserId);
            EntityPlayerMP loser = getOnlinePlayer(loserId);

            if (loser != null && loserData != null && !loserData.isForfeited()) {
                // Teleport eliminated player to view area
                TeleportUtil.LocationData viewLoc = TeleportUtil.parseLocation(settings.exam2ViewLocation);
                if (viewLoc != null) {
                    TeleportUtil.teleport(loser, viewLoc.dim, viewLoc.x, viewLoc.y, viewLoc.z);
                }
                PlayerUtil.restoreAll(loser);
                loserData.setSpectator(true);

                // Send clickable return link
                ChatUtil.sendRawMessage(loser, ChatUtil.separator());
                ChatUtil.sendMessage(loser, "\u00a7c\u00a7lYou have been eliminated from the tournament.");
                // The command carries the exam's rank id so the return link targets this exam's
                // viewing area.
                String returnCmd = "/exam _returnview " + exam.getRankId();
                IChatComponent returnButton = ChatUtil.clickableCommand(
                        "  \u00a7e[\u00a7fClick to return to viewing area\u00a7e]",
                        returnCmd,
                        EnumChatFormatting.YELLOW,
                        "\u00a77Click to teleport to the viewing area");
                loser.func_145747_a(returnButton); // addChatComponentMessage
                ChatUtil.sendRawMessage(loser, ChatUtil.separator());
            }
        }

        // Notify tournament manager
        match.setWinnerId(winnerId);
        tournamentManager.onMatchComplete(this);
    }

    // =====================================================================
    //  Queries
    // =====================================================================

    public MatchState getState() { return state; }
    public BracketBuilder.Match getMatch() { return match; }
    public UUID getWinnerId() { return winnerId; }
    public boolean isComplete() { return state == MatchState.COMPLETE; }

    /** Get the arena center X (centroid of fighter positions). */
    public double getArenaCenterX() { return arenaCenterX; }

    /** Get the arena center Z (centroid of fighter positions). */
    public double getArenaCenterZ() { return arenaCenterZ; }

    /** Get the arena dimension. */
    public int getArenaDim() { return arenaDim; }

    /** Get the effective arena boundary radius. */
    public double getEffectiveArenaRadius() { return effectiveArenaRadius; }

    /** Check if a player is still actively fighting. */
    public boolean isActiveFighter(UUID playerId) {
        return activeFighters.contains(playerId);
    }

    /** Check if a player is part of this match (alive or dead). */
    public boolean isInMatch(UUID playerId) {
        // Checks the bracket's roster rather than activeFighters, so it stays true for dead and
        // forfeited fighters.
        return match.containsFighter(playerId);
    }

    /** Check if PvP should be blocked (during prep phase). */
    public boolean isPvpBlocked() {
        // Only PREP blocks PvP; WAITING and COMPLETE report false here.
        return state == MatchState.PREP;
    }

    /** Check if the match is in the fighting phase. */
    public boolean isFightActive() {
        return state == MatchState.FIGHTING;
    }

    // =====================================================================
    //  Messaging
    // =====================================================================

    private void sendToFighters(String message) {
        // Only living fighters receive these messages; dead or forfeited ones no longer do.
        for (UUID fighterId : activeFighters) {
            EntityPlayerMP player = getOnlinePlayer(fighterId);
            if (player != null) {
                ChatUtil.sendMessage(player, message);
            }
        }
    }

    private void announceToSpectators(String message) {
        // Goes through every player record in the exam and messages the online ones flagged as
        // spectators, including winners and losers of earlier matches.
        for (PlayerExamData data : exam.getAllPlayers().values()) {
            if (data.isSpectator()) {
                EntityPlayerMP player = getOnlinePlayer(data.getPlayerId());
                if (player != null) {
                    ChatUtil.sendMessage(player, message);
                }
            }
        }
    }

    private void announceToAll(String message) {
        for (EntityPlayerMP player : exam.getOnlinePlayers()) {
            ChatUtil.sendMessage(player, message);
        }
    }

    /**
     * Builds a line such as "Match: A vs B vs C" in colour and sends it to every online exam
     * player.
     */
    private void announceMatchStart() {
        StringBuilder sb = new StringBuilder();
        sb.append("\u00a76\u00a7lMatch: \u00a7e");
        List<String> names = match.getFighterNames();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append(" \u00a76vs \u00a7e");
            sb.append(names.get(i));
        }
        announceToAll(sb.toString());
    }

    /**
     * The same "A vs B" joining as announceMatchStart, without colour codes, for log lines.
     */
    private String getMatchDescription() {
        StringBuilder sb = new StringBuilder();
        List<String> names = match.getFighterNames();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append(" vs ");
            sb.append(names.get(i));
        }
        return sb.toString();
    }

    /**
     * Scans the server's player list and returns the entry whose id equals playerId. Returns null
     * when the server reference is null or no entry matches, and callers treat null as offline.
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
