package com.pelvaro.exams;

import static org.junit.Assert.assertTrue;

import com.pelvaro.exams.util.TimeUtil;

import org.junit.After;
import org.junit.Test;

public class AdminCommandsTest {
    private ExamServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
    }

    /** Moves the next Genin exam 30 minutes ahead, which opens its registration. */
    static void openGeninRegistration(ExamServer server) throws Exception {
        server.run("exam reschedule Genin " + TimeUtil.formatDatetime(System.currentTimeMillis() + 30 * 60000L));
        server.tickUntil("Registration opened for genin", 3);
    }

    @Test
    public void cancelClearsTheRegistrationsAndCountsThem() throws Exception {
        server = new ExamServer();
        server.fastGenin(2, "Naruto", "Sasuke");
        openGeninRegistration(server);
        server.run("as Naruto /exam register Genin", "as Sasuke /exam register Genin");

        String cancel = server.run("exam cancel Genin");
        assertTrue(cancel, cancel.contains("[Server] Cancelled the upcoming Genin exam. 2 registration(s) cleared."));
        assertTrue(cancel, cancel.contains("[Naruto] [Exam] The upcoming Genin Exam has been cancelled by an administrator."));
        String list = server.run("exam list Genin");
        assertTrue(list, list.contains("No players registered."));
    }
}
