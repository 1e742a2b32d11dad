/*
 * Drives the admin sub-commands of /exam against a running server through the server field
 * inherited from ServerTestCase. Each test feeds console lines to server.run, sometimes ticks in
 * real time, and checks the printed text, player coordinates, and the JSON and config files the
 * mod writes in the working folder. Console lines are prefixed [Server] and a player's messages
 * with the player's name, which is how each assertion tells who was told what. Tests that need
 * registered players first call fastGenin, so that Genin is enabled with the minimum they pass.
 */
package com.pelvaro.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaro.exams.util.TimeUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Test;

public class AdminCommandsTest extends ServerTestCase {
    /** Moves the next Genin exam 30 minutes ahead, which opens its registration. */
    static void openGeninRegistration(ExamServer server) throws Exception {
        // formatDatetime keeps only minutes, so the start falls up to a minute before now plus 30
        // minutes (30 * 60000 ms). It is still in the future, and the tick wait expects the
        // scheduler to announce registration for it within 3 seconds.
        server.run("exam reschedule Genin " + TimeUtil.formatDatetime(System.currentTimeMillis() + 30 * 60000L));
        server.tickUntil("Registration opened for genin", 3);
    }

    @Test
    public void cancelClearsTheRegistrationsAndCountsThem() throws Exception {
        // A minimum of 2 lets the two registrations stand on their own, so cancel has exactly two
        // to clear and must report the count 2.
        server.fastGenin(2, "Naruto", "Sasuke");
        openGeninRegistration(server);
        server.run("as Naruto /exam register Genin", "as Sasuke /exam register Genin");

        // One call prints both the console summary and a message to each registered player, so
        // both kinds of line are checked in the same output.
        String cancel = server.run("exam cancel Genin");
        assertTrue(cancel, cancel.contains("[Server] Cancelled the upcoming Genin exam. 2 registration(s) cleared."));
        assertTrue(cancel, cancel.contains("[Naruto] [Exam] The upcoming Genin Exam has been cancelled by an administrator."));
        String list = server.run("exam list Genin");
        assertTrue(list, list.contains("No players registered."));
    }

    @Test
    public void startRefusesTooFewParticipantsAndElseStartsTheRegisteredPlayers() throws Exception {
        // MinParticipants is left at its default here, which the refusal shows as 4.
        server.run("join Naruto", "join Sasuke", "exam set Genin Enabled true");
        // Nobody never joined, so the server warns and skips that name, leaving 2 of the required
        // 4. The start is refused, and the players who were named are told it was cancelled.
        String refused = server.run("exam start Genin Naruto Sasuke Nobody");
        assertTrue(refused, refused.contains("[Server] Warning: Player not found: Nobody"));
        assertTrue(refused, refused.contains("[Server] Not enough participants: 2/4 required."));
        assertTrue(refused, refused.contains("[Naruto] [Exam] The Genin Exam has been cancelled: not enough participants (2/4)."));

        // With the minimum lowered to 2, a start given no names takes the registered players
        // instead.
        server.run("exam set Genin MinParticipants 2");
        openGeninRegistration(server);
        server.run("as Naruto /exam register Genin", "as Sasuke /exam register Genin");
        String started = server.run("exam start Genin");
        assertTrue(started, started.contains("[Server] Started Genin exam with 2 participant(s)."));
        assertTrue(started, started.contains("[Sasuke] [Exam] Welcome to the Genin Written Exam!"));
        // Once an exam runs, a second start for the same rank is refused even with a different
        // player list.
        assertTrue(server.run("exam start Genin Naruto").contains("An exam for Genin is already running!"));
    }

    @Test
    public void stopEndsTheExamAndSendsThePlayersToSpawn() throws Exception {
        // startAwayFromSpawn moves Naruto to x 100.5, so a return to spawn shows up as 0.5 in the
        // same coordinate.
        server.fastGenin(1, "Naruto");
        server.startAwayFromSpawn("Naruto");

        String stop = server.run("exam stop Genin");
        assertTrue(stop, stop.contains("[Naruto] [Exam] The Genin Exam has been force-stopped by an administrator."));
        assertTrue(stop, stop.contains("[Server] Exam for Genin has been force-stopped. 1 player(s) returned to spawn."));
        // field_70165_t is the coordinate startAwayFromSpawn checks against 100.5, so 0.5 means
        // Naruto is back at spawn.
        assertEquals(0.5, server.player("Naruto").field_70165_t, 0.001);
        assertTrue(server.run("exam stop Genin").contains("No active exam for rank: Genin"));
    }

    @Test
    public void rescheduleRefusesBadAndPastTimes() throws Exception {
        // Free text fails parsing, and an old date parses but lies before now; each is rejected
        // with its own message before anything is stored.
        assertTrue(server.run("exam reschedule Genin tomorrow evening").contains("Invalid datetime format. Use: yyyy-MM-dd HH:mm"));
        assertTrue(server.run("exam reschedule Genin 2020-01-01 10:00").contains("The specified time is in the past."));
        String moved = server.run("exam reschedule Genin 2099-05-01 18:30");
        assertTrue(moved, moved.contains("[Server] Rescheduled Genin exam to 2099-05-01 18:30 (in "));
        assertTrue(server.run("exam debug Genin").contains("Next: 2099-05-01 18:30"));
        String state = server.read(server.data("scheduler-state.json"));
        // The state file keeps the next start as epoch milliseconds under the lowercase rank.
        // parseDatetime, in the same time zone, gives the exact number expected.
        assertTrue(state, state.contains("\"genin\": " + TimeUtil.parseDatetime("2099-05-01 18:30")));
    }

    @Test
    public void setlocStoresThePlayersPosition() throws Exception {
        // Kakashi is made op so setloc is allowed, and is moved so the stored location is known.
        server.run("join Kakashi", "op Kakashi", "move Kakashi 120 65 -40");
        String one = server.run("as Kakashi /exam setloc Genin written");
        assertTrue(one, one.contains("[Kakashi] Set written location for Genin to 120,65,-40"));
        server.run("move Kakashi 7 70 8 -1");
        // The second position has a fourth number, which is stored as a fourth value. Passing all
        // applies the type to every configured rank, reported as 4.
        String all = server.run("as Kakashi /exam setloc all fighter3");
        assertTrue(all, all.contains("Set fighter3 location to 7,70,8,-1 for 4 rank(s)."));
        assertTrue(server.run("as Kakashi /exam setloc Genin arena").contains("Invalid type."));
        // The console has no position to store, so setloc is refused when it is not run by a
        // player.
        assertTrue(server.run("exam setloc Genin written").contains("This command must be run by a player."));

        String config = server.read(new File(server.dir, "config/PelvaRoExams/ExamConfig.cfg"));
        assertTrue(config, config.contains("S:Exam1Location=120,65,-40"));
        // split gives one more piece than there are matches when text follows the last match. The
        // result of 4 means the fighter3 line was written once for each of the 4 ranks.
        assertEquals(4, config.split("S:Exam2Fighter3Location=7,70,8,-1").length - 1);
    }

    @Test
    public void setSurvivesReloadAndReloadReadsHandEdits() throws Exception {
        assertTrue(server.run("exam set Genin Exam2TimeLimit 45").contains("[Server] Set Exam2TimeLimit = 45 for Genin"));
        File configFile = new File(server.dir, "config/PelvaRoExams/ExamConfig.cfg");
        Charset utf8 = Charset.forName("UTF-8");
        // replaceFirst changes only the first MinParticipants=4 line, and the info check below
        // expects that line to belong to Genin.
        String edited = server.read(configFile).replaceFirst("I:MinParticipants=4", "I:MinParticipants=3");
        Files.write(configFile.toPath(), edited.getBytes(utf8));

        // Reload must keep the value written by set and also pick up the hand edit. It reports 4
        // ranks and 10 questions.
        String reload = server.run("exam reload");
        assertTrue(reload, reload.contains("[Server] Exam configs reloaded. 4 ranks, 10 questions."));
        String info = server.run("exam info Genin");
        assertTrue(info, info.contains("Time Limit: 45s"));
        assertTrue(info, info.contains("Min. Participants: 3"));
        // A value below the floor is accepted and echoed as typed, but info shows it clamped to
        // 30s.
        assertTrue(server.run("exam set Genin Exam2TimeLimit 5").contains("Set Exam2TimeLimit = 5"));
        assertTrue("clamped to the minimum", server.run("exam info Genin").contains("Time Limit: 30s"));
    }

    @Test
    public void kickBanAndUnban() throws Exception {
        server.fastGenin(1, "Naruto", "Sasuke");
        server.startAwayFromSpawn("Naruto", "Sasuke");
        String kick = server.run("exam kick Naruto");
        assertTrue(kick, kick.contains("[Naruto] [Exam] You have been removed from the exam by an administrator."));
        assertTrue(kick, kick.contains("[Server] Kicked Naruto from the Genin exam."));
        // After the kick Naruto is back at spawn x 0.5, while Sasuke stays in the exam.
        assertEquals(0.5, server.player("Naruto").field_70165_t, 0.001);

        // Sasuke leaves first, so banning him shows that a player who has joined before can be
        // banned while offline. Orochimaru never joined and is not found.
        server.run("leave Sasuke");
        assertTrue(server.run("exam ban Sasuke").contains("[Server] Banned Sasuke from all exams."));
        String ban = server.run("exam ban Naruto Genin");
        assertTrue(ban, ban.contains("[Naruto] [Exam] You have been banned from Genin exam."));
        assertTrue(server.run("exam ban Orochimaru").contains("Player not found: Orochimaru"));
        String bans = server.read(server.data("bans.json"));
        assertTrue(bans, bans.contains("\"name\": \"Sasuke\"") && bans.contains("\"rank\": \"Genin\""));

        // Unban matches on rank, and no rank means the all-exams ban. So Naruto's Genin ban is
        // found only when Genin is given.
        assertTrue(server.run("exam unban Naruto").contains("No matching ban found."));
        assertTrue(server.run("exam unban Naruto Genin").contains("[Server] Unbanned Naruto from Genin exam."));
        assertTrue(server.run("exam unban Sasuke").contains("[Server] Unbanned Sasuke from all exams."));
        assertFalse(server.read(server.data("bans.json")).contains("Sasuke"));
    }

    @Test
    public void adminSubCommandsAreRefusedForNonOps() throws Exception {
        // Naruto is not op. assertEquals on the whole output demands that each admin sub-command
        // prints only the permission line and does nothing else.
        server.run("join Naruto");
        for (String sub : new String[] {"start Genin Naruto", "stop Genin", "cancel Genin", "reschedule Genin 2099-01-01 10:00",
                "setloc Genin view", "set Genin Enabled true", "kick Naruto", "ban Naruto", "unban Naruto",
                "debug Genin", "forcewin Naruto", "reload"}) {
            String refused = server.run("as Naruto /exam " + sub);
            assertEquals(sub, "[Naruto] You don't have permission to use this command.\n", refused);
        }
        // The refused set must not reach the config, so no Enabled=true line appears.
        assertFalse(server.read(new File(server.dir, "config/PelvaRoExams/ExamConfig.cfg")).contains("B:Enabled=true"));
    }
}
