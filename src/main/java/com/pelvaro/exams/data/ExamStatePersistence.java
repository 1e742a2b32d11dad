package com.pelvaro.exams.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvaro.exams.ExamAddonMod;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Writes/checks active-state.json files for crash recovery.
 * 
 * Snapshots of the active exam are written to the state file.
 * On clean shutdown the exam is marked "cancelled_shutdown".
 * On startup a leftover file is parsed, affected players are stored
 * for login-time cleanup, and the file is deleted.
 */
public class ExamStatePersistence {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Write the current active exam state to disk for crash recovery.
     */
    public static void writeSnapshot(ExamState.ActiveExam exam) {
        try {
            File dataDir = ExamAddonMod.instance.getDataDir();
            File stateFile = new File(dataDir, "active-state.json");

            JsonObject root = new JsonObject();
            // Format version; recoverFromCrash does not read it.
            root.addProperty("version", 1);
            root.addProperty("timestamp", System.currentTimeMillis());

            JsonObject examObj = new JsonObject();
            examObj.addProperty("rankId", exam.getRankId());
            examObj.addProperty("displayName", exam.getDisplayName());
            examObj.addProperty("phase", exam.getPhase().name());
            examObj.addProperty("startTime", exam.getStartTime());
            // Any status other than "cancelled_shutdown" is treated as a crash on the next
            // startup.
            examObj.addProperty("status", "active");

            // Store player UUIDs
            JsonArray playerArray = new JsonArray();
            for (Map.Entry<UUID, PlayerExamData> entry : exam.getAllPlayers().entrySet()) {
                JsonObject playerObj = new JsonObject();
                playerObj.addProperty("uuid", entry.getKey().toString());
                playerObj.addProperty("name", entry.getValue().getPlayerName());
                playerObj.addProperty("forfeited", entry.getValue().isForfeited());
                playerArray.add(playerObj);
            }
            examObj.add("players", playerArray);

            root.add("exam", examObj);

            String json = GSON.toJson(root);
            Files.write(stateFile.toPath(), json.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Failed to write exam state snapshot: " + e.getMessage());
        }
    }

    /**
     * Write the final state when the server is stopping cleanly.
     * Marks the state as "cancelled_shutdown" so the next startup can detect it
     * without treating it as a crash.
     */
    public static void writeShutdownState(ExamState.ActiveExam exam) {
        try {
            File dataDir = ExamAddonMod.instance.getDataDir();
            File stateFile = new File(dataDir, "active-state.json");

            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            root.addProperty("timestamp", System.currentTimeMillis());

            JsonObject examObj = new JsonObject();
            examObj.addProperty("rankId", exam.getRankId());
            examObj.addProperty("displayName", exam.getDisplayName());
            examObj.addProperty("phase", exam.getPhase().name());
            examObj.addProperty("status", "cancelled_shutdown");

            JsonArray playerArray = new JsonArray();
            for (Map.Entry<UUID, PlayerExamData> entry : exam.getAllPlayers().entrySet()) {
                JsonObject playerObj = new JsonObject();
                playerObj.addProperty("uuid", entry.getKey().toString());
                playerObj.addProperty("name", entry.getValue().getPlayerName());
                playerArray.add(playerObj);
            }
            examObj.add("players", playerArray);

            root.add("exam", examObj);

            String json = GSON.toJson(root);
            Files.write(stateFile.toPath(), json.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Failed to write shutdown state: " + e.getMessage());
        }
    }

    /**
     * Check for an orphaned state file on startup.
     * If found, parse it, log it and store the affected players for login-time cleanup.
     * Then delete the file.
     */
    public static void recoverFromCrash(File stateFile) {
        try {
            if (!stateFile.exists()) return;

            byte[] bytes = Files.readAllBytes(stateFile.toPath());
            String json = new String(bytes, Charset.forName("UTF-8"));
            JsonObject root = GSON.fromJson(json, JsonObject.class);

            // A file with no "exam" object is deleted without recording any players.
            if (root == null || !root.has("exam")) {
                ExamAddonMod.LOGGER.warn("Invalid state file format, deleting.");
                stateFile.delete();
                return;
            }

            JsonObject examObj = root.getAsJsonObject("exam");
            String rankId = examObj.has("rankId") ? examObj.get("rankId").getAsString() : "unknown";
            String phase = examObj.has("phase") ? examObj.get("phase").getAsString() : "unknown";
            // A missing status reads as "unknown" and is reported as a crash.
            String status = examObj.has("status") ? examObj.get("status").getAsString() : "unknown";

            // Only warn on unclean shutdown (crash)
            if ("cancelled_shutdown".equals(status)) {
                // Clean shutdown — just log it quietly
                ExamAddonMod.LOGGER.info("State file from clean shutdown (rank: " + rankId + "). Cleaning up.");
            } else {
                // Crash — log a warning
                ExamAddonMod.LOGGER.warn("Orphaned exam detected! Rank: " + rankId + ", Phase: " + phase);
            }

            // Collect affected players
            Set<UUID> affectedPlayers = new HashSet<UUID>();
            if (examObj.has("players")) {
                JsonArray players = examObj.getAsJsonArray("players");
                for (int i = 0; i < players.size(); i++) {
                    // An element that is not an object throws and falls to the outer catch, which
                    // deletes the file without storing any players.
                    JsonObject playerObj = players.get(i).getAsJsonObject();
                    if (playerObj.has("uuid")) {
                        try {
                            // A malformed uuid skips only that player.
                            UUID uuid = UUID.fromString(playerObj.get("uuid").getAsString());
                            affectedPlayers.add(uuid);
                            String name = playerObj.has("name") ? playerObj.get("name").getAsString() : "unknown";
                            ExamAddonMod.LOGGER.info("  Affected player: " + name + " (" + uuid + ")");
                        } catch (IllegalArgumentException e) {
                            // Invalid UUID, skip
                        }
                    }
                }
            }

            // Store affected players in ExamState for login-time cleanup
            ExamState state = ExamState.getInstance();
            // ExamState.init() must have run first, or the players are dropped while the file is
            // still deleted below.
            if (state != null && !affectedPlayers.isEmpty()) {
                state.addOrphanedPlayers(affectedPlayers);
                ExamAddonMod.LOGGER.info("Stored " + affectedPlayers.size() + " players for login-time cleanup.");
            }

            // Delete the state file
            stateFile.delete();
            ExamAddonMod.LOGGER.info("Orphaned state file cleaned up.");
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Error recovering from crash: " + e.getMessage());
            e.printStackTrace();
            // Delete the state file anyway to prevent repeated failures
            try {
                // Deleted even after a failure so the same bad file is not processed on every
                // startup.
                stateFile.delete();
            } catch (Exception e2) {
                // Ignore
            }
        }
    }

    /**
     * Clear the state file during clean shutdown.
     */
    public static void clearStateFile() {
        try {
            File dataDir = ExamAddonMod.instance.getDataDir();
            File stateFile = new File(dataDir, "active-state.json");
            if (stateFile.exists()) {
                stateFile.delete();
            }
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Failed to clear state file: " + e.getMessage());
        }
    }
}
