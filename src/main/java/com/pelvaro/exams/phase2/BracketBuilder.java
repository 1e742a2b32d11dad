package com.pelvaro.exams.phase2;

import com.pelvaro.exams.data.PlayerExamData;
import com.pelvaro.exams.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Shuffles or sorts players and builds tournament matches.
 * 
 * Bracket rules:
 *   - Fighters are paired into 1v1 matches in order
 *   - If exactly 3 fighters remain, they form a 3-way match (everyone vs everyone)
 *   - A single remaining fighter gets a bye to the next round
 */
public class BracketBuilder {

    /**
     * Represents a single match in the bracket.
     */
    public static class Match {
        private final List<UUID> fighterIds;
        private final List<String> fighterNames;
        /**
         * Null until setWinnerId is called. setWinnerId always marks the match complete, even when
         * given null.
         */
        private UUID winnerId;
        private boolean isComplete;

        public Match(List<UUID> fighterIds, List<String> fighterNames) {
            // The lists are copied, so later changes to the caller's lists do not reach the match.
            // The getters return these copies directly.
            this.fighterIds = new ArrayList<UUID>(fighterIds);
            this.fighterNames = new ArrayList<String>(fighterNames);
            this.isComplete = false;
        }

        public List<UUID> getFighterIds() {
            return fighterIds;
        }

        public List<String> getFighterNames() {
            return fighterNames;
        }

        public int getFighterCount() {
            return fighterIds.size();
        }

        public boolean isThreeWay() {
            return fighterIds.size() == 3;
        }

        public UUID getWinnerId() {
            return winnerId;
        }

        public void setWinnerId(UUID winnerId) {
            this.winnerId = winnerId;
            this.isComplete = true;
        }

        public boolean isComplete() {
            return isComplete;
        }

        public boolean containsFighter(UUID playerId) {
            return fighterIds.contains(playerId);
        }

        /**
         * Gets all opponents for a given fighter (everyone except them).
         */
        public List<UUID> getOpponents(UUID playerId) {
            List<UUID> opponents = new ArrayList<UUID>();
            for (UUID id : fighterIds) {
                if (!id.equals(playerId)) {
                    opponents.add(id);
                }
            }
            return opponents;
        }
    }

    /**
     * Represents a single round in the bracket.
     */
    public static class Round {
        private final int roundNumber;
        private final List<Match> matches;

        public Round(int roundNumber, List<Match> matches) {
            this.roundNumber = roundNumber;
            this.matches = matches;
        }

        public int getRoundNumber() {
            return roundNumber;
        }

        public List<Match> getMatches() {
            return matches;
        }

        public boolean isComplete() {
            for (Match m : matches) {
                if (!m.isComplete()) return false;
            }
            return true;
        }

        /**
         * Returns the list of winners from this round (one per match).
         */
        public List<UUID> getWinners() {
            List<UUID> winners = new ArrayList<UUID>();
            for (Match m : matches) {
                // A match completed with a null winner adds nothing, so the next round can be
                // smaller than the number of matches.
                if (m.isComplete() && m.getWinnerId() != null) {
                    winners.add(m.getWinnerId());
                }
            }
            return winners;
        }
    }

    private static final Random random = new Random();

    /**
     * Builds the first round of the tournament.
     * 
     * @param participants list of PlayerExamData for the tournament participants
     * @param balanced if true, sort by skill points so players with similar points are paired
     * @return a Round object with matches for round 1, or null if there are no participants
     */
    public static Round buildFirstRound(List<PlayerExamData> participants, boolean balanced) {
        if (participants == null || participants.isEmpty()) return null;

        List<PlayerExamData> ordered = new ArrayList<PlayerExamData>(participants);
        if (balanced) {
            // Sort by skill points ascending so closest matches are adjacent
            Collections.sort(ordered, new Comparator<PlayerExamData>() {
                public int compare(PlayerExamData a, PlayerExamData b) {
                    int spA = getSkillPoints(a.getPlayerId());
                    int spB = getSkillPoints(b.getPlayerId());
                    // Ascending order puts the closest scores next to each other. Points 3, 5, 9,
                    // 12 pair up as 3 vs 5 and 9 vs 12.
                    return spA - spB;
                }
            });
        } else {
            // Random shuffle
            Collections.shuffle(ordered, random);
        }

        List<Match> matches = new ArrayList<Match>();
        int i = 0;
        // Pairs are taken from the front until exactly 3 or 1 players remain. 5 players give one
        // pair and a 3-way, and 7 give two pairs and a 3-way. Any odd count of 3 or more ends in a
        // 3-way, so a bye occurs only when there is a single participant.
        while (i < ordered.size()) {
            int remaining = ordered.size() - i;
            if (remaining == 1) {
                // Bye — this player gets a free pass to next round
                List<UUID> ids = new ArrayList<UUID>();
                ids.add(ordered.get(i).getPlayerId());
                List<String> names = new ArrayList<String>();
                names.add(ordered.get(i).getPlayerName());
                Match byeMatch = new Match(ids, names);
                // The bye is created already complete with its winner set, so Round.isComplete is
                // not held up by it.
                byeMatch.setWinnerId(ordered.get(i).getPlayerId());
                matches.add(byeMatch);
                i++;
            } else if (remaining == 3) {
                // 3-way match
                List<UUID> ids = new ArrayList<UUID>();
                List<String> names = new ArrayList<String>();
                for (int j = i; j < i + 3; j++) {
                    ids.add(ordered.get(j).getPlayerId());
                    names.add(ordered.get(j).getPlayerName());
                }
                matches.add(new Match(ids, names));
                i += 3;
            } else {
                // Standard 1v1 match (remaining is 2, 4, 5, 6, etc.)
                List<UUID> ids = new ArrayList<UUID>();
                List<String> names = new ArrayList<String>();
                ids.add(ordered.get(i).getPlayerId());
                ids.add(ordered.get(i + 1).getPlayerId());
                names.add(ordered.get(i).getPlayerName());
                names.add(ordered.get(i + 1).getPlayerName());
                matches.add(new Match(ids, names));
                i += 2;
            }
        }

        // With one participant, round 1 holds a single bye, and buildNextRound then returns null
        // because there is only one winner.
        return new Round(1, matches);
    }

    /**
     * Builds the next round of the tournament from a completed previous round.
     * 
     * @param previousRound the completed Round (all matches must have winners)
     * @return a new Round with matches for the next round, or null if tournament is over
     */
    public static Round buildNextRound(Round previousRound) {
        if (previousRound == null || !previousRound.isComplete()) return null;

        List<UUID> winners = previousRound.getWinners();
        // One winner means the tournament is decided. An empty list means no match recorded a
        // winner.
        if (winners.size() <= 1) return null; // Tournament over

        List<Match> matches = new ArrayList<Match>();
        int i = 0;
        // This uses the same grouping as buildFirstRound. Winners stay in match order, with no
        // shuffle or re-sort, so neighbouring matches meet next.
        while (i < winners.size()) {
            int remaining = winners.size() - i;
            if (remaining == 1) {
                // Bye to the next round
                List<UUID> ids = new ArrayList<UUID>();
                ids.add(winners.get(i));
                List<String> names = new ArrayList<String>();
                // Names are looked up live; a winner who is offline gets the shortened UUID
                // fallback.
                names.add(getPlayerName(winners.get(i)));
                Match byeMatch = new Match(ids, names);
                byeMatch.setWinnerId(winners.get(i));
                matches.add(byeMatch);
                i++;
            } else if (remaining == 3) {
                // 3-way match
                List<UUID> ids = new ArrayList<UUID>();
                List<String> names = new ArrayList<String>();
                for (int j = i; j < i + 3; j++) {
                    ids.add(winners.get(j));
                    names.add(getPlayerName(winners.get(j)));
                }
                matches.add(new Match(ids, names));
                i += 3;
            } else {
                // Standard 1v1 pairs
                List<UUID> ids = new ArrayList<UUID>();
                List<String> names = new ArrayList<String>();
                ids.add(winners.get(i));
                ids.add(winners.get(i + 1));
                names.add(getPlayerName(winners.get(i)));
                names.add(getPlayerName(winners.get(i + 1)));
                matches.add(new Match(ids, names));
                i += 2;
            }
        }

        // Round numbers count up from the previous round, so round 1 is followed by 2, 3 and so
        // on.
        return new Round(previousRound.getRoundNumber() + 1, matches);
    }

    /**
     * Helper: get skill points of an online player (used for balanced pairing).
     */
    private static int getSkillPoints(UUID playerId) {
        // Returns 0 when there is no server or the player is not online.
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return 0;
        @SuppressWarnings("unchecked")
        List<EntityPlayerMP> allPlayers = server.func_71203_ab().field_72404_b;
        for (EntityPlayerMP p : allPlayers) {
            if (p.func_110124_au().equals(playerId)) {
                return PlayerUtil.getSkillPoints(p);
            }
        }
        return 0;
    }

    private static String getPlayerName(UUID playerId) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // The fallback is the first 8 characters of the 36-character UUID string, such as
        // "123e4567", so the substring always fits.
        if (server == null) return playerId.toString().substring(0, 8);
        @SuppressWarnings("unchecked")
        List<EntityPlayerMP> allPlayers = server.func_71203_ab().field_72404_b;
        for (EntityPlayerMP p : allPlayers) {
            if (p.func_110124_au().equals(playerId)) return p.func_70005_c_();
        }
        return playerId.toString().substring(0, 8);
    }
}
