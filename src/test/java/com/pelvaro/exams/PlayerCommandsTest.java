/*
 * Drives the player-facing /exam sub-commands and the read-only ones the console shares: help,
 * register and unregister, info, status, schedule, list, banlist, history and tab completion.
 * Before each test Naruto joins as an ordinary player and Kakashi as an op. Output lines carry the
 * receiving player's name or [Server], so each assertion tells who saw what. Registration is
 * opened through AdminCommandsTest.openGeninRegistration, and exam logs are written by hand into
 * the data folder so that status and history have results to show.
 */
package com.pelvaro.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class PlayerCommandsTest extends ServerTestCase {
    @Before
    public void joinPlayers() throws Exception {
        // Kakashi is op so he sees the admin help and admin completions that Naruto does not.
        server.run("join Naruto", "join Kakashi", "op Kakashi");
    }

    @Test
    public void helpShowsTheAdminPartOnlyToOpsAndTheConsole() throws Exception {
        String player = server.run("as Naruto /exam");
        assertTrue(player, player.contains("[Naruto]   /exam register <rank> - Register for an exam"));
        assertFalse(player, player.contains("Admin Commands"));
        assertTrue(server.run("as Kakashi /exam").contains("[Kakashi]   Admin Commands:"));
        // An unknown sub-command falls back to the help, which includes the admin part for the
        // console.
        String unknown = server.run("exam nonsense");
        assertTrue(unknown, unknown.contains("[Server]   Admin Commands:"));
    }

    @Test
    public void registerWhileOpenThenUnregister() throws Exception {
        server.run("exam set Genin Enabled true");
        AdminCommandsTest.openGeninRegistration(server);

        // The rank is matched without regard to case, so genin registers for Genin. The
        // registration is persisted in registrations.json.
        String register = server.run("as Naruto /exam register genin");
        assertTrue(register, register.contains("[Naruto] [Exam] You have been registered for the Genin Exam! (1 registered)"));
        String json = server.read(server.data("registrations.json"));
        assertTrue(json, json.contains("\"name\": \"Naruto\""));
        assertTrue(server.run("exam list Genin").contains("[Server]   - Naruto"));

        String unregister = server.run("as Naruto /exam unregister Genin");
        assertTrue(unregister, unregister.contains("[Naruto] [Exam] You have been unregistered from the Genin Exam."));
        assertTrue(server.run("exam list Genin").contains("No players registered."));
    }

    @Test
    public void registrationIsRefusedWithItsReason() throws Exception {
        server.run("join Sasuke", "join Jiraiya", "join Shikamaru", "join Sakura",
                "exam set Genin Enabled true", "exam set Chunin Enabled true", "exam set Chunin RequiredRank Genin");
        // An enabled rank still refuses until its registration opens, and Jonin is refused because
        // it is not enabled.
        assertTrue(server.run("as Naruto /exam register Genin").contains("Registration is not currently open for this exam."));
        assertTrue(server.run("as Naruto /exam register Jonin").contains("Exams for Jonin are not currently enabled."));

        AdminCommandsTest.openGeninRegistration(server);
        // 1800000 ms is 30 minutes, the same lead that opens registration for Genin.
        server.run("exam reschedule Chunin " + com.pelvaro.exams.util.TimeUtil.formatDatetime(System.currentTimeMillis() + 1800000L));
        server.tickUntil("Registration opened for chunin", 3);

        server.run("exam ban Naruto Genin");
        assertTrue(server.run("as Naruto /exam register Genin").contains("Cannot register: You are banned from this exam."));

        // Kage with a minimum of 1 lets Sasuke start alone, and being in a running exam blocks
        // registering.
        server.run("exam set Kage MinParticipants 1", "exam start Kage Sasuke");
        assertTrue(server.run("as Sasuke /exam register Genin").contains("You are already in an active exam."));

        // Shikamaru holds Genin and registers for Chunin. Registering for Genin is then refused
        // with the other exam named in lowercase.
        server.run("rank Shikamaru Genin", "as Shikamaru /exam register Chunin");
        assertTrue(server.run("as Shikamaru /exam register Genin").contains("You are already registered for another exam (chunin)."));

        // Sakura has no rank, tier 0, and Chunin needs tier 1.
        assertTrue(server.run("as Sakura /exam register Chunin").contains("You need tier 1 or higher (you are tier 0)."));

        server.run("rank Jiraiya Jonin");
        // Chunin requires exactly Genin, so a Jonin is refused there, and also refused for Genin
        // as already holding a higher rank.
        assertTrue(server.run("as Jiraiya /exam register Chunin").contains("You must be rank Genin (you are Jonin)."));
        assertTrue(server.run("as Jiraiya /exam register Genin").contains("You already hold this rank or higher."));
        // None of the refused attempts may have left a registration behind.
        assertTrue(server.run("exam list Genin").contains("No players registered."));
    }

    @Test
    public void infoShowsTheSettingsAndAClickToRegisterForPlayers() throws Exception {
        String player = server.run("as Naruto /exam info Genin");
        assertTrue(player, player.contains("[Naruto]   Genin Exam Info"));
        assertTrue(player, player.contains("[Naruto]     Min. Participants: 4"));
        // Players get a clickable link, printed as {click: ...}, while the console output below
        // has none.
        assertTrue(player, player.contains("[Naruto]   [Click to Register] {click: /exam register Genin}"));
        String console = server.run("exam info Genin");
        assertTrue(console, console.contains("[Server]     Time Limit: 300s"));
        assertFalse(console, console.contains("Click to Register"));
        assertTrue(server.run("exam info Hokage").contains("[Server] Unknown rank: Hokage"));
    }

    @Test
    public void statusShowsRunningUpcomingAndTheLastThreeResults() throws Exception {
        // Chunin with a minimum of 1 is started with Naruto directly, so status lists it as
        // running in its WRITTEN phase.
        server.run("exam set Genin Enabled true", "exam set Chunin Enabled true", "exam set Chunin MinParticipants 1",
                "exam start Chunin Naruto");
        AdminCommandsTest.openGeninRegistration(server);
        server.run("as Kakashi /exam register Genin");
        File logs = server.data("exam-logs");
        logs.mkdirs();
        for (int i = 1; i <= 4; i++) {
            File log = new File(logs, "exam-log-Genin-" + i + ".json");
            Files.write(log.toPath(), ("{\"displayName\": \"Genin\", \"startTime\": " + System.currentTimeMillis()
                    + ", \"winners\": [\"Winner" + i + "\"]}").getBytes(Charset.forName("UTF-8")));
            // Modification times are (10 - i) minutes ago, which gives 9, 8, 7 and 6, so Winner4
            // is newest. Status shows the three latest, Winner4 to Winner2, and leaves out
            // Winner1.
            log.setLastModified(System.currentTimeMillis() - (10 - i) * 60000L);
        }

        String status = server.run("exam status");
        assertTrue(status, status.contains("[Server]     Chunin - WRITTEN | 1 players"));
        // Kakashi's single registration against the default minimum gives 1/4.
        assertTrue(status, status.contains("| 1/4 registered"));
        assertTrue(status, status.contains("Winner: Winner4"));
        assertTrue(status, status.contains("Winner: Winner2"));
        assertFalse(status, status.contains("Winner: Winner1"));
        assertTrue(status, status.contains("Configured Ranks: 4"));
    }

    @Test
    public void scheduleListBanlistAndHistory() throws Exception {
        server.run("exam set Genin Enabled true", "exam reschedule Genin 2099-01-01 12:00", "exam ban Naruto Genin");
        String schedule = server.run("exam schedule Genin");
        assertTrue(schedule, schedule.contains("[Server]   Next Occurrence: 2099-01-01 12:00"));
        // The start is far ahead, so registration is still closed.
        assertTrue(schedule, schedule.contains("Registered: 0/4 (closed)"));
        assertTrue(server.run("exam schedule Chunin").contains("[Server]   Status: Disabled"));
        assertTrue(server.run("exam list Genin").contains("No players registered."));
        String banlist = server.run("exam banlist");
        assertTrue(banlist, banlist.contains("[Server]   [Genin] Naruto - Banned by Server"));

        assertTrue(server.run("exam history Genin").contains("No exam history found."));
        File logs = server.data("exam-logs");
        logs.mkdirs();
        // A duration of 65000 ms is 65 s, which the two-largest-units format shows as 1m 5s.
        // Asking for 10 entries still lists the single log.
        Files.write(new File(logs, "exam-log-Genin-1.json").toPath(), ("{\"startTime\": 0, \"duration\": 65000,"
                + " \"participantCount\": 3, \"winners\": [\"Naruto\", \"Sasuke\"]}").getBytes(Charset.forName("UTF-8")));
        String history = server.run("exam history Genin 10");
        assertTrue(history, history.contains("Genin Exam History (last 1)"));
        assertTrue(history, history.contains("| 3 players | 1m 5s"));
        assertTrue(history, history.contains("[Server]     Winner: Naruto, Sasuke"));
        // A count that is not a number is refused by name.
        assertTrue(server.run("exam history Genin x").contains("Invalid count: x"));
    }

    @Test
    public void tabCompletesSubCommandsRanksAndLocationTypes() throws Exception {
        // Completions are filtered by prefix and by permission: Naruto gets only register, and
        // Kakashi also gets the admin reschedule and reload. Ranks complete with their capitalised
        // names.
        assertEquals("Completions: [register]\n", lastLine(server.run("complete Naruto exam re")));
        assertEquals("Completions: [register, reschedule, reload]\n", lastLine(server.run("complete Kakashi exam re")));
        assertEquals("Completions: [Genin]\n", lastLine(server.run("complete Naruto exam info g")));
        assertEquals("Completions: [fighter1, fighter2, fighter3]\n", lastLine(server.run("complete Kakashi exam setloc all fi")));
    }

    private static String lastLine(String output) {
        // Keeps everything from the last Completions: to the end, including the trailing newline
        // the assertions expect.
        return output.substring(output.lastIndexOf("Completions:"));
    }
}
