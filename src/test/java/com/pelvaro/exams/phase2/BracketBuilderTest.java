/*
 * Checks how BracketBuilder splits fighters into matches. Fighters are paired, a three-way match
 * takes the odd one, a single fighter gets a bye, and zero fighters give no round. buildNextRound
 * returns null for a round with no winners yet, and again once a single winner remains; otherwise
 * it builds round 2 from round 1's winners.
 */
package com.pelvaro.exams.phase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.exams.data.PlayerExamData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class BracketBuilderTest {

    private static List<PlayerExamData> fighters(int count) {
        List<PlayerExamData> list = new ArrayList<PlayerExamData>();
        for (int i = 0; i < count; i++) {
            list.add(new PlayerExamData(UUID.randomUUID(), "Fighter" + i));
        }
        return list;
    }

    /** The sizes of the round's matches, and that every fighter is in exactly one. */
    private static List<Integer> matchSizes(BracketBuilder.Round round, int fighters) {
        List<Integer> sizes = new ArrayList<Integer>();
        Set<UUID> seen = new HashSet<UUID>();
        for (BracketBuilder.Match match : round.getMatches()) {
            sizes.add(match.getFighterCount());
            seen.addAll(match.getFighterIds());
        }
        assertEquals(fighters, seen.size());
        return sizes;
    }

    @Test
    public void firstRoundPairsFightersWithAThreeWayForThreeAndAByeForOne() {
        BracketBuilder.Round one = BracketBuilder.buildFirstRound(fighters(1), false);
        assertEquals("[1]", matchSizes(one, 1).toString());
        // A bye is decided when it is created, so the round is complete at once.
        assertTrue("a bye is won already", one.isComplete());

        assertEquals("[2]", matchSizes(BracketBuilder.buildFirstRound(fighters(2), false), 2).toString());
        BracketBuilder.Round three = BracketBuilder.buildFirstRound(fighters(3), true);
        assertEquals("[3]", matchSizes(three, 3).toString());
        assertTrue(three.getMatches().get(0).isThreeWay());
        assertEquals("[2, 2]", matchSizes(BracketBuilder.buildFirstRound(fighters(4), false), 4).toString());
        // Five fighters make one pair and one three-way match, [2, 3]; the odd fighter joins the
        // last match instead of getting a bye.
        assertEquals("[2, 3]", matchSizes(BracketBuilder.buildFirstRound(fighters(5), false), 5).toString());
        // Zero fighters give null rather than an empty round.
        assertNull(BracketBuilder.buildFirstRound(fighters(0), false));
    }

    @Test
    public void nextRoundPairsTheWinnersUntilOneRemains() {
        BracketBuilder.Round first = BracketBuilder.buildFirstRound(fighters(4), false);
        assertNull("not before the round is complete", BracketBuilder.buildNextRound(first));
        for (BracketBuilder.Match match : first.getMatches()) {
            // Each match's winner is its second fighter. The next round's single match holds the
            // winners in the same order as getWinners.
            match.setWinnerId(match.getFighterIds().get(1));
        }
        BracketBuilder.Round second = BracketBuilder.buildNextRound(first);
        assertEquals(2, second.getRoundNumber());
        assertEquals(first.getWinners(), second.getMatches().get(0).getFighterIds());

        second.getMatches().get(0).setWinnerId(second.getMatches().get(0).getFighterIds().get(0));
        // Once a single winner remains, null marks the end of the bracket.
        assertNull("one winner ends the tournament", BracketBuilder.buildNextRound(second));
    }
}
