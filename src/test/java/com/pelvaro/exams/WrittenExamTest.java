/*
 * Exercises the written exam that opens each test's Genin exam. It scores answers and time-outs
 * against a 70% pass mark, sends those who fail to spawn, and ends the exam when nobody passes. It
 * also covers blocking listed commands for non-op players in an exam and disqualifying a player
 * who logs out. A lone qualifier wins the tournament by default, which is how these tests reach a
 * Genin promotion without a fight. Each test gets a new server from ServerTestCase.
 */
package com.pelvaro.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.Test;

import pelvaro.Mathioks.ExtendedPlayer;

public class WrittenExamTest extends ServerTestCase {
    @Test
    public void writtenExamScoresEachPlayerAndSendsThoseWhoFailToSpawn() throws Exception {
        server.fastGenin(2, "Naruto", "Sasuke");
        server.startAwayFromSpawn("Naruto", "Sasuke");
        // The setup gives one question with 10 s to answer it.
        assertTrue(server.output().contains("[Sasuke] [Exam] 1 questions, 10s per question."));

        server.answer("Naruto", true);
        // Sasuke never answers, so his 10 s run out, with a reminder at 5 s left.
        server.tickUntil("[Sasuke] [Exam] Time remaining: 5s", 10);
        server.tickUntil("[Sasuke] [Exam] Time's up! Moving on...", 10);
        String output = server.output();
        assertTrue(output, output.contains("[Naruto] [Exam] Correct!"));
        assertTrue(output, output.contains("[Naruto] [Exam] You scored 100%. You passed!"));
        // A time-out counts as wrong: 0 of 1 correct is 0%, below the 70% mark.
        assertTrue(output, output.contains("[Sasuke] [Exam] You scored 0%. You needed 70%. Better luck next time."));

        server.tickUntil("[Sasuke] [Exam] You did not pass the written exam. Returning to spawn.", 3);
        // With one passer, the tournament is won without a match.
        server.tickUntil("Naruto wins the Genin Tournament by default!", 3);
        server.tickFor(0.2);
        assertEquals(0.5, server.player("Sasuke").field_70165_t, 0.001);
        assertEquals("Genin", ExtendedPlayer.get(server.player("Naruto")).getRank());
        assertEquals("Villager", ExtendedPlayer.get(server.player("Sasuke")).getRank());
    }

    @Test
    public void theExamEndsWhenNobodyPasses() throws Exception {
        server.fastGenin(1, "Naruto");
        server.run("exam start Genin Naruto");
        server.answer("Naruto", false);
        assertTrue(server.output(), server.output().contains("[Naruto] [Exam] Wrong."));
        // With no passers the exam ends, and its active-state.json is removed as well.
        server.tickUntil("No one qualified for the Genin Tournament. The exam has ended.", 3);
        assertTrue(server.run("exam status").contains("No exams currently running."));
        assertFalse(server.data("active-state.json").exists());
    }

    @Test
    public void blockedCommandsAndTheirAliasesAreRefusedToNonOpsInAnExam() throws Exception {
        server.fastGenin(2, "Naruto", "Kakashi", "Sasuke");
        // Kakashi is an operator and Sasuke is not in the exam, so both may still teleport below.
        server.run("op Kakashi", "exam start Genin Naruto Kakashi");
        EntityPlayerMP naruto = server.player("Naruto");

        assertTrue(server.run("as Naruto /tp 0 90 0").contains("[Naruto] [Exam] You cannot use /tp during an exam."));
        // The alias teleport, typed without a slash, is refused under the /tp name.
        assertTrue(server.run("as Naruto teleport 0 90 0").contains("You cannot use /tp during an exam."));
        assertTrue(server.run("as Naruto /gamemode creative").contains("You cannot use /gamemode during an exam."));
        // Naruto's y stays 64, so the refused commands did not run.
        assertEquals(64.0, naruto.field_70163_u, 0.001);
        assertEquals("survival", naruto.gameMode);
        assertTrue(server.run("as Kakashi /tp 0 90 0").contains("Teleported Kakashi"));
        assertTrue(server.run("as Sasuke /tp 0 90 0").contains("Teleported Sasuke"));

        File configFile = new File(server.dir, "config/PelvaRoExams/ExamConfig.cfg");
        // After BlockedCommands lists teleport in place of tp and the config is reloaded, /tp is
        // still refused, so listing one name of a command blocks its alias too.
        String edited = server.read(configFile).replace("S:BlockedCommands=tp,", "S:BlockedCommands=teleport,");
        Files.write(configFile.toPath(), edited.getBytes(Charset.forName("UTF-8")));
        server.run("exam reload");
        assertTrue(server.run("as Naruto /tp 0 90 0").contains("You cannot use /tp during an exam."));
        assertEquals(64.0, naruto.field_70163_u, 0.001);
    }

    @Test
    public void aPlayerWhoLogsOutIsDisqualifiedAndSentToSpawnOnReturn() throws Exception {
        server.fastGenin(2, "Naruto", "Sasuke");
        server.startAwayFromSpawn("Naruto", "Sasuke");
        // Naruto leaves mid-exam; on his return he is told he is disqualified and is at spawn
        // after 0.2 s of ticks.
        server.run("leave Naruto");
        server.mark();
        server.run("join Naruto");
        server.tickFor(0.2);
        assertTrue(server.output(), server.output().contains(
                "[Naruto] [Exam] You disconnected during the Genin Exam and have been disqualified."));
        assertEquals(0.5, server.player("Naruto").field_70165_t, 0.001);

        server.answer("Sasuke", true);
        server.tickUntil("Sasuke wins the Genin Tournament by default!", 5);
        // After being disqualified, Naruto is sent no line beginning [A].
        assertFalse(server.output().contains("[Naruto]   [A]"));
    }
}
