package com.pelvaro.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class ServerLifeTest {
    private ExamServer server;

    @After
    public void stopServer() throws Exception {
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
        assertFalse(config.contains("Villager {"));
        assertTrue(config.contains("B:Enabled=false"));
        assertTrue(server.read(new File(configDir, "ExamQuestions.cfg")).contains("Question_10="));
        assertTrue(new File(configDir, "ExamMessages.cfg").exists());

        String status = server.run("exam status");
        assertTrue(status, status.contains("Configured Ranks: 4"));
        assertTrue(status, status.contains("Loaded Questions: 10"));
    }
}
