/*
 * Checks the mod's start-up and shutdown on an ExamServer. Starting writes the three config files
 * and reports 4 ranks and 10 questions. An active-state.json left in world/examdata is read and
 * deleted at start, and the players it lists get a cancellation notice and are moved at their next
 * login. Stopping during a running exam messages its players, moves them, and writes the active
 * state, scheduler state and bans into the data folder. Each test builds its own server, and the
 * @After hook stops it.
 */
package com.pelvaro.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

public class ServerLifeTest {
    private ExamServer server;

    @After
    public void stopServer() throws Exception {
        // JUnit makes a new instance for each test, so server is still null here if the ExamServer
        // constructor threw. Calling stop on it would then raise a NullPointerException that hides
        // the real failure.
        if (server != null) server.stop();
    }

    @Test
    public void startWritesTheConfigFilesAndRegistersExam() throws Exception {
        server = new ExamServer();
        String log = server.output();
        assertTrue(log, log.contains("PelvaRoExams loaded: 4 ranks configured, 10 questions loaded."));

        File configDir = new File(server.dir, "config/PelvaRoExams");
        String config = server.read(new File(configDir, "ExamConfig.cfg"));
        for (String section : new String[] {"Genin {", "Chunin {", "Jonin {", "Kage {", "General {"}) {
            assertTrue(section, config.contains(section));
        }
        // Villager is the rank the other tests expect a player to hold before any promotion, and
        // it gets no section of its own.
        assertFalse(config.contains("Villager {"));
        // At least one section ships disabled; TournamentTest turns Chunin on with exam set before
        // it starts that rank.
        assertTrue(config.contains("B:Enabled=false"));
        // Question_10 matches the 10 questions the log reports as loaded.
        assertTrue(server.read(new File(configDir, "ExamQuestions.cfg")).contains("Question_10="));
        assertTrue(new File(configDir, "ExamMessages.cfg").exists());

        String status = server.run("exam status");
        assertTrue(status, status.contains("Configured Ranks: 4"));
        assertTrue(status, status.contains("Loaded Questions: 10"));
    }

    @Test
    public void aCrashStateFileIsReadAtStartAndItsPlayersAreSentToSpawnAtLogin() throws Exception {
        Charset utf8 = Charset.forName("UTF-8");
        // The state file is written into a temp directory before ExamServer(dir) starts, so the
        // mod finds it at start.
        File dir = Files.createTempDirectory("exams").toFile();
        File state = new File(dir, "world/examdata/active-state.json");
        state.getParentFile().mkdirs();
        // The id is built from "OfflinePlayer:" plus the name, the way offline-mode servers derive
        // player ids. The test relies on it matching the Naruto who joins later.
        UUID naruto = UUID.nameUUIDFromBytes("OfflinePlayer:Naruto".getBytes(utf8));
        // Version 1 state of a Genin exam stopped in its TOURNAMENT phase, with one listed player.
        Files.write(state.toPath(), ("{\"version\": 1, \"exam\": {\"rankId\": \"Genin\", \"phase\": \"TOURNAMENT\","
                + " \"status\": \"active\", \"players\": [{\"uuid\": \"" + naruto + "\", \"name\": \"Naruto\"}]}}").getBytes(utf8));

        server = new ExamServer(dir);
        assertTrue(server.output(), server.output().contains("Orphaned exam detected! Rank: Genin, Phase: TOURNAMENT"));
        // The file is consumed at start.
        assertFalse(state.exists());

        String login = server.run("join Naruto", "join Sasuke");
        assertTrue(login, login.contains("[Naruto] [Exam] The your Exam was interrupted by a server restart and has been cancelled."));
        // Sasuke is not listed in the state file, so he gets no exam message.
        assertFalse(login, login.contains("[Sasuke] [Exam]"));
        server.tickFor(0.2);
        // Naruto's x (field_70165_t) is checked after 0.2 s of ticks; 0.5 is the spawn x the other
        // tests check too.
        assertEquals(0.5, server.player("Naruto").field_70165_t, 0.001);
        server.run("leave Naruto");
        // The notice is given once: after leaving and joining again, Naruto gets no interruption
        // message.
        assertFalse(server.run("join Naruto").contains("interrupted"));
    }

    @Test
    public void stopDuringAnExamSendsItsPlayersToSpawnAndSavesTheState() throws Exception {
        server = new ExamServer();
        server.fastGenin(2, "Naruto", "Sasuke");
        server.startAwayFromSpawn("Naruto", "Sasuke");
        // Kabuto is banned while the exam runs, so the stop must also write bans.json.
        server.run("join Kabuto", "exam ban Kabuto");

        String stop = server.run("stop");
        assertTrue(stop, stop.contains("[Sasuke] [Exam] The Genin Exam was interrupted by a server restart and has been cancelled."));
        assertEquals(0.5, server.player("Naruto").field_70165_t, 0.001);
        // The saved state is marked cancelled_shutdown and kept. In WrittenExamTest, by contrast,
        // active-state.json is gone once an exam ends normally.
        assertTrue(server.read(server.data("active-state.json")).contains("\"status\": \"cancelled_shutdown\""));
        assertTrue(server.read(server.data("scheduler-state.json")).contains("\"genin\":"));
        assertTrue(server.read(server.data("bans.json")).contains("\"name\": \"Kabuto\""));
    }
}
