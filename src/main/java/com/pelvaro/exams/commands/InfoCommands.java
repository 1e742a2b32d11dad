/*
 * Read-only handlers for exam subcommands that print rank settings, running and upcoming exams,
 * registrations, bans and past results to whoever issued the command. Each static method checks
 * its arguments and resolves the rank through ExamConfig.getSettings. It then pulls live data from
 * ExamState, the scheduler held by ExamAddonMod.instance, BanManager, or JSON files in the
 * exam-logs folder under the mod's data directory, and passes every output line to func_145747_a
 * on the sender. Nothing is kept between calls. The scheduler can be null, so each method that
 * uses it either skips those sections, falls back to computing times from config, or stops with a
 * message.
 */
package com.pelvaro.exams.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.config.QuestionConfig;
import com.pelvaro.exams.data.BanManager;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.scheduling.ExamScheduler;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.TimeUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

/**
 * Implements informational exam commands: info, status, schedule, list,
 * banlist, and history.
 * <p>
 * All methods are static and serve as stateless handlers for the
 * corresponding subcommands.
 */
public class InfoCommands {

    // ========================================================================
    // /exam info <rank>
    // ========================================================================

    /**
     * Shows detailed configuration for a rank's exam including eligibility,
     * schedule, Phase 1, and Phase 2 settings.
     * Works for console, OP, and regular players.
     *
     * @param sender the command sender
     * @param args   subcommand arguments (args[0] = rank name/id)
     */
    public static void info(ICommandSender sender, String[] args) {
        // A missing rank argument ends the command after a usage line; any arguments after the
        // first are ignored.
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("§cUsage: /exam info <rank>"));
            return;
        }

        String rankId = args[0];
        // getSettings yields null for a rank it does not know, and the check below turns that into
        // a message instead of a NullPointerException on the first field access.
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);

        if (settings == null) {
            sender.func_145747_a(new ChatComponentText("§cUnknown rank: " + rankId));
            return;
        }

        // Header
        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
        // The header uses the configured displayName, not the argument as typed.
        sender.func_145747_a(new ChatComponentText("§6§l  " + settings.displayName + " Exam Info"));
        sender.func_145747_a(new ChatComponentText("§7    Status: "
                + (settings.enabled ? "§aEnabled" : "§cDisabled")));
        sender.func_145747_a(new ChatComponentText(""));

        // Eligibility
        sender.func_145747_a(new ChatComponentText("§e  Eligibility:"));
        sender.func_145747_a(new ChatComponentText("§7    Required Tier: §f" + settings.requiredTier));
        // The required tier is always printed, but the required rank line appears only when
        // hasRequiredRank reports one.
        if (settings.hasRequiredRank()) {
            sender.func_145747_a(new ChatComponentText("§7    Required Rank: §f" + settings.requiredRank));
        }
        sender.func_145747_a(new ChatComponentText("§7    Min. Participants: §f" + settings.minParticipants));
        sender.func_145747_a(new ChatComponentText(""));

        // Schedule
        sender.func_145747_a(new ChatComponentText("§e  Schedule:"));
        // The interval is printed exactly as stored, whereas schedule passes the same value
        // through TimeUtil.parseInterval to compute the next occurrence.
        sender.func_145747_a(new ChatComponentText("§7    Interval: §f" + settings.interval));
        sender.func_145747_a(new ChatComponentText(""));

        // Phase 1
        sender.func_145747_a(new ChatComponentText("§e  Phase 1 - Written Exam:"));
        sender.func_145747_a(new ChatComponentText("§7    Questions: §f" + settings.exam1QuestionCount));
        // The unit suffixes ("s", "%", and "blocks" below) are added only in this display text.
        sender.func_145747_a(new ChatComponentText("§7    Time/Question: §f" + settings.exam1TimePerQuestion + "s"));
        sender.func_145747_a(new ChatComponentText("§7    Pass Threshold: §f" + settings.exam1PassThreshold + "%"));
        sender.func_145747_a(new ChatComponentText(""));

        // Phase 2
        sender.func_145747_a(new ChatComponentText("§e  Phase 2 - Tournament:"));
        sender.func_145747_a(new ChatComponentText("§7    Prep Time: §f" + settings.exam2PrepTime + "s"));
        sender.func_145747_a(new ChatComponentText("§7    Time Limit: §f" + settings.exam2TimeLimit + "s"));
        sender.func_145747_a(new ChatComponentText("§7    Arena Size: §f" + settings.exam2ArenaSize + " blocks"));
        // Both draw result and winners are printed as their plain string forms, with no formatting
        // or translation here.
        sender.func_145747_a(new ChatComponentText("§7    Draw Result: §f" + settings.exam2DrawResult));
        sender.func_145747_a(new ChatComponentText("§7    Winners: §f" + settings.exam2Winners));

        // Clickable register button for players
        if (sender instanceof EntityPlayerMP) {
            // Only an EntityPlayerMP sender gets the blank line and register button, so console
            // output ends straight after the Phase 2 block.
            sender.func_145747_a(new ChatComponentText(""));
            // The button's command uses settings.rankId rather than the typed argument, so it
            // carries the configured id.
            IChatComponent registerButton = ChatUtil.clickableCommand(
                    "  [Click to Register]",
                    "/exam register " + settings.rankId,
                    EnumChatFormatting.GREEN,
                    "§aClick to register for this exam"
            );
            sender.func_145747_a(registerButton);
        }

        // The closing separator is printed for every sender, player or not.
        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
    }

    // ========================================================================
    // /exam status
    // ========================================================================

    /**
     * Shows active exams, upcoming scheduled exams, and recent exam history.
     * Works for console, OP, and regular players.
     *
     * @param sender the command sender
     * @param args   subcommand arguments (not used)
     */
    public static void status(ICommandSender sender, String[] args) {
        // Output order is fixed: active exams, then upcoming exams, then recent log files, then a
        // count summary.
        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
        sender.func_145747_a(new ChatComponentText("§6§l  Exam Status"));
        sender.func_145747_a(new ChatComponentText(""));

        // --- Active exams ---
        ExamState state = ExamState.getInstance();
        // Running exams are listed in the map's own iteration order; an empty map prints a single
        // placeholder line.
        Map<String, ExamState.ActiveExam> activeExams = state.getActiveExams();

        if (activeExams.isEmpty()) {
            sender.func_145747_a(new ChatComponentText("§7  No exams currently running."));
        } else {
            sender.func_145747_a(new ChatComponentText("§e  Running Exams:"));
            for (ExamState.ActiveExam exam : activeExams.values()) {
                // Elapsed time is measured from the exam's recorded start, so an exam started
                // 90,000 ms ago passes 90000 to formatDuration.
                long elapsed = System.currentTimeMillis() - exam.getStartTime();
                String duration = TimeUtil.formatDuration(elapsed);
                sender.func_145747_a(new ChatComponentText(
                        "§7    " + exam.getDisplayName()
                                + " §8- §f" + exam.getPhase()
                                + " §8| §f" + exam.getPlayerCount() + " players"
                                + " §8| §f" + duration
                ));
            }
        }

        // --- Upcoming exams ---
        ExamScheduler scheduler = ExamAddonMod.instance.getExamScheduler();
        // Without a scheduler the whole Upcoming section, header included, is left out.
        if (scheduler != null) {
            sender.func_145747_a(new ChatComponentText(""));
            sender.func_145747_a(new ChatComponentText("§e  Upcoming Exams:"));
            boolean anyUpcoming = false;
            for (ExamConfig.RankExamSettings settings : ExamConfig.getAllSettings().values()) {
                // Disabled ranks are never listed, whatever the scheduler holds for them.
                if (!settings.enabled) continue;
                long nextTime = scheduler.getNextScheduledTime(settings.rankId);
                // A non-positive next time means the scheduler has no time for this rank, so it is
                // skipped.
                if (nextTime <= 0L) continue;
                long timeUntil = nextTime - System.currentTimeMillis();
                // A time already passed is also skipped; a next time 1,000 ms before now gives
                // timeUntil of -1000 and no line.
                if (timeUntil <= 0L) continue;
                // The count is shown against minParticipants, so three registrations for a rank
                // needing five read "3/5 registered".
                int registered = scheduler.getRegistrationManager().getRegisteredCount(settings.rankId);
                boolean cancelled = scheduler.isCancelled(settings.rankId);
                // A cancelled exam is still listed, only tagged, so admins can see it remains on
                // the schedule.
                String status = cancelled ? "§c[Cancelled]" : "";
                sender.func_145747_a(new ChatComponentText(
                        "§7    " + settings.displayName
                                + " §8- §f" + TimeUtil.formatDuration(timeUntil)
                                + " §8| §f" + registered + "/" + settings.minParticipants + " registered"
                                + " " + status
                ));
                anyUpcoming = true;
            }
            // The placeholder appears only when every configured rank was skipped by the checks
            // above.
            if (!anyUpcoming) {
                sender.func_145747_a(new ChatComponentText("§7    No exams scheduled."));
            }
        }

        // --- Recent history (last 3) ---
        File dataDir = ExamAddonMod.instance.getDataDir();
        // History comes from files on disk, not from ExamState, so it survives restarts as long as
        // the folder does.
        File logDir = new File(dataDir, "exam-logs");
        // A missing folder, an empty folder, or a null from listFiles (which happens on an I/O
        // error) leaves out the Recent section entirely.
        if (logDir.exists() && logDir.isDirectory()) {
            File[] logFiles = logDir.listFiles();
            if (logFiles != null && logFiles.length > 0) {
                // Sort by lastModified descending
                Arrays.sort(logFiles, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        // Comparing b before a sorts by lastModified descending, so the newest
                        // file comes first. Sorting happens before the .json filter, so other
                        // files are merely passed over later.
                        return Long.compare(b.lastModified(), a.lastModified());
                    }
                });

                sender.func_145747_a(new ChatComponentText(""));
                sender.func_145747_a(new ChatComponentText("§e  Recent Exams:"));
                int shown = 0;
                JsonParser parser = new JsonParser();
                for (File logFile : logFiles) {
                    // At most three entries are shown, counted only from files that parsed and
                    // printed.
                    if (shown >= 3) break;
                    // Files without a .json ending are skipped without using one of the three
                    // slots.
                    if (!logFile.getName().endsWith(".json")) continue;
                    try {
                        byte[] bytes = Files.readAllBytes(logFile.toPath());
                        String json = new String(bytes, Charset.forName("UTF-8"));
                        JsonObject root = parser.parse(json).getAsJsonObject();

                        // Absent fields fall back to "?" and a start time of 0. With 0, the "ago"
                        // value becomes the full time since the epoch.
                        String displayName = root.has("displayName") ? root.get("displayName").getAsString() : "?";
                        long startTime = root.has("startTime") ? root.get("startTime").getAsLong() : 0;
                        String winnerStr = "§cnone";
                        if (root.has("winners")) {
                            JsonArray winners = root.getAsJsonArray("winners");
                            // Only the first winner is shown here; an empty or absent winners
                            // array leaves the default "none".
                            if (winners.size() > 0) {
                                winnerStr = "§a" + winners.get(0).getAsString();
                            }
                        }
                        String timeAgo = TimeUtil.formatDuration(System.currentTimeMillis() - startTime);

                        sender.func_145747_a(new ChatComponentText(
                                "§7    " + displayName
                                        + " §8- §f" + timeAgo + " ago"
                                        + " §8| Winner: " + winnerStr
                        ));
                        // The counter moves only after a successful print, so a malformed file
                        // does not take one of the three places.
                        shown++;
                    } catch (Exception e) {
                        // Skip malformed files in status display
                    }
                }
                // This placeholder shows only when the folder held files but none produced a line;
                // an empty folder prints no header at all.
                if (shown == 0) {
                    sender.func_145747_a(new ChatComponentText("§7    No recent exams."));
                }
            }
        }

        // --- Stats summary ---
        sender.func_145747_a(new ChatComponentText(""));
        // The summary lines depend on config alone and are printed even when the scheduler or log
        // folder is missing.
        sender.func_145747_a(new ChatComponentText(
                "§e  Configured Ranks: §f" + ExamConfig.getConfiguredRankCount()));
        sender.func_145747_a(new ChatComponentText(
                "§e  Loaded Questions: §f" + QuestionConfig.getQuestionCount()));

        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
    }

    // ========================================================================
    // /exam schedule <rank>
    // ========================================================================

    /**
     * Shows the exam schedule details for a specific rank including interval,
     * start time, next occurrence, and registration information.
     * Works for console, OP, and regular players.
     *
     * @param sender the command sender
     * @param args   subcommand arguments (args[0] = rank name/id)
     */
    public static void schedule(ICommandSender sender, String[] args) {
        // Argument and rank checks match info: usage line on no argument, error on an unknown
        // rank.
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("§cUsage: /exam schedule <rank>"));
            return;
        }

        String rankId = args[0];
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);

        if (settings == null) {
            sender.func_145747_a(new ChatComponentText("§cUnknown rank: " + rankId));
            return;
        }

        sender.func_145747_a(new ChatComponentText("§6[Exam] §e" + settings.displayName + " Exam Schedule:"));

        // A disabled rank stops after the status line, so interval, times and registration are not
        // shown.
        if (!settings.enabled) {
            sender.func_145747_a(new ChatComponentText("§7  Status: §cDisabled"));
            return;
        }

        sender.func_145747_a(new ChatComponentText("§7  Interval: §f" + settings.interval));
        sender.func_145747_a(new ChatComponentText("§7  Start Time: §f" + settings.startTime));

        // Calculate next occurrence
        long nextTime;
        // The scheduler's stored time is preferred; without a scheduler the next time is worked
        // out from config.
        ExamScheduler scheduler = ExamAddonMod.instance.getExamScheduler();
        if (scheduler != null) {
            nextTime = scheduler.getNextScheduledTime(settings.rankId);
        } else {
            long startMs = TimeUtil.parseDatetime(settings.startTime);
            long intervalMs = TimeUtil.parseInterval(settings.interval);
            // If either parse gives zero or less, nextTime is -1 and no occurrence line is
            // printed; otherwise calculateNextOccurrence steps from the start by the interval.
            nextTime = (startMs > 0 && intervalMs > 0)
                    ? TimeUtil.calculateNextOccurrence(startMs, intervalMs) : -1L;
        }

        // A scheduler time of zero or less also suppresses both time lines.
        if (nextTime > 0) {
            sender.func_145747_a(new ChatComponentText(
                    "§7  Next Occurrence: §f" + TimeUtil.formatDatetime(nextTime)));

            long timeUntil = nextTime - System.currentTimeMillis();
            // A next time that has already passed still shows its date but no countdown.
            if (timeUntil > 0) {
                sender.func_145747_a(new ChatComponentText(
                        "§7  Time Until: §f" + TimeUtil.formatDuration(timeUntil)));
            }
        }

        // Registration info
        if (scheduler != null) {
            // Registration details need the scheduler's registration manager, so they appear only
            // when a scheduler exists, even if a next time was computed from config.
            int registered = scheduler.getRegistrationManager().getRegisteredCount(settings.rankId);
            // Open or closed is reported separately from the count, so "4/4 (closed)" and "1/4
            // (open)" are both possible.
            boolean regOpen = scheduler.getRegistrationManager().isRegistrationOpen(settings.rankId);
            sender.func_145747_a(new ChatComponentText(
                    "§7  Registered: §f" + registered + "/" + settings.minParticipants
                            + (regOpen ? " §a(open)" : " §7(closed)")));

            // The cancellation notice is added after the registration line, not in place of it.
            if (scheduler.isCancelled(settings.rankId)) {
                sender.func_145747_a(new ChatComponentText("§c  Status: Cancelled by admin"));
            }
        }
    }

    // ========================================================================
    // /exam list <rank>
    // ========================================================================

    /**
     * Shows the list of registered players for a specific rank's upcoming exam.
     *
     * @param sender the command sender
     * @param args   subcommand arguments (args[0] = rank name/id)
     */
    public static void list(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("§cUsage: /exam list <rank>"));
            return;
        }

        String rankId = args[0];
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);

        if (settings == null) {
            sender.func_145747_a(new ChatComponentText("§cUnknown rank: " + rankId));
            return;
        }

        ExamScheduler scheduler = ExamAddonMod.instance.getExamScheduler();
        // Unlike info and schedule, list cannot fall back to config and ends here without a
        // scheduler.
        if (scheduler == null) {
            sender.func_145747_a(new ChatComponentText("§cScheduler not initialized."));
            return;
        }

        // Names are printed in the order the registration manager returns them.
        List<String> names = scheduler.getRegistrationManager().getRegisteredNames(settings.rankId);

        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
        sender.func_145747_a(new ChatComponentText(
                "§6§l  " + settings.displayName + " Exam — Registered Players"));
        sender.func_145747_a(new ChatComponentText(""));

        if (names.isEmpty()) {
            sender.func_145747_a(new ChatComponentText("§7  No players registered."));
        } else {
            for (String name : names) {
                sender.func_145747_a(new ChatComponentText("§7  - §f" + name));
            }
            sender.func_145747_a(new ChatComponentText(""));
            // The total is compared with minParticipants, so two names for a rank needing four
            // read "2/4 required".
            sender.func_145747_a(new ChatComponentText(
                    "§e  Total: §f" + names.size() + "/" + settings.minParticipants + " required"));
        }

        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
    }

    // ========================================================================
    // /exam banlist
    // ========================================================================

    /**
     * Shows all currently banned players (both global and per-rank bans).
     *
     * @param sender the command sender
     * @param args   subcommand arguments (not used)
     */
    public static void banlist(ICommandSender sender, String[] args) {
        // Global and per-rank bans come back in one list and are printed in that order, with no
        // rank argument needed.
        List<BanManager.BanEntry> bans = BanManager.getAllBans();

        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
        sender.func_145747_a(new ChatComponentText("§6§l  Exam Ban List"));
        sender.func_145747_a(new ChatComponentText(""));

        if (bans.isEmpty()) {
            sender.func_145747_a(new ChatComponentText("§7  No active bans."));
        } else {
            for (BanManager.BanEntry ban : bans) {
                // isGlobal decides the tag; other bans show the rankId they apply to.
                String scope = ban.isGlobal() ? "§c[Global]" : "§e[" + ban.rankId + "]";
                // An empty reason leaves out the separator and reason text, leaving just scope and
                // player name.
                sender.func_145747_a(new ChatComponentText(
                        "§7  " + scope + " §f" + ban.playerName
                                + (ban.reason.isEmpty() ? "" : " §8- " + ban.reason)
                ));
            }
        }

        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
    }

    // ========================================================================
    // /exam history <rank> [count]
    // ========================================================================

    /**
     * Shows exam history for a specific rank (default last 5, count clamped to 1-20).
     * Scans the exam-logs directory for files matching the rank pattern
     * and reads their JSON metadata.
     *
     * @param sender the command sender
     * @param args   subcommand arguments (args[0] = rank name/id, optional args[1] = count)
     */
    public static void history(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("§cUsage: /exam history <rank> [count]"));
            return;
        }

        String rankId = args[0];
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);

        if (settings == null) {
            sender.func_145747_a(new ChatComponentText("§cUnknown rank: " + rankId));
            return;
        }

        // Parse count (default 5)
        int count = 5;
        // A given count is clamped to 1–20: "0" becomes 1, "50" becomes 20, and a non-number such
        // as "abc" ends the command with an error.
        if (args.length >= 2) {
            try {
                count = Integer.parseInt(args[1]);
                if (count < 1) count = 1;
                if (count > 20) count = 20;
            } catch (NumberFormatException e) {
                sender.func_145747_a(new ChatComponentText("§cInvalid count: " + args[1]));
                return;
            }
        }

        // Scan exam-logs directory
        File dataDir = ExamAddonMod.instance.getDataDir();
        // The same exam-logs folder that status reads is scanned here.
        File logDir = new File(dataDir, "exam-logs");

        // With no folder, one generic message is printed, without the rank name.
        if (!logDir.exists() || !logDir.isDirectory()) {
            sender.func_145747_a(new ChatComponentText("§eNo exam history found."));
            return;
        }

        // Find matching log files: exam-log-{rankId}-*.json
        String prefix = "exam-log-" + settings.rankId.toLowerCase() + "-";
        // listFiles gives null on an I/O error and an empty array for an empty folder; both lead
        // to the same rank-specific message.
        File[] logFiles = logDir.listFiles();
        if (logFiles == null || logFiles.length == 0) {
            sender.func_145747_a(new ChatComponentText("§eNo exam history found for " + settings.displayName + "."));
            return;
        }

        // Filter matching files
        List<File> matchingFiles = new ArrayList<File>();
        // Names are lowercased before the prefix test, matching the lowercased rankId, so
        // "exam-log-Gold-1.json" counts for rank id "gold". The .json ending is checked on the
        // name as is.
        for (File f : logFiles) {
            if (f.getName().toLowerCase().startsWith(prefix) && f.getName().endsWith(".json")) {
                matchingFiles.add(f);
            }
        }

        // Files for other ranks, or no files at all, give the same "no history" message as an
        // empty folder.
        if (matchingFiles.isEmpty()) {
            sender.func_145747_a(new ChatComponentText("§eNo exam history found for " + settings.displayName + "."));
            return;
        }

        // Sort by lastModified descending (most recent first)
        Collections.sort(matchingFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Reversed comparison sorts newest lastModified first, so the first toShow entries
                // are the most recent files.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        // Limit to requested count
        int toShow = Math.min(count, matchingFiles.size());

        // The header shows the number actually printed, so a count of 5 with only two matching
        // files reads "last 2".
        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
        sender.func_145747_a(new ChatComponentText(
                "§6§l  " + settings.displayName + " Exam History (last " + toShow + ")"));
        sender.func_145747_a(new ChatComponentText(""));

        // Parse and display each log
        JsonParser parser = new JsonParser();
        // Every slot up to toShow prints either the entry or an error line, so a bad file still
        // uses a slot and older files are not reached in its place.
        for (int i = 0; i < toShow; i++) {
            File logFile = matchingFiles.get(i);
            try {
                byte[] bytes = Files.readAllBytes(logFile.toPath());
                String json = new String(bytes, Charset.forName("UTF-8"));
                JsonObject root = parser.parse(json).getAsJsonObject();

                // Extract header info
                long startTime = root.has("startTime") ? root.get("startTime").getAsLong() : 0;
                // Missing duration or participant fields fall back to 0 rather than failing the
                // whole entry.
                long duration = root.has("duration") ? root.get("duration").getAsLong() : 0;
                int participants = root.has("participantCount") ? root.get("participantCount").getAsInt() : 0;

                StringBuilder winnerStr = new StringBuilder();
                if (root.has("winners")) {
                    JsonArray winners = root.getAsJsonArray("winners");
                    // An empty winners array is shown as a cancelled exam with no winner, while a
                    // missing key is shown as Unknown.
                    if (winners.size() == 0) {
                        winnerStr.append("§cNo winner (cancelled)");
                    } else {
                        // All winners are joined with commas, so ["A","B"] prints A, then ", ",
                        // then B, each green.
                        for (int w = 0; w < winners.size(); w++) {
                            if (w > 0) winnerStr.append(", ");
                            winnerStr.append("§a").append(winners.get(w).getAsString());
                        }
                    }
                } else {
                    winnerStr.append("§7Unknown");
                }

                // Each entry takes two lines: start time, player count and duration, then the
                // winners.
                sender.func_145747_a(new ChatComponentText(
                        "§e  " + TimeUtil.formatDatetime(startTime)
                                + " §8| §f" + participants + " players"
                                + " §8| §f" + TimeUtil.formatDuration(duration)
                ));
                sender.func_145747_a(new ChatComponentText(
                        "§7    Winner: " + winnerStr.toString()
                ));
            } catch (Exception e) {
                // Unlike status, which hides unreadable files, history prints the file name so bad
                // logs can be found.
                sender.func_145747_a(new ChatComponentText(
                        "§c  Error reading " + logFile.getName()
                ));
            }
        }

        // The closing separator is printed even when some entries failed to read.
        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
    }
}
