/*
 * Runs the scheduler in real time with a 20-second interval. Each test starts and stops its own
 * ExamServer instead of using ServerTestCase. Each test stores StartTime and Interval, then
 * restarts the server on the same folder so the schedule is read at startup, and ticks until the
 * expected announcements. The waits of 25 seconds each cover one 20-second occurrence.
 */
package com.pelvaro.exams;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SchedulerTest {
    private ExamServer server;

    @After
    public void stopServer() throws Exception {
        // The server is null when a test ends before creating one, and then nothing needs
        // stopping.
        if (server != null) server.stop();
    }

    @Test
    public void scheduledExamOpensRegistrationCancelsWithTooFewAndOtherwiseStartsByItself() throws Exception {
        server = new ExamServer();
        server.run("exam set Genin Enabled true", "exam set Genin MinParticipants 2",
                "exam set Genin StartTime 2026-01-01 00:00", "exam set Genin Interval 20s");
        // The constructor marks before starting, so output() shows what the restarted server
        // printed at startup, including the registration opening.
        server.stop();
        server = new ExamServer(server.dir);
        assertTrue(server.output(), server.output().contains("Registration opened for genin"));

        server.run("join Naruto", "join Sasuke");
        assertTrue(server.run("as Naruto /exam register Genin").contains("You have been registered for the Genin Exam!"));
        // Only Naruto registers, 1 of 2, so the scheduled start is cancelled.
        server.tickUntil("[Naruto] [Exam] The Genin Exam has been cancelled: not enough participants (1/2).", 25);

        // The next start's registration opens; both click to register once
        server.mark();
        // Marking first means the later check sees only output after the cancellation, so finding
        // another cancelled message would mean it was broadcast twice.
        server.tickUntil("Registration opened for genin", 25);
        assertFalse("the cancellation is broadcast once", server.output().contains("has been cancelled"));
        String registered = server.run("as Naruto /exam register Genin", "as Sasuke /exam register Genin");
        assertTrue(registered, registered.contains("[Sasuke] [Exam] You have been registered"));
        server.tickUntil("[Sasuke] [Exam] Welcome to the Genin Written Exam!", 25);
        assertTrue(server.output(), server.output().contains("[Naruto] [Exam] Welcome to the Genin Written Exam!"));
        String state = server.read(server.data("scheduler-state.json"));
        // After a scheduled run, the state file records it under lastRuns with the lowercase rank,
        // in JSON indented by four spaces.
        assertTrue(state, state.contains("\"lastRuns\": {\n    \"genin\":"));
    }

    @Test
    public void aCancelledExamIsSkippedOnceAndTheNextOccurrenceFollows() throws Exception {
        server = new ExamServer();
        server.run("exam set Genin Enabled true", "exam set Genin StartTime 2026-01-01 00:00", "exam set Genin Interval 20s");
        server.stop();
        server = new ExamServer(server.dir);
        server.mark();
        // Cancelling the upcoming occurrence skips it. The next one is announced and its
        // registration opens, while no scheduled trigger is printed in between.
        assertTrue(server.run("exam cancel Genin").contains("Cancelled the upcoming Genin exam."));
        server.tickUntil("Next Genin exam scheduled for", 25);
        server.tickUntil("Registration opened for genin", 3);
        assertFalse(server.output(), server.output().contains("Triggering scheduled exam"));
    }
}
