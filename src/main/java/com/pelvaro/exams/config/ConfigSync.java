package com.pelvaro.exams.config;

import com.pelvaro.exams.ExamAddonMod;

import java.util.ArrayList;
import java.util.List;

import pelvaro.Mathioks.Ranks.NarutoRank;

/**
 * Checks the rank registry against the loaded exam settings.
 */
public class ConfigSync {

    /**
     * Logs any ranks that have no exam settings yet.
     */
    public static void syncRankRegistry() {
        // This only logs and never adds settings. loadConfig stores every non-VILLAGER rank, so
        // this list is non-empty only if it runs before loading or after loading stopped early.
        List<String> missingRanks = new ArrayList<String>();
        for (NarutoRank rank : NarutoRank.values()) {
            if (rank == NarutoRank.VILLAGER) continue; // No exam for default rank
            String rankId = rank.getId();
            ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
            if (settings == null) {
                missingRanks.add(rankId);
            }
        }

        if (!missingRanks.isEmpty()) {
            ExamAddonMod.LOGGER.info(
                "Found " + missingRanks.size() + " new ranks not in config. They will be auto-generated on next config save.");
            for (String rankId : missingRanks) {
                ExamAddonMod.LOGGER.info("  New rank: " + rankId);
            }
        }
    }
}
