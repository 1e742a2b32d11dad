/*
 * Broadcasts countdown announcements for rank exams at configured minute thresholds, each at most
 * once per rank. A caller passes the time remaining to checkAnnouncements, which records reached
 * thresholds in sentAnnouncements and passes the nearest one to fireAnnouncement for the chat
 * output. clearAnnouncements or clearAll must run before the same thresholds can fire again.
 */
package com.pelvaro.exams.scheduling;

import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.TimeUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

public class AnnouncementManager {

    /**
     * For each lowercased rank id, the thresholds in minutes already marked as sent.
     */
    private final Map<String, Set<Integer>> sentAnnouncements = new HashMap<String, Set<Integer>>();

    public void checkAnnouncements(String rankId, ExamConfig.RankExamSettings settings, long timeUntilMs) {
        // A zero or negative remaining time means the exam has already begun, so nothing fires.
        if (timeUntilMs <= 0) return;

        int[] thresholds = ExamConfig.getAnnouncementThresholdsMinutes();
        // Integer division rounds down: 119,999 ms gives 1 minute, so a 1-minute threshold is
        // reached anywhere below 120,000 ms.
        long timeUntilMinutes = timeUntilMs / 60000;

        Set<Integer> sent = sentAnnouncements.get(rankId.toLowerCase());
        if (sent == null) {
            sent = new HashSet<Integer>();
            sentAnnouncements.put(rankId.toLowerCase(), sent);
        }

        // Only the nearest threshold reached is announced; larger ones passed meanwhile are marked sent
        int due = -1;
        // Example: with thresholds 30 and 10 unsent and 8 minutes left, both are marked sent and
        // only the 10-minute message goes out.
        for (int threshold : thresholds) {
            if (timeUntilMinutes <= threshold && !sent.contains(threshold)) {
                sent.add(threshold);
                if (due < 0 || threshold < due) due = threshold;
            }
        }
        if (due >= 0) fireAnnouncement(rankId, settings, due, timeUntilMs);
    }

    /**
     * Broadcasts a separator, a headline coloured by threshold bracket (60 and up, 5 to 59, below
     * 5), the requirements, a clickable register command, and, for thresholds of 1 or less, the
     * registration count against minParticipants.
     */
    private void fireAnnouncement(String rankId, ExamConfig.RankExamSettings settings, int thresholdMinutes, long timeUntilMs) {
        String timeStr;
        // Under one minute, fixed text replaces the formatted duration.
        if (timeUntilMs < 60000) {
            timeStr = "less than 1 minute";
        } else {
            timeStr = TimeUtil.formatDuration(timeUntilMs);
        }

        ExamAddonMod.LOGGER.info("Firing " + thresholdMinutes + "m announcement for " + rankId + " exam (starts in " + timeStr + ")");

        ChatUtil.broadcast("\u00a76\u00a7m                                    ");
        if (thresholdMinutes >= 60) {
            ChatUtil.broadcast("\u00a76\u00a7lThe " + settings.displayName + " \u00a76\u00a7lExam begins in \u00a7e\u00a7l" + timeStr + "\u00a76\u00a7l!");
        } else if (thresholdMinutes >= 5) {
            ChatUtil.broadcast("\u00a7e\u00a7lThe " + settings.displayName + " \u00a7e\u00a7lExam begins in \u00a7c\u00a7l" + timeStr + "\u00a7e\u00a7l!");
        } else {
            ChatUtil.broadcast("\u00a7c\u00a7lThe " + settings.displayName + " \u00a7c\u00a7lExam begins in \u00a7e\u00a7l" + timeStr + "\u00a7c\u00a7l! Prepare yourself!");
        }

        String requiresText = "\u00a77Requires: Tier \u00a77" + settings.requiredTier + "\u00a77+";
        if (settings.hasRequiredRank()) {
            requiresText += "\u00a77, Rank: \u00a77" + settings.requiredRank;
        }
        ChatUtil.broadcast(requiresText);

        IChatComponent registerButton = ChatUtil.clickableCommand(
                "\u00a7a\u00a7l[Click to Register]", "/exam register " + settings.rankId,
                EnumChatFormatting.GREEN, "\u00a7aClick to register for the " + settings.displayName + " Exam");
        ChatUtil.broadcastComponent(registerButton);

        // The count line is left out when no scheduler is available; it is shown green when the
        // count meets minParticipants and red otherwise.
        if (thresholdMinutes <= 1) {
            ExamScheduler scheduler =
                    ExamAddonMod.instance.getExamScheduler();
            if (scheduler != null) {
                int registered = scheduler.getRegistrationManager().getRegisteredCount(rankId);
                int min = settings.minParticipants;
                String countColor = registered >= min ? "\u00a7a" : "\u00a7c";
                ChatUtil.broadcast("\u00a77Registered: " + countColor + registered + "\u00a77/\u00a77" + min + " \u00a77required");
            }
        }

        ChatUtil.broadcast("\u00a76\u00a7m                                    ");
    }

    /**
     * True once any threshold has been marked for the rank; every marking comes with a fired
     * announcement.
     */
    public boolean hasFirstAnnouncementFired(String rankId) {
        Set<Integer> sent = sentAnnouncements.get(rankId.toLowerCase());
        return sent != null && !sent.isEmpty();
    }

    /**
     * Lets every threshold fire again for this rank.
     */
    public void clearAnnouncements(String rankId) {
        sentAnnouncements.remove(rankId.toLowerCase());
    }

    public void clearAll() {
        sentAnnouncements.clear();
    }
}
