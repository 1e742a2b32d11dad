package com.pelvaro.exams.scheduling;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.data.PlayerExamData;
import com.pelvaro.exams.phase1.WrittenExamManager;
import com.pelvaro.exams.registration.RegistrationManager;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.TimeUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Core scheduler that handles automatic exam scheduling, auto-start timing,
 * registration windows, minimum participant checks, and schedule persistence.
 *
 * Uses an internal tick counter and only checks every 20 ticks (1 second).
 */
public class ExamScheduler {

    /**
     * Pretty printing only affects the layout of scheduler-state.json; loading ignores whitespace.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A start fires anywhere from 5000 ms before to 5000 ms after the scheduled time. A check once
     * per second therefore always lands inside this 10-second window unless ticks stall.
     */
    private static final long DRIFT_TOLERANCE_MS = 5000; // 5 second tolerance for "exact" match
    /**
     * A value of -1 (or any value of 0 or less) means the rank has no usable schedule, so tick and
     * recovery skip it.
     */
    private final Map<String, Long> nextScheduledTimes = new HashMap<String, Long>();
    private final Map<String, Long> lastRunTimes = new HashMap<String, Long>();
    /**
     * This set is not written by saveSchedulerState, so a cancellation lasts only until the next
     * restart.
     */
    private final Set<String> cancelledRanks = new HashSet<String>();

    private final AnnouncementManager announcementManager;
    private final RegistrationManager registrationManager;

    private File dataDir;
    private int tickCounter = 0;
    private static final int CHECK_INTERVAL = 20; // Check every 20 ticks = 1 second

    public ExamScheduler() {
        this.announcementManager = new AnnouncementManager();
        this.registrationManager = new RegistrationManager();
    }

    /**
     * Initialize the scheduler with the data directory.
     * Loads persisted schedule state and calculates next occurrences.
     */
    public void init(File dataDir) {
        // Until this is set, saveSchedulerState and loadSchedulerState do nothing.
        this.dataDir = dataDir;

        registrationManager.init(dataDir);

        // Load saved scheduler state
        loadSchedulerState();

        // Calculate next occurrences for all configured ranks
        calculateAllNextOccurrences();

        int scheduledCount = 0;
        for (Map.Entry<String, Long> entry : nextScheduledTimes.entrySet()) {
            if (entry.getValue() > 0) {
                ExamConfig.RankExamSettings settings = ExamConfig.getSettings(entry.getKey());
                // Disabled ranks keep their computed time but are left out of the log and the
                // count.
                if (settings != null && !settings.enabled) continue;
                String name = settings != null ? settings.displayName : entry.getKey();
                ExamAddonMod.LOGGER.info("Next " + name + " exam: " + TimeUtil.formatDatetime(entry.getValue()) +
                    " (in " + TimeUtil.formatDuration(entry.getValue() - System.currentTimeMillis()) + ")");
                scheduledCount++;
            }
        }

        ExamAddonMod.LOGGER.info("Exam scheduler initialized: " + scheduledCount + " exams scheduled.");

        // Recover any missed announcements
        recoverMissedAnnouncements();
    }

    /**
     * Only does work every CHECK_INTERVAL calls.
     */
    public void tick() {
        tickCounter++;
        // The counter resets only after reaching 20, so the first check happens on the 20th call.
        if (tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;

        long now = System.currentTimeMillis();

        // Check each enabled rank
        for (Map.Entry<String, ExamConfig.RankExamSettings> entry : ExamConfig.getAllSettings().entrySet()) {
            String rankId = entry.getKey();
            ExamConfig.RankExamSettings settings = entry.getValue();

            if (!settings.enabled) continue;

            Long nextTime = nextScheduledTimes.get(rankId);
            // A rank missing from the map or marked -1 has no schedule and is never started here.
            if (nextTime == null || nextTime <= 0) continue;

            // Skip if an exam of this rank is already active
            if (ExamState.getInstance().isExamActive(rankId)) continue;

            // Skip if cancelled; once the cancelled start has passed, the next occurrence follows
            if (cancelledRanks.contains(rankId)) {
                // The cancelled occurrence is dropped once it comes within the start window or has
                // passed. Scheduling the next one keeps it from being picked up on the next check.
                if (nextTime - now <= DRIFT_TOLERANCE_MS) {
                    uncancelScheduled(rankId);
                    scheduleNextOccurrence(rankId, settings);
                }
                continue;
            }

            long timeUntil = nextTime - now;

            // Check announcements & registration opening within the 61-minute window
            if (timeUntil > 0 && timeUntil <= 3660000) {
                announcementManager.checkAnnouncements(rankId, settings, timeUntil);

                // Open registration when the first announcement fires
                if (announcementManager.hasFirstAnnouncementFired(rankId) && !registrationManager.isRegistrationOpen(rankId)) {
                    registrationManager.openRegistration(rankId);
                }
            }

            // Check if it's time to start (within tolerance window)
            if (timeUntil <= DRIFT_TOLERANCE_MS && timeUntil >= -DRIFT_TOLERANCE_MS) {
                triggerExamStart(rankId, settings);
            } else if (timeUntil < -DRIFT_TOLERANCE_MS) {
                // We've passed the start time without triggering — reschedule
                ExamAddonMod.LOGGER.warn("Missed scheduled start for " + settings.displayName +
                    " (was " + TimeUtil.formatDuration(-timeUntil) + " ago). Scheduling next occurrence.");
                // Past the window the exam is skipped rather than started late, e.g. after a stall
                // of more than 5 s around the start time.
                scheduleNextOccurrence(rankId, settings);
            }
        }
    }

    /**
     * Trigger an automatic exam start for a rank.
     * Revalidates registrations before checking participant counts.
     */
    private void triggerExamStart(String rankId, ExamConfig.RankExamSettings settings) {
        ExamAddonMod.LOGGER.info("Triggering scheduled exam for " + settings.displayName);

        // Lock registration
        registrationManager.lockRegistration(rankId);

        // Revalidate registered players
        List<String> removed = registrationManager.revalidateRegistrations(rankId);
        if (!removed.isEmpty()) {
            ExamAddonMod.LOGGER.info("Removed " + removed.size() + " ineligible player(s) from " + settings.displayName + " registration.");
        }

        // Check minimum participants
        Set<UUID> registered = registrationManager.getRegisteredPlayers(rankId);
        // With minParticipants at 0 or below, neither this check nor the online check can cancel,
        // so an exam may start with no players.
        if (registered.size() < settings.minParticipants) {
            // Cancel the exam
            ChatUtil.broadcast("\u00a7c\u00a7lThe " + settings.displayName +
                " Exam has been cancelled: not enough participants (" + registered.size() + "/" + settings.minParticipants + ").");
            ExamAddonMod.LOGGER.info("Exam cancelled for " + rankId + ": " + registered.size() + "/" + settings.minParticipants + " participants.");

            // Clean up and schedule next occurrence
            registrationManager.clearRegistration(rankId);
            announcementManager.clearAnnouncements(rankId);
            // Rescheduling is required: the current time is still inside the start window and
            // would otherwise trigger again on the next check.
            scheduleNextOccurrence(rankId, settings);
            return;
        }

        // Warn if another exam is running (parallel exams are allowed)
        if (!ExamState.getInstance().getActiveExams().isEmpty()) {
            ExamAddonMod.LOGGER.warn("Starting " + settings.displayName + " exam while other exams are running! They will run in parallel.");
        }

        // Build the ActiveExam from registered players
        ExamState.ActiveExam exam = new ExamState.ActiveExam(settings.rankId, settings.displayName);
        int addedCount = 0;

        // A player who is registered but offline counts toward the first check and not this one.
        // That is why a second minimum check follows.
        for (UUID playerId : registered) {
            EntityPlayerMP player = getOnlinePlayer(playerId);
            if (player != null) {
                PlayerExamData data = new PlayerExamData(playerId, player.func_70005_c_());
                exam.addPlayer(playerId, data);
                addedCount++;
            }
            // Players who are offline simply don't get added
        }

        if (addedCount < settings.minParticipants) {
            ChatUtil.broadcast("\u00a7c\u00a7lThe " + settings.displayName +
                " Exam has been cancelled: not enough online participants (" + addedCount + "/" + settings.minParticipants + ").");
            registrationManager.clearRegistration(rankId);
            announcementManager.clearAnnouncements(rankId);
            scheduleNextOccurrence(rankId, settings);
            return;
        }

        // Start the exam — per-rank so multiple can run in parallel
        ExamState.getInstance().startExam(settings.rankId, exam);
        WrittenExamManager writtenManager = new WrittenExamManager(exam, settings);
        exam.setWrittenExamManager(writtenManager);
        writtenManager.start();
        // The last run is persisted right away, so it survives a crash during the exam.
        lastRunTimes.put(rankId.toLowerCase(), System.currentTimeMillis());
        saveSchedulerState();

        // Clean up registration, announcements, and schedule next
        registrationManager.clearRegistration(rankId);
        announcementManager.clearAnnouncements(rankId);
        // This must come after the start: the occurrence just triggered is within tolerance, so
        // scheduleNextOccurrence moves past it.
        scheduleNextOccurrence(rankId, settings);

        ChatUtil.notifyOps("Scheduled exam for " + settings.displayName + " started automatically with " + addedCount + " participant(s).");
    }

    /**
     * Calculate next occurrence for all configured ranks.
     */
    private void calculateAllNextOccurrences() {
        for (Map.Entry<String, ExamConfig.RankExamSettings> entry : ExamConfig.getAllSettings().entrySet()) {
            String rankId = entry.getKey();
            ExamConfig.RankExamSettings settings = entry.getValue();

            long startMs = TimeUtil.parseDatetime(settings.startTime);
            long intervalMs = TimeUtil.parseInterval(settings.interval);

            // A startTime or interval that parses to 0 or less disables scheduling for that rank.
            if (startMs > 0 && intervalMs > 0) {
                long next = TimeUtil.calculateNextOccurrence(startMs, intervalMs);
                nextScheduledTimes.put(rankId, next);
            } else {
                nextScheduledTimes.put(rankId, -1L);
            }
        }
    }

    /**
     * Calculate and store the next occurrence for a specific rank.
     */
    public void scheduleNextOccurrence(String rankId, ExamConfig.RankExamSettings settings) {
        long startMs = TimeUtil.parseDatetime(settings.startTime);
        long intervalMs = TimeUtil.parseInterval(settings.interval);

        if (startMs > 0 && intervalMs > 0) {
            long next = TimeUtil.calculateNextOccurrence(startMs, intervalMs);
            // The occurrence being triggered (within the tolerance) is not the next one
            if (next - System.currentTimeMillis() <= DRIFT_TOLERANCE_MS) next += intervalMs;
            nextScheduledTimes.put(rankId.toLowerCase(), next);
            ExamAddonMod.LOGGER.info("Next " + settings.displayName + " exam scheduled for " + TimeUtil.formatDatetime(next));
            saveSchedulerState();
        } else {
            nextScheduledTimes.put(rankId.toLowerCase(), -1L);
        }
    }

    /**
     * Reschedule a specific rank's next exam time.
     */
    public void reschedule(String rankId, long newTimeMs) {
        // This overrides the config-derived time until scheduleNextOccurrence next runs for this
        // rank.
        nextScheduledTimes.put(rankId.toLowerCase(), newTimeMs);
        cancelledRanks.remove(rankId.toLowerCase());
        // Clearing announcements lets the full announcement sequence fire again for the new time.
        // Registration is left as it is.
        announcementManager.clearAnnouncements(rankId);
        saveSchedulerState();
    }

    /**
     * Cancel the next scheduled exam for a rank.
     */
    public void cancelScheduled(String rankId) {
        cancelledRanks.add(rankId.toLowerCase());
        // The scheduled time is kept, so tick can tell when the cancelled start has passed and
        // move on.
        announcementManager.clearAnnouncements(rankId);
        registrationManager.clearRegistration(rankId);
    }

    /**
     * Remove the cancelled flag for a rank.
     */
    public void uncancelScheduled(String rankId) {
        cancelledRanks.remove(rankId.toLowerCase());
    }

    /**
     * Handle a manual exam start — clears any pending scheduled exam.
     */
    public void onManualStart(String rankId) {
        cancelledRanks.remove(rankId.toLowerCase());
        announcementManager.clearAnnouncements(rankId);
        registrationManager.clearRegistration(rankId);
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings != null) {
            // Any time set through reschedule is replaced here by the one derived from config.
            scheduleNextOccurrence(rankId, settings);
        }
    }

    /**
     * Handle exam end — schedule next occurrence.
     */
    public void onExamEnd(String rankId) {
        announcementManager.clearAnnouncements(rankId);
        registrationManager.clearRegistration(rankId);
        cancelledRanks.remove(rankId.toLowerCase());
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings != null) {
            scheduleNextOccurrence(rankId, settings);
        }
    }

    /**
     * Recover any missed announcements after a server restart.
     */
    private void recoverMissedAnnouncements() {
        long now = System.currentTimeMillis();

        for (Map.Entry<String, Long> entry : nextScheduledTimes.entrySet()) {
            String rankId = entry.getKey();
            Long nextTime = entry.getValue();

            // Only ranks with a real future time within 61 minutes get announcements replayed.
            if (nextTime == null || nextTime <= 0) continue;

            long timeUntil = nextTime - now;

            // Only recover within the 61-minute announcement window
            if (timeUntil > 0 && timeUntil <= 3660000) {
                ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
                if (settings == null) continue;

                ExamAddonMod.LOGGER.info("Recovering announcements for " + settings.displayName +
                    " (starts in " + TimeUtil.formatDuration(timeUntil) + ")");

                // Let the announcement manager check and fire any pending announcements
                announcementManager.checkAnnouncements(rankId, settings, timeUntil);

                // If first announcement fired, ensure registration window is open
                if (announcementManager.hasFirstAnnouncementFired(rankId)) {
                    // This opens the window when the restart happened after the first announcement
                    // time, since registration state is not kept here.
                    registrationManager.openRegistration(rankId);
                }
            }
        }
    }

    // ─── Accessors ────────────────────────────────────────────────────

    public long getNextScheduledTime(String rankId) {
        // Rank ids are lower-cased before lookup. An unknown rank returns -1, the same value used
        // for an unparseable schedule.
        Long time = nextScheduledTimes.get(rankId.toLowerCase());
        return time != null ? time : -1;
    }

    public boolean isCancelled(String rankId) {
        return cancelledRanks.contains(rankId.toLowerCase());
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public AnnouncementManager getAnnouncementManager() {
        return announcementManager;
    }

    // ─── Persistence ──────────────────────────────────────────────────

    private void saveSchedulerState() {
        // A call before init is a no-op.
        if (dataDir == null) return;

        try {
            File file = new File(dataDir, "scheduler-state.json");
            JsonObject root = new JsonObject();

            // Save next times
            JsonObject timesObj = new JsonObject();
            for (Map.Entry<String, Long> entry : nextScheduledTimes.entrySet()) {
                // Entries of -1 are written too, as well as disabled ranks.
                timesObj.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("nextTimes", timesObj);

            // Save last run times
            JsonObject lastRunObj = new JsonObject();
            for (Map.Entry<String, Long> entry : lastRunTimes.entrySet()) {
                lastRunObj.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("lastRuns", lastRunObj);

            String json = GSON.toJson(root);
            Files.write(file.toPath(), json.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Failed to save scheduler state: " + e.getMessage());
        }
    }

    private void loadSchedulerState() {
        if (dataDir == null) return;

        File file = new File(dataDir, "scheduler-state.json");
        if (!file.exists()) return;

        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String json = new String(bytes, Charset.forName("UTF-8"));
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(json).getAsJsonObject();

            // Load last run times
            if (root.has("lastRuns")) {
                JsonObject lastRunObj = root.getAsJsonObject("lastRuns");
                for (Map.Entry<String, JsonElement> entry : lastRunObj.entrySet()) {
                    // A non-numeric value throws and ends the loop, leaving only the entries read
                    // before it. The error is logged below.
                    lastRunTimes.put(entry.getKey(), entry.getValue().getAsLong());
                }
            }

            // Next times are recalculated from config; only last runs are restored
            ExamAddonMod.LOGGER.info("Loaded scheduler state.");
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Failed to load scheduler state: " + e.getMessage());
        }
    }

    /**
     * Save state and clear announcements on shutdown.
     */
    public void shutdown() {
        saveSchedulerState();
        // The state is saved before announcements are cleared; announcement state is not part of
        // the file.
        announcementManager.clearAll();
    }

    // ─── Helpers ──────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private EntityPlayerMP getOnlinePlayer(UUID playerId) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // This returns null when no server is running, which triggerExamStart treats the same as
        // an offline player.
        if (server == null) return null;
        List<EntityPlayerMP> allPlayers = server.func_71203_ab().field_72404_b;
        // This is a linear scan of the online player list, matched by UUID.
        for (EntityPlayerMP p : allPlayers) {
            if (p.func_110124_au().equals(playerId)) {
                return p;
            }
        }
        return null;
    }
}
