/*
 * Writes one JSON audit file per finished exam into an exam-logs folder under the mod's data
 * directory. The file is named from the rank id and the current local time to the second. It
 * records the exam's rank, name and start time, the given winner names, and a row for each
 * participant in the exam's player map. Any failure is logged rather than thrown.
 */
package com.pelvaro.exams.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.pelvaro.exams.ExamAddonMod;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Writes exam result log files for audit trail.
 * 
 * Creates files in the exam-logs directory: exam-log-{rank}-{timestamp}.json
 * Records winners, duration, and per-participant details.
 */
public class ExamResult {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Write an exam result log file.
     * @param exam The completed active exam
     * @param winners List of winner display names
     */
    public static void writeLog(ExamState.ActiveExam exam, List<String> winners) {
        try {
            File dataDir = ExamAddonMod.instance.getDataDir();
            File logDir = new File(dataDir, "exam-logs");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            // Second resolution: a second log for the same rank within the same second gets the
            // same name, and Files.write replaces the earlier file.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String timestamp = sdf.format(new Date());

            File logFile = new File(logDir, "exam-log-" + exam.getRankId() + "-" + timestamp + ".json");

            JsonObject root = new JsonObject();
            root.addProperty("rank", exam.getRankId());
            root.addProperty("displayName", exam.getDisplayName());
            root.addProperty("startTime", exam.getStartTime());
            // endTime and duration each read the clock, in epoch milliseconds. Duration is now
            // minus the exam's construction time: an exam built at 1000 and logged at 61000
            // records 60000.
            root.addProperty("endTime", System.currentTimeMillis());
            root.addProperty("duration", System.currentTimeMillis() - exam.getStartTime());

            // Winners
            JsonArray winnersArr = new JsonArray();
            for (String winner : winners) {
                winnersArr.add(new JsonPrimitive(winner));
            }
            root.add("winners", winnersArr);

            // All participants with stats
            JsonArray playersArr = new JsonArray();
            // Every participant in the map is written, including eliminated and forfeited ones.
            // The map is the exam's live ConcurrentHashMap, so iterating it here does not fail if
            // it changes meanwhile.
            for (Map.Entry<UUID, PlayerExamData> entry : exam.getAllPlayers().entrySet()) {
                PlayerExamData data = entry.getValue();
                JsonObject playerObj = new JsonObject();
                playerObj.addProperty("uuid", entry.getKey().toString());
                playerObj.addProperty("name", data.getPlayerName());
                playerObj.addProperty("writtenScore", data.getScorePercent());
                playerObj.addProperty("writtenPassed", data.isWrittenExamPassed());
                playerObj.addProperty("tournamentWins", data.getMatchesWon());
                playerObj.addProperty("eliminated", data.isEliminated());
                playerObj.addProperty("forfeited", data.isForfeited());
                playersArr.add(playerObj);
            }
            root.add("players", playersArr);

            // Participant count
            root.addProperty("participantCount", exam.getPlayerCount());

            String json = GSON.toJson(root);
            // UTF-8 keeps player and display names with non-ASCII letters intact.
            Files.write(logFile.toPath(), json.getBytes(Charset.forName("UTF-8")));

            ExamAddonMod.LOGGER.info("Exam result log written: " + logFile.getName());
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Failed to write exam result log: " + e.getMessage());
        }
    }
}
