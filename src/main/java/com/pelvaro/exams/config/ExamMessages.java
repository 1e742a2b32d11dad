/*
 * Holds every player-facing exam message as a public static template string, each starting from a
 * built-in default that init or reload overwrites from a Forge configuration file. loadMessages
 * reads each key from its category, passing the field's current value as the default, so missing
 * keys are written back with their descriptive comments before the file is saved. Callers read a
 * field directly and pass it to format with placeholder and value pairs. format substitutes the
 * pairs and turns '&' colour codes into Minecraft section-sign codes.
 */
package com.pelvaro.exams.config;

import com.pelvaro.exams.ExamAddonMod;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/**
 * Configurable message templates for exam announcements, results, and enforcement messages.
 * Generates sensible defaults on first run, allows admins to customize wording and formatting.
 *
 * Placeholders:
 *   {rank}    — rank name (e.g., "Chunin")
 *   {count}   — number (e.g., participant count)
 *   {min}     — minimum required
 *   {tier}    — tier required
 *   {score}   — written exam score percentage
 *   {player}  — player name
 *   {player1} {player2} {player3} — match participants
 *   {opponent} — opponent name
 *   {time}    — upcoming time string
 *   {reason}  — denial reason
 *   {scope}   — ban scope description
 *   {command} — command name
 */
public class ExamMessages {

    /**
     * Configuration for the messages file, replaced on every init or reload; loadMessages reads
     * through it, so it must be assigned before that method runs.
     */
    private static Configuration config;

    // =========================================================
    //  CONFIG FIELDS
    // =========================================================

    // --- Exam Announcements ---
    public static String announcementExamSoon = "&6&l[Exam] &e&lThe {rank} Exam begins in {time}! &7Requirements: Tier {tier}. &a&l[Click to Register]";
    /**
     * Each initializer is the built-in default, and loadMessages passes the field's current value
     * as the default for its key, so a fresh file receives exactly these strings.
     */
    public static String announcementOneMinute = "&6&l[Exam] &e&lThe {rank} Exam begins in &c&l1 minute&e&l! Registered: {count}/{min}";

    // --- Registration ---
    public static String registrationConfirmed = "&aYou are registered for the {rank} Exam.";
    public static String registrationDenied = "&cCannot register: {reason}";
    public static String unregistrationConfirmed = "&eYou have been unregistered from the {rank} Exam.";

    // --- Exam General ---
    public static String examCancelled = "&c&lThe {rank} Exam has been cancelled: &c&lnot enough participants ({count}/{min}).";
    public static String examEnd = "&eThe exam is over. Returning to spawn...";
    public static String examForceStopped = "&cThe {rank} Exam has been force-stopped by an administrator.";
    public static String examCrashRecovery = "&eThe {rank} Exam was interrupted by a server restart and has been cancelled. &eNo results were applied.";

    // --- Written Exam ---
    public static String writtenExamStart = "&6&lWelcome to the {rank} Written Exam! &e&l{questions} questions, {timePerQuestion}s per question. You need {threshold}% to pass. Good luck!";
    /**
     * The written-exam and countdown templates also use {questions}, {timePerQuestion},
     * {threshold} and {seconds}; format replaces whatever keys the caller supplies, so these
     * behave like the listed placeholders.
     */
    public static String writtenAnswerCorrect = "&a&lCorrect!";
    public static String writtenAnswerWrong = "&c&lWrong.";
    public static String writtenTimeout = "&c&lTime's up! Moving on...";
    public static String writtenPassed = "&a&lYou scored {score}%. You passed! &rWaiting for other participants...";
    public static String writtenFailed = "&c&lYou scored {score}%. You needed {threshold}%. Better luck next time.";
    public static String writtenNoPassed = "&c&lNo one passed the written exam. &c&lThe {rank} Exam is over.";

    // --- Tournament ---
    public static String tournamentStart = "&6&lThe Tournament begins! &e&l{count} fighters will battle for the rank of {rank}.";
    public static String matchCalled = "&6&lNext match: &f&l{player1} &6&lvs &f&l{player2}&6&l! Prepare yourselves!";
    public static String matchCalledThreeWay = "&6&lNext match: &f&l{player1} &6&lvs &f&l{player2} &6&lvs &f&l{player3}&6&l! &c&l(3-way fight)";
    public static String prepCountdown = "&eFight starts in &c{seconds}&es...";
    public static String fightStart = "&a&lFIGHT!";
    public static String matchWon = "&a&lVictory! &a&lYou defeated {opponent}. &a&lReturning to the viewing area.";
    public static String matchLost = "&cYou were defeated by &c{opponent}&c.";
    public static String matchDraw = "&cTime's up! &cNo winner.";

    // --- Tournament Winner ---
    public static String tournamentWinner = "&6&l* &e&l{player} &6&lhas passed the {rank} Exam and been promoted to &a&l{rank}&6&l! *";
    /**
     * The broadcast above contains {rank} twice; format uses String.replace, which substitutes
     * every occurrence, so one key/value pair fills both.
     */
    public static String tournamentWinnerPersonal = "&a&lCongratulations! &a&lYou have been promoted to &6&l{rank}&a&l!";

    // --- Arena Enforcement ---
    public static String arenaLeftBoundary = "&c&lYou left the arena! &c&lTeleported back.";
    public static String arenaSpectatorBlocked = "&cYou cannot enter the arena during a fight!";
    public static String arenaBlockPlace = "&cYou cannot place blocks in the arena!";
    public static String arenaBlockBreak = "&cYou cannot break blocks in the arena!";
    public static String arenaEnderpearl = "&cEnderpearls are disabled during the tournament!";
    public static String arenaItemDrop = "&cYou cannot drop items while spectating!";

    // --- Security ---
    public static String commandBlocked = "&cYou cannot use /{command} during an exam.";
    public static String spectatorRightClick = "&cYou cannot interact while spectating!";
    public static String kicked = "&cYou have been removed from the exam by an administrator.";
    public static String banned = "&cYou have been banned from {scope} exams.";

    // =========================================================
    //  INITIALIZATION
    // =========================================================

    public static void init(File configFile) {
        // Builds a Configuration bound to the given file; loadMessages then reads it and fills the
        // static fields.
        config = new Configuration(configFile);
        loadMessages();
    }

    /**
     * Reload messages by re-reading the config file.
     * @param configFile The messages config file
     */
    public static void reload(File configFile) {
        // The fields are not reset first, so the defaults passed to getString are the last loaded
        // values rather than the built-in ones; this only matters for keys that have been deleted
        // from the file.
        config = new Configuration(configFile);
        loadMessages();
    }

    /**
     * Reads each message from its category and key, creates any missing entry with its default and
     * comment, and persists the result.
     */
    private static void loadMessages() {
        try {
            // Reads the file from disk; later getString calls look values up in what was read
            // here.
            config.load();

            String cat;

            // Announcements
            cat = "Announcements";
            // getString returns the stored value when the key exists; otherwise it adds the key
            // with this default and comment and returns the default.
            announcementExamSoon = config.getString("ExamSoon", cat, announcementExamSoon,
                    "Broadcast when an exam is coming up. Placeholders: {rank}, {time}, {tier}");
            announcementOneMinute = config.getString("OneMinuteWarning", cat, announcementOneMinute,
                    "Broadcast at 1 minute before exam. Placeholders: {rank}, {count}, {min}");

            cat = "Registration";
            registrationConfirmed = config.getString("Confirmed", cat, registrationConfirmed,
                    "Sent when a player registers. Placeholders: {rank}");
            registrationDenied = config.getString("Denied", cat, registrationDenied,
                    "Sent when registration is denied. Placeholders: {rank}, {reason}");
            unregistrationConfirmed = config.getString("Unregistered", cat, unregistrationConfirmed,
                    "Sent when a player unregisters. Placeholders: {rank}");

            // Exam General
            cat = "ExamGeneral";
            examCancelled = config.getString("Cancelled", cat, examCancelled,
                    "Broadcast when exam is cancelled. Placeholders: {rank}, {count}, {min}");
            examEnd = config.getString("ExamEnd", cat, examEnd,
                    "Sent to all players when the exam ends.");
            examForceStopped = config.getString("ForceStopped", cat, examForceStopped,
                    "Sent when an admin force-stops an exam. Placeholders: {rank}");
            examCrashRecovery = config.getString("CrashRecovery", cat, examCrashRecovery,
                    "Sent to players on login after a crash. Placeholders: {rank}");

            // Written Exam
            cat = "WrittenExam";
            writtenExamStart = config.getString("Start", cat, writtenExamStart,
                    "Sent when the written exam begins. Placeholders: {rank}, {questions}, {timePerQuestion}, {threshold}");
            writtenAnswerCorrect = config.getString("Correct", cat, writtenAnswerCorrect,
                    "Shown after a correct answer.");
            writtenAnswerWrong = config.getString("Wrong", cat, writtenAnswerWrong,
                    "Shown after a wrong answer.");
            writtenTimeout = config.getString("Timeout", cat, writtenTimeout,
                    "Shown when a question times out.");
            writtenPassed = config.getString("Passed", cat, writtenPassed,
                    "Sent when a player passes. Placeholders: {score}, {threshold}");
            writtenFailed = config.getString("Failed", cat, writtenFailed,
                    "Sent when a player fails. Placeholders: {score}, {threshold}");
            writtenNoPassed = config.getString("NoPassed", cat, writtenNoPassed,
                    "Broadcast when no one passes. Placeholders: {rank}");

            // Tournament
            cat = "Tournament";
            // Reuses the key name "Start" from the WrittenExam category; they don't clash because
            // keys are scoped by category.
            tournamentStart = config.getString("Start", cat, tournamentStart,
                    "Sent when the tournament begins. Placeholders: {rank}, {count}");
            matchCalled = config.getString("MatchCalled", cat, matchCalled,
                    "Sent when a match is announced. Placeholders: {player1}, {player2}");
            matchCalledThreeWay = config.getString("MatchCalledThreeWay", cat, matchCalledThreeWay,
                    "Sent when a 3-way match is announced. Placeholders: {player1}, {player2}, {player3}");
            prepCountdown = config.getString("PrepCountdown", cat, prepCountdown,
                    "Shown during prep countdown. Placeholders: {seconds}");
            fightStart = config.getString("FightStart", cat, fightStart,
                    "Shown when the fight begins.");
            matchWon = config.getString("MatchWon", cat, matchWon,
                    "Sent to the winner. Placeholders: {opponent}");
            matchLost = config.getString("MatchLost", cat, matchLost,
                    "Sent to the loser. Placeholders: {opponent}");
            matchDraw = config.getString("MatchDraw", cat, matchDraw,
                    "Sent when a match draws.");

            // Tournament Winner
            cat = "TournamentResults";
            tournamentWinner = config.getString("WinnerBroadcast", cat, tournamentWinner,
                    "Broadcast when a player wins. Placeholders: {player}, {rank}");
            tournamentWinnerPersonal = config.getString("WinnerPersonal", cat, tournamentWinnerPersonal,
                    "Sent to the winner personally. Placeholders: {rank}");

            // Arena Enforcement
            cat = "ArenaEnforcement";
            arenaLeftBoundary = config.getString("LeftBoundary", cat, arenaLeftBoundary,
                    "Sent when a fighter leaves the arena.");
            arenaSpectatorBlocked = config.getString("SpectatorBlocked", cat, arenaSpectatorBlocked,
                    "Sent when a spectator enters the arena.");
            arenaBlockPlace = config.getString("BlockPlace", cat, arenaBlockPlace,
                    "Sent when block placement is blocked.");
            arenaBlockBreak = config.getString("BlockBreak", cat, arenaBlockBreak,
                    "Sent when block breaking is blocked.");
            arenaEnderpearl = config.getString("Enderpearl", cat, arenaEnderpearl,
                    "Sent when enderpearl use is blocked.");
            arenaItemDrop = config.getString("ItemDrop", cat, arenaItemDrop,
                    "Sent when spectator item drop is blocked.");

            // Security
            cat = "Security";
            commandBlocked = config.getString("CommandBlocked", cat, commandBlocked,
                    "Sent when a command is blocked. Placeholders: {command}");
            spectatorRightClick = config.getString("SpectatorRightClick", cat, spectatorRightClick,
                    "Sent when a spectator's right-click is blocked.");
            kicked = config.getString("Kicked", cat, kicked,
                    "Sent when admin kicks a player.");
            banned = config.getString("Banned", cat, banned,
                    "Sent when a player is banned. Placeholders: {scope}");

            // Writes back any keys and comments added above; an exception earlier in the block
            // skips this save.
            config.save();
        } catch (Exception e) {
            // On failure the fields keep whatever they held before, either the built-in defaults
            // or earlier loaded text; only the message is logged, not the stack trace.
            ExamAddonMod.LOGGER.error("Failed to load ExamMessages config: " + e.getMessage());
        }

        // Sits after the try/catch, so it is logged whether or not loading succeeded.
        ExamAddonMod.LOGGER.info("Exam messages loaded from config.");
    }

    // =========================================================
    //  UTILITY
    // =========================================================

    /**
     * Replace placeholders in a message template.
     * @param template The message template with {placeholder} markers
     * @param replacements Key-value pairs: replacements[0]=key, replacements[1]=value, etc.
     * @return The formatted message with Minecraft color codes applied
     */
    public static String format(String template, String... replacements) {
        // Keys are matched as literal text, so a caller must pass "{rank}" including braces, for
        // example format(registrationConfirmed, "{rank}", "Chunin").
        String result = template;
        // Walks the varargs in key/value steps; the bound length - 1 drops an unpaired trailing
        // key, e.g. three arguments give one pass with i = 0 and the third is ignored.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            result = result.replace(replacements[i], replacements[i + 1]);
        }
        // Colour conversion happens after substitution, so an '&' inside a substituted value, such
        // as a player name, also becomes a formatting code.
        return result.replace("&", "\u00a7");
    }
}
