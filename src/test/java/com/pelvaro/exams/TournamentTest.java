/*
 * Drives the tournament phase on an ExamServer. After the written exam, each match goes through a
 * 5 s prep countdown, a fight and a result. The last winner is promoted, one log is written to
 * exam-logs, and players are sent to spawn. Other tests cover a time-out draw under the eliminate
 * and rematch rules, forfeits by leaving before or during a match, the viewing-area button for
 * eliminated fighters, and the debug and forcewin commands. Each test gets a new server from
 * ServerTestCase.
 */
package com.pelvaro.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import pelvaro.Mathioks.ExtendedPlayer;

public class TournamentTest extends ServerTestCase {
    @Test
    public void prepCountdownReachesTheFightersAndTheFightStartsOnTime() throws Exception {
        server.fastGenin(2, "Naruto", "Sasuke");
        server.run("exam start Genin Naruto Sasuke");
        server.answer("Naruto", true);
        server.answer("Sasuke", true);
        server.tickUntil("Prepare for battle!", 10);
        long prepStart = System.currentTimeMillis();
        server.mark();
        server.tickUntil("[Naruto] [Exam] ⚔ FIGHT! ⚔", 7);
        long prep = System.currentTimeMillis() - prepStart;
        // The prep lasts 5 s in these runs. A fight between 4900 and 6200 ms after the prep
        // message leaves up to 1200 ms of slack past 5000 ms for tick timing.
        assertTrue("fight after " + prep + " ms", prep >= 4900 && prep <= 6200);
        // Both fighters must see each of the three countdown steps.
        for (String count : new String[] {"3...", "2...", "1..."}) {
            assertTrue(count, server.output().contains("[Naruto] [Exam] " + count));
            assertTrue(count, server.output().contains("[Sasuke] [Exam] " + count));
        }
    }

    @Test
    public void theTournamentPromotesTheWinnerLogsTheResultAndSendsAllToSpawn() throws Exception {
        server.untilFight("Naruto", "Sasuke");
        // The fighter's y (field_70163_u) is 64, and z (field_70161_v) is more than 19 blocks from
        // 50.
        assertEquals(64.0, server.player("Naruto").field_70163_u, 0.001);
        assertTrue(Math.abs(server.player("Naruto").field_70161_v - 50) > 19);

        server.mark();
        // The second name is the winner: here Naruto, as Hinata is in the draw test.
        server.run("kill Sasuke Naruto");
        String output = server.output();
        assertTrue(output, output.contains("[Naruto] [Exam] You won the match!"));
        assertTrue(output, output.contains("[Naruto] [Exam] Congratulations! You have been promoted to Genin!"));
        // Players outside the match get the promotion as a starred announcement without the [Exam]
        // prefix.
        assertTrue(output, output.contains("[Sasuke] ★ Naruto has been promoted to Genin! ★"));
        assertEquals("Genin", ExtendedPlayer.get(server.player("Naruto")).getRank());

        File[] logs = server.data("exam-logs").listFiles();
        // One finished exam leaves exactly one log file.
        assertEquals(1, logs.length);
        String log = server.read(logs[0]);
        // The log's JSON is indented by two spaces, so the winners array is matched with its line
        // breaks.
        assertTrue(log, log.contains("\"winners\": [\n    \"Naruto\"\n  ]"));
        // Naruto is moved to x 5 after the win and found at x 0.5 after 0.2 s, so the
        // send-to-spawn still acts after the kill command has returned.
        server.run("move Naruto 5 64 5");
        server.tickFor(0.2);
        assertEquals(0.5, server.player("Naruto").field_70165_t, 0.001);
        assertTrue(server.run("exam status").contains("No exams currently running."));
    }

    @Test
    public void anEliminatedPlayerCanClickBackToTheViewingArea() throws Exception {
        server.fastGenin(4, "Naruto", "Sasuke", "Sakura", "Hinata");
        // Exam2ViewLocation 0,64,150 puts the viewing area at z 150, which a teleport there reads
        // as z 150.5, the block centre.
        server.run("skill Naruto 1", "skill Sasuke 2", "skill Sakura 3", "skill Hinata 4", "exam set Genin Exam2Winners 2",
                "exam set Genin Exam2ViewLocation 0,64,150");
        server.startAndFight("Naruto", "Sasuke", "Sakura", "Hinata");
        assertTrue(server.output().contains("Match 1: Naruto vs Sasuke"));

        server.mark();
        server.run("kill Sasuke Naruto");
        // The eliminated fighter gets a clickable line that runs the _returnview subcommand for
        // this rank.
        assertTrue(server.output(), server.output().contains(
                "[Sasuke]   [Click to return to viewing area] {click: /exam _returnview Genin}"));
        // Before clicking, Sasuke stands at spawn, z 0.5.
        assertEquals(0.5, server.player("Sasuke").field_70161_v, 0.001);
        assertTrue(server.run("as Sasuke /exam _returnview Genin").contains("[Sasuke] [Exam] Teleported to the viewing area."));
        assertEquals(150.5, server.player("Sasuke").field_70161_v, 0.001);
    }

    @Test
    public void aDrawEliminatesBothWithLoseAndRestartsThePrepWithRematch() throws Exception {
        server.fastGenin(2, "Naruto", "Sasuke");
        // Two exams run side by side with the same 30 s limit: Genin keeps its own draw rule, and
        // Chunin is set to Exam2DrawResult rematch.
        server.run("join Sakura", "join Hinata", "exam set Genin Exam2TimeLimit 30");
        for (String setting : new String[] {"Enabled true", "MinParticipants 2", "Exam1QuestionCount 1",
                "Exam2PrepTime 5", "Exam2MatchPause 1", "Exam2TimeLimit 30", "Exam2DrawResult rematch"}) {
            server.run("exam set Chunin " + setting);
        }
        server.run("exam start Genin Naruto Sasuke", "exam start Chunin Sakura Hinata");
        for (String name : new String[] {"Naruto", "Sasuke", "Sakura", "Hinata"}) {
            server.answer(name, true);
        }
        // Hinata's fight starts first and Naruto's within a second after, so both limits run out
        // close together.
        server.tickUntil("[Hinata] [Exam] ⚔ FIGHT! ⚔", 15);
        server.tickUntil("[Naruto] [Exam] ⚔ FIGHT! ⚔", 1);
        server.mark();
        // A 30 s limit runs out within 35 s; under rematch the draw resets the match instead of
        // eliminating.
        server.tickUntil("[Sakura] [Exam] Time's up! Draw declared — resetting for rematch...", 35);
        server.tickUntil("[Naruto] [Exam] Time's up! Both fighters are eliminated.", 2);
        server.tickUntil("[Naruto] [Exam] No winner — all fighters eliminated.", 1);
        // A draw with no winner leaves Naruto's rank unchanged.
        assertEquals("Villager", ExtendedPlayer.get(server.player("Naruto")).getRank());

        // The rematch goes through prep again before its fight, within 7 s.
        server.tickUntil("[Hinata] [Exam] ⚔ FIGHT! ⚔", 7);
        server.run("kill Sakura Hinata");
        assertEquals("Chunin", ExtendedPlayer.get(server.player("Hinata")).getRank());
    }

    @Test
    public void aFighterWhoDisconnectsLosesTheMatch() throws Exception {
        server.untilFight("Naruto", "Sasuke");
        server.mark();
        // Leaving mid-fight forfeits at once, with no ticks run before the checks.
        server.run("leave Naruto");
        assertTrue(server.output(), server.output().contains("[Sasuke] [Exam] Naruto has disconnected and forfeits the match!"));
        assertEquals("Genin", ExtendedPlayer.get(server.player("Sasuke")).getRank());
    }

    @Test
    public void aFighterOfflineWhenTheirMatchStartsForfeitsAndTheWinnerWatchesTheNextMatch() throws Exception {
        server.fastGenin(4, "Naruto", "Sasuke", "Sakura", "Hinata");
        server.run("skill Naruto 1", "skill Sasuke 2", "skill Sakura 3", "skill Hinata 4", "exam set Genin Exam2Winners 2",
                "exam set Genin Exam2ViewLocation 0,64,150", "exam start Genin Naruto Sasuke Sakura Hinata");
        for (String name : new String[] {"Naruto", "Sasuke", "Sakura", "Hinata"}) {
            server.answer(name, true);
        }
        // Naruto leaves after the bracket is announced but before match 1 begins.
        server.tickUntil("[Sasuke]   Match 1: Naruto vs Sasuke", 10);
        server.run("leave Naruto");
        server.mark();
        // The forfeit is declared once match 1 would start, within 5 s.
        server.tickUntil("[Sasuke] [Exam] ★ Sasuke wins the match! ★", 5);
        server.tickUntil("[Sakura] [Exam] Prepare for battle!", 5);
        // Sasuke won match 1 and does not prep for the next match; he waits at the viewing area, z
        // 150.5.
        assertFalse(server.output(), server.output().contains("[Sasuke] [Exam] Prepare for battle!"));
        assertEquals(150.5, server.player("Sasuke").field_70161_v, 0.001);
    }

    @Test
    public void debugShowsTheMatchAndForcewinDecidesIt() throws Exception {
        server.untilFight("Naruto", "Sasuke");
        server.run("join Sakura");
        String debug = server.run("exam debug Genin");
        assertTrue(debug, debug.contains("[Server]     Phase: TOURNAMENT"));
        assertTrue(debug, debug.contains("[Server]     Match State: FIGHTING"));
        // written=100% is Sasuke's written score, shown in the debug listing.
        assertTrue(debug, debug.contains("written=100%"));
        // Sakura is on the server but not in the exam, so forcewin refuses her.
        assertTrue(server.run("exam forcewin Sakura").contains("Sakura is not in an active tournament."));

        String forced = server.run("exam forcewin Sasuke");
        assertTrue(forced, forced.contains("[Server] Forced Sasuke to win their current match."));
        assertTrue(forced, forced.contains("[Sasuke] [Exam] You won the match!"));
        assertEquals("Genin", ExtendedPlayer.get(server.player("Sasuke")).getRank());
    }
}
