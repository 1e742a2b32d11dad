/*
 * Checks the arena's event rules with four Genin players who all pass the written exam with
 * correct answers. After that, Naruto and Sasuke fight the first match while Sakura and Hinata
 * watch from the view location. Each simulated action prints whether it was allowed or cancelled,
 * and positions are read after ticking.
 */
package com.pelvaro.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The arena rules during the first of two matches: Naruto and Sasuke fight, Sakura and Hinata watch. */
public class ArenaTest extends ServerTestCase {
    @Before
    public void prepareGenin() throws Exception {
        server.fastGenin(4, "Naruto", "Sasuke", "Sakura", "Hinata");
        // The view location's third value, 150, is what Sakura is returned to later, as 150.5.
        server.run("skill Naruto 1", "skill Sasuke 2", "skill Sakura 3", "skill Hinata 4",
                "exam set Genin Exam2ViewLocation 0,64,150");
    }

    @Test
    public void fightersAreKeptInsideAndSpectatorsOutOfTheFight() throws Exception {
        server.run("exam start Genin Naruto Sasuke Sakura Hinata");
        for (String name : new String[] {"Naruto", "Sasuke", "Sakura", "Hinata"}) {
            // Every player answers correctly, so all four reach the tournament.
            server.answer(name, true);
        }
        server.tickUntil("[Naruto] [Exam] Prepare for battle!", 10);
        // Before FIGHT! is printed, even the two fighters cannot hit each other.
        assertTrue(server.run("attack Naruto Sasuke").contains("Naruto attacks Sasuke: cancelled"));
        server.tickUntil("FIGHT!", 7);
        assertTrue(server.run("attack Naruto Sasuke").contains("Naruto attacks Sasuke: allowed"));
        // Spectators cannot attack a fighter or right-click, while the fighter can do both.
        assertTrue(server.run("attack Sakura Sasuke").contains("Sakura attacks Sasuke: cancelled"));
        assertTrue(server.run("use Sakura").contains("Sakura right-clicks: cancelled"));
        assertTrue(server.run("use Naruto").contains("Naruto right-clicks: allowed"));

        server.mark();
        // Naruto steps out to 200 and Sakura into the arena at 50. Ticking 0.6 s, about 12 ticks,
        // gives the server time to notice and move both back.
        server.run("move Naruto 0 64 200", "move Sakura 3 64 50");
        server.tickFor(0.6);
        assertTrue(server.output(), server.output().contains("[Naruto] [Exam] You left the arena! Teleported back."));
        assertEquals(30.5, server.player("Naruto").field_70161_v, 0.001);
        assertTrue(server.output(), server.output().contains("[Sakura] [Exam] You cannot enter the arena during a fight!"));
        // field_70161_v matches the third coordinate, 150 of the view location plus 0.5, so Sakura
        // was sent back to the viewing spot.
        assertEquals(150.5, server.player("Sakura").field_70161_v, 0.001);
    }

    @Test
    public void noBuildingPearlsOrSpectatorDropsDuringTheTournament() throws Exception {
        server.startAndFight("Naruto", "Sasuke", "Sakura", "Hinata");
        // A fighter's block placing and breaking are cancelled with a message and the pearl is
        // cancelled, but dropping an item is allowed.
        String fighter = server.run("place Naruto 0 64 45", "break Naruto 3 63 40", "pearl Naruto", "drop Naruto");
        assertTrue(fighter, fighter.contains("Naruto places a block at 0, 64, 45: cancelled"));
        assertTrue(fighter, fighter.contains("[Naruto] [Exam] You cannot place blocks in the arena!"));
        assertTrue(fighter, fighter.contains("Naruto breaks a block at 3, 63, 40: cancelled"));
        assertTrue(fighter, fighter.contains("[Naruto] [Exam] You cannot break blocks in the arena!"));
        assertTrue(fighter, fighter.contains("Naruto throws an ender pearl: cancelled"));
        assertTrue(fighter, fighter.contains("Naruto drops an item: allowed"));

        // A spectator may build at the view spot 150 but not inside the arena at 70. Pearls and
        // item drops are refused while spectating.
        String spectator = server.run("place Sakura 0 64 150", "place Sakura 0 64 70", "pearl Sakura", "drop Sakura");
        assertTrue(spectator, spectator.contains("Sakura places a block at 0, 64, 150: allowed"));
        assertTrue(spectator, spectator.contains("Sakura places a block at 0, 64, 70: cancelled"));
        assertTrue(spectator, spectator.contains("[Sakura] [Exam] Enderpearls are disabled during the tournament!"));
        assertTrue(spectator, spectator.contains("[Sakura] [Exam] You cannot drop items while spectating!"));
        // Kiba joins after the start and is not in the exam, so placing at the spot refused to
        // Naruto is allowed. Only Kiba's line is asserted.
        assertTrue(server.run("place Hinata 0 64 45", "join Kiba", "place Kiba 0 64 45").contains("Kiba places a block at 0, 64, 45: allowed"));
    }
}
