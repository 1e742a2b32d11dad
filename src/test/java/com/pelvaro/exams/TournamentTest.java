package com.pelvaro.exams;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TournamentTest {
    private ExamServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    public void prepCountdownReachesTheFightersAndTheFightStartsOnTime() throws Exception {
        server = new ExamServer();
        server.fastGenin(2, "Naruto", "Sasuke");
        server.run("exam start Genin Naruto Sasuke");
        server.answer("Naruto", true);
        server.answer("Sasuke", true);
        server.tickUntil("Prepare for battle!", 10);
        long prepStart = System.currentTimeMillis();
        server.mark();
        server.tickUntil("[Naruto] [Exam] ⚔ FIGHT! ⚔", 7);
        long prep = System.currentTimeMillis() - prepStart;
        assertTrue("fight after " + prep + " ms", prep >= 4900 && prep <= 6200);
        for (String count : new String[] {"3...", "2...", "1..."}) {
            assertTrue(count, server.output().contains("[Naruto] [Exam] " + count));
            assertTrue(count, server.output().contains("[Sasuke] [Exam] " + count));
        }
    }
}
