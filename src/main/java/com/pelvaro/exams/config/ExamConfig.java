/*
 * Loads per-rank exam settings from a Forge Configuration file into a static map keyed by
 * lowercase rank ID, and a few global settings into public static fields. init or reload must run
 * before any lookup. loadConfig goes through every NarutoRank except VILLAGER, reads or creates
 * each key in a category named after the rank ID, and saves the file when anything changed.
 * getSettings and the other accessors read the map, while setValue writes one property, saves, and
 * re-runs loadConfig to refresh it. validate only inspects the loaded values and logs warnings.
 */
package com.pelvaro.exams.config;

import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pelvaro.Mathioks.Ranks.NarutoRank;

import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

/**
 * Reads/writes the exam config with per-rank settings.
 * Auto-generates entries for all detected ranks from Naruto mod.
 * Ranks without an entry are appended as disabled.
 */
public class ExamConfig {

    /**
     * Shared by loadConfig and setValue. It stays null until init or reload runs, and setValue
     * returns false while it is null.
     */
    private static Configuration config;
    /**
     * Keys are lowercase rank IDs, which lets getSettings ignore case. getAllSettings hands out
     * this same map, not a copy.
     */
    private static final Map<String, RankExamSettings> rankSettings = new HashMap<String, RankExamSettings>();

    // Global settings
    public static String blockedCommands = "tp,tpa,tpahere,home,spawn,warp,back,sethome";
    /**
     * These global values keep their initial defaults until loadConfig reaches the General
     * category; an exception thrown earlier in the rank loop leaves them untouched.
     */
    public static String serverSpawnWorld = "world";
    public static boolean broadcastRankUps = true;
    /**
     * Seconds, read with bounds 10 to 300.
     */
    public static int loseTeleportButtonExpiry = 60;
    /**
     * Minutes before an exam start, parsed into numbers by getAnnouncementThresholdsMinutes.
     */
    public static String announcementThresholds = "60,10,5,1";

    /**
     * Initialize config from file path.
     */
    public static void init(File configFile) {
        // Each call builds a fresh Configuration for the given file, and loadConfig then reads it.
        config = new Configuration(configFile);
        loadConfig();
    }

    /**
     * Reload config from file.
     */
    public static void reload(File configFile) {
        config = new Configuration(configFile);
        // Clearing first means a load that fails partway holds only the ranks read before the
        // failure, instead of mixing in entries left from the previous load.
        rankSettings.clear();
        loadConfig();
    }

    /**
     * Load all configuration values and auto-generate entries for all ranks.
     */
    private static void loadConfig() {
        try {
            // After the file is read, each getter below creates any missing key with its default,
            // which marks the config as changed so the finally block writes new entries back.
            config.load();

            // Auto-generate per-rank sections for all NarutoRank values
            for (NarutoRank rank : NarutoRank.values()) {
                // VILLAGER never gets a section or a map entry, so getSettings returns null for
                // it.
                if (rank == NarutoRank.VILLAGER) continue;

                String rankId = rank.getId();
                String category = rankId;
                int tier = rank.getTier();
                config.setCategoryComment(category, "Auto-generated exam settings for rank: "
                        + rank.getDisplayName() + " (Tier " + tier + ")");

                RankExamSettings settings = new RankExamSettings();
                settings.rankId = rankId;
                settings.displayName = rank.getDisplayName();
                settings.tier = tier;

                // Exam General
                settings.enabled = config.getBoolean("Enabled", category, false,
                    "Set to true to activate this rank's exam. Disabled by default.");
                // The default is one tier below the exam's own, floored at 0: tier 3 gives 2 and
                // tier 0 gives 0. It only applies when the key is not already in the file.
                settings.requiredTier = config.getInt("RequiredTier", category,
                    Math.max(0, tier - 1), 0, 9,
                    "Minimum tier required to register for this exam.");
                // The literal "false" means no specific rank; hasRequiredRank treats it, an empty
                // value or null as no requirement.
                settings.requiredRank = config.getString("RequiredRank", category,
                    "false", "Specific rank ID required (or 'false' for tier-only check).");
                // Kept as raw text here; validate parses it with TimeUtil.parseInterval.
                settings.interval = config.getString("Interval", category,
                    "7d", "How often this exam runs (e.g., 30s, 5m, 2h, 7d, 2w).");
                settings.startTime = config.getString("StartTime", category,
                    "2026-04-15 18:00", "First scheduled start time (yyyy-MM-dd HH:mm).");
                // In the numeric getters, the two numbers after the default are the minimum and
                // maximum passed to Forge.
                settings.minParticipants = config.getInt("MinParticipants", category,
                    4, 1, 100, "Minimum registered players to start the exam.");

                // Exam 1: Written
                settings.exam1Location = config.getString("Exam1Location", category,
                    "0,64,0", "Teleport location for the written exam (x,y,z or x,y,z,dim).");
                settings.exam1QuestionCount = config.getInt("Exam1QuestionCount", category,
                    10, 1, 50, "Number of questions in the written exam.");
                settings.exam1QuestionTag = config.getString("Exam1QuestionTag", category,
                    "", "Only use questions with this tag (empty = all questions).");
                settings.exam1TimePerQuestion = config.getInt("Exam1TimePerQuestion", category,
                    60, 10, 300, "Seconds allowed per question.");
                settings.exam1PassThreshold = config.getInt("Exam1PassThreshold", category,
                    70, 0, 100, "Percentage score needed to pass the written exam.");

                // Exam 2: Tournament
                settings.exam2ViewLocation = config.getString("Exam2ViewLocation", category,
                    "0,64,50", "Spectator viewing area location (x,y,z or x,y,z,dim).");
                settings.exam2Fighter1Location = config.getString("Exam2Fighter1Location", category,
                    "0,64,30", "Fighter 1 start location (x,y,z or x,y,z,dim).");
                settings.exam2Fighter2Location = config.getString("Exam2Fighter2Location", category,
                    "0,64,70", "Fighter 2 start location (x,y,z or x,y,z,dim).");
                settings.exam2Fighter3Location = config.getString("Exam2Fighter3Location", category,
                    "0,64,50", "Fighter 3 location for 3-way matches (x,y,z or x,y,z,dim).");
                settings.exam2PrepTime = config.getInt("Exam2PrepTime", category,
                    30, 5, 120, "Seconds of prep time before each fight (PvP blocked).");
                settings.exam2ArenaSize = config.getInt("Exam2ArenaSize", category,
                    30, 5, 200, "Arena radius in blocks from center.");
                settings.exam2TimeLimit = config.getInt("Exam2TimeLimit", category,
                    300, 30, 1800, "Seconds before a match is declared a draw.");
                settings.exam2DrawResult = config.getString("Exam2DrawResult", category,
                    "lose", "What happens on draw: 'lose' (both eliminated) or 'rematch'.");
                settings.exam2Winners = config.getInt("Exam2Winners", category,
                    1, 1, 10, "Number of winners who get promoted.");
                settings.balancedMatchmaking = config.getBoolean("BalancedMatchmaking", category,
                    true, "Sort by SkillPoints for balanced brackets.");
                settings.exam2MatchPause = config.getInt("Exam2MatchPause", category,
                    5, 1, 30, "Seconds pause between matches.");

                // Stored under a lowercase key so getSettings matches any casing. A new settings
                // object is made on every load, so references taken before a reload keep the old
                // values.
                rankSettings.put(rankId.toLowerCase(), settings);
            }

            // General settings
            config.setCategoryComment("General", "Global exam settings");
            blockedCommands = config.getString("BlockedCommands", "General",
                "tp,tpa,tpahere,home,spawn,warp,back,sethome",
                "Comma-separated list of commands blocked during exams.");
            serverSpawnWorld = config.getString("ServerSpawnWorld", "General",
                "world", "World name for server spawn teleportation.");
            broadcastRankUps = config.getBoolean("BroadcastRankUps", "General",
                true, "Broadcast rank-up announcements server-wide.");
            loseTeleportButtonExpiry = config.getInt("LoseTeleportButtonExpiry", "General",
                60, 10, 300, "Seconds before the loser's return button expires.");
            announcementThresholds = config.getString("AnnouncementThresholds", "General",
                "60,10,5,1", "Comma-separated minutes before exam start to send announcements.");

        } catch (Exception e) {
            // The exception is logged and not rethrown, so init and reload return normally with
            // whatever was read before the failure.
            ExamAddonMod.LOGGER.error("Error loading ExamConfig: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs even after a failure, and writes the file only when the Configuration reports a
            // change, such as keys added by the getters.
            if (config.hasChanged()) {
                config.save();
            }
        }
    }

    /**
     * Get settings for a specific rank.
     */
    public static RankExamSettings getSettings(String rankId) {
        // A null ID returns null instead of failing on toLowerCase.
        if (rankId == null) return null;
        return rankSettings.get(rankId.toLowerCase());
    }

    /**
     * Get all configured rank settings.
     */
    public static Map<String, RankExamSettings> getAllSettings() {
        return rankSettings;
    }

    /**
     * Get the number of ranks that have exam configurations.
     */
    public static int getConfiguredRankCount() {
        return rankSettings.size();
    }

    /**
     * Get announcement threshold times in minutes.
     */
    public static int[] getAnnouncementThresholdsMinutes() {
        // For example, "60,10,abc,1" yields {60, 10, 1}, because invalid parts are skipped; order
        // is kept, and values are neither sorted nor deduplicated.
        String[] parts = announcementThresholds.split(",");
        List<Integer> thresholds = new ArrayList<Integer>();
        for (String part : parts) {
            try {
                thresholds.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // Skip invalid values
            }
        }
        // Copies the boxed list into a primitive array for the int[] return type.
        int[] result = new int[thresholds.size()];
        for (int i = 0; i < thresholds.size(); i++) {
            result[i] = thresholds.get(i);
        }
        return result;
    }

    /**
     * Get the blocked commands list.
     */
    public static String[] getBlockedCommandsList() {
        // Entries are not trimmed, so "tp, home" gives " home" with a leading space.
        return blockedCommands.split(",");
    }

    /**
     * Update a setting and persist it.
     */
    public static boolean setValue(String rankId, String key, String value) {
        // Before init runs there is no file to write to.
        if (config == null) return false;
        RankExamSettings settings = getSettings(rankId);
        if (settings == null) return false;

        try {
            // The rank's configured ID is the same category name that loadConfig used for this
            // rank.
            String category = settings.rankId;
            config.load();
            // If the key is missing, it is created as a string property with an empty default. The
            // value is stored as given, with no type or range check; the typed getters in
            // loadConfig read it back.
            Property prop = config.get(category, key, "");
            prop.set(value);
            config.save();
            // Re-running loadConfig rebuilds every rank's settings object and replaces each map
            // entry, so getSettings shows the new value right away.
            loadConfig(); // Reload to pick up changes
            return true;
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error(
                "Failed to set config value " + key + "=" + value + " for rank " + rankId + ": " + e.getMessage());
            // Any failure is logged and reported as false.
            return false;
        }
    }

    /**
     * Validate the configuration and log warnings for potential issues.
     * Does NOT modify any values — only logs informational warnings.
     */
    public static void validate() {
        // A running total across all ranks and checks, used for the final summary line.
        int warnings = 0;

        // 0. Question count check
        if (QuestionConfig.getQuestionCount() == 0) {
            ExamAddonMod.LOGGER.warn(
                "[Config] No exam questions loaded! Written exams will fail.");
            warnings++;
        }

        for (RankExamSettings settings : rankSettings.values()) {
            // 1. Location validation: Exam1Location should not be default
            if (settings.exam1Location.equals("0,64,0") || settings.exam1Location.equals("0,0,0")) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": Exam1Location not set (still default).");
                warnings++;
            }

            // 2. Location validation: Exam2ViewLocation should not be default
            if (settings.exam2ViewLocation.equals("0,64,50") || settings.exam2ViewLocation.equals("0,0,0")) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": Exam2ViewLocation not set (still default).");
                warnings++;
            }

            // 3. Interval format validation
            long intervalMs = TimeUtil.parseInterval(settings.interval);
            // A parse result of zero or less is treated as an invalid format.
            if (intervalMs <= 0) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": Invalid Interval '" + settings.interval + "'.");
                warnings++;
            }

            // 4. StartTime format validation
            long startMs = TimeUtil.parseDatetime(settings.startTime);
            if (startMs <= 0) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": Invalid StartTime '" + settings.startTime + "'.");
                warnings++;
            } else if (startMs < System.currentTimeMillis() && intervalMs > 0) {
                long nextOccurrence = TimeUtil.calculateNextOccurrence(
                    startMs, intervalMs);
                ExamAddonMod.LOGGER.info(
                    "[Config] " + settings.displayName + ": StartTime is in the past. " +
                    "Next occurrence: " + TimeUtil.formatDatetime(nextOccurrence));
            }

            // 5. Location check for tournament fighters
            if (settings.exam2Fighter1Location.equals("0,64,30") || settings.exam2Fighter1Location.equals("0,0,0")) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": Exam2Fighter1Location not set (still default).");
                warnings++;
            }
            if (settings.exam2Fighter2Location.equals("0,64,70") || settings.exam2Fighter2Location.equals("0,0,0")) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": Exam2Fighter2Location not set (still default).");
                warnings++;
            }

            // 6. QuestionCount vs available questions
            int totalQuestions = QuestionConfig.getQuestionCount();
            // Warns when a rank asks for more questions than are loaded in total; the tag filter
            // is not taken into account here.
            if (settings.exam1QuestionCount > totalQuestions && totalQuestions > 0) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": Exam1QuestionCount (" + settings.exam1QuestionCount +
                    ") exceeds available questions (" + totalQuestions + ").");
                warnings++;
            }

            // 7. Tier range validation
            if (settings.requiredTier < 0 || settings.requiredTier > 9) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": RequiredTier " + settings.requiredTier + " is outside valid range (0-9).");
                warnings++;
            }

            // 8. Arena size must be positive
            if (settings.exam2ArenaSize <= 0) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": Exam2ArenaSize is " + settings.exam2ArenaSize + " (must be > 0).");
                warnings++;
            }

            // 9. Time limit must be positive
            if (settings.exam2TimeLimit <= 0) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": Exam2TimeLimit is " + settings.exam2TimeLimit + " (must be > 0).");
                warnings++;
            }

            // 10. Winners count must be positive
            if (settings.exam2Winners <= 0) {
                ExamAddonMod.LOGGER.warn(
                    "[Config] " + settings.displayName + ": Exam2Winners is " + settings.exam2Winners + " (must be > 0).");
                warnings++;
            }
        }

        // One summary line: a count and a hint when any check failed, otherwise a success message.
        if (warnings > 0) {
            ExamAddonMod.LOGGER.warn(
                "[Config] " + warnings + " configuration warning(s) found. Use /exam setloc to configure locations.");
        } else {
            ExamAddonMod.LOGGER.info("[Config] All configuration validated successfully.");
        }
    }

    /**
     * Per-rank exam settings.
     */
    public static class RankExamSettings {
        // General
        public String rankId;
        public String displayName;
        /**
         * Copied from NarutoRank.getTier, not read from the file.
         */
        public int tier;
        public boolean enabled;
        public int requiredTier;
        public String requiredRank;
        /**
         * Raw interval text in a form such as "7d" or "30s", parsed only when used.
         */
        public String interval;
        /**
         * Text in the "yyyy-MM-dd HH:mm" form described by its config comment.
         */
        public String startTime;
        public int minParticipants;

        // Exam 1: Written
        public String exam1Location;
        public int exam1QuestionCount;
        public String exam1QuestionTag;
        public int exam1TimePerQuestion;
        /**
         * A percentage from 0 to 100.
         */
        public int exam1PassThreshold;

        // Exam 2: Tournament
        public String exam2ViewLocation;
        public String exam2Fighter1Location;
        public String exam2Fighter2Location;
        public String exam2Fighter3Location;
        public int exam2PrepTime;
        /**
         * Radius in blocks measured from the arena centre.
         */
        public int exam2ArenaSize;
        public int exam2TimeLimit;
        /**
         * The config comment lists "lose" and "rematch" as the values.
         */
        public String exam2DrawResult;
        public int exam2Winners;
        public boolean balancedMatchmaking;
        public int exam2MatchPause;

        /**
         * Check if a specific rank is required for registration.
         */
        public boolean hasRequiredRank() {
            // Any casing of "false", such as "FALSE", also counts as no required rank.
            return requiredRank != null && !requiredRank.isEmpty()
                    && !requiredRank.equalsIgnoreCase("false");
        }
    }
}
