/*
 * Keeps an in-memory list of exam bans and mirrors it to a pretty-printed JSON file whose location
 * init sets. init must run first: until then banFile is null, so load leaves the list empty and
 * save writes nothing, while ban and unban still change the list. Each ban, and each unban that
 * removes something, rewrites the whole file from the list; isBanned, getAllBans and
 * getBansForPlayer only read the list. A null rankId marks a ban covering every exam, and other
 * rank ids are matched ignoring case.
 */
package com.pelvaro.exams.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvaro.exams.ExamAddonMod;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Manages permanent exam bans per player.
 * A player can be banned from:
 *   - ALL exams (rankId = null)
 *   - A SPECIFIC exam (rankId set)
 * 
 * Stored as JSON in the ban file passed to init().
 */
public class BanManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static File banFile;
    private static final List<BanEntry> bans = new ArrayList<>();

    public static class BanEntry {
        public UUID playerId;
        public String playerName;
        public String rankId; // null = global ban
        public String reason;
        public long banTime;

        public boolean isGlobal() {
            return rankId == null;
        }

        public String getScope() {
            return isGlobal() ? "all exams" : rankId + " exam";
        }
    }

    public static void init(File file) {
        banFile = file;
        load();
    }

    public static void load() {
        // The list is emptied before the existence check, so a missing file leaves no bans in
        // memory and a read or parse error keeps only the entries added before it.
        bans.clear();
        if (banFile == null || !banFile.exists()) return;

        try {
            byte[] bytes = Files.readAllBytes(banFile.toPath());
            String json = new String(bytes, Charset.forName("UTF-8"));
            JsonObject root = GSON.fromJson(json, JsonObject.class);

            if (root != null && root.has("bans")) {
                JsonArray arr = root.getAsJsonArray("bans");
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject obj = arr.get(i).getAsJsonObject();
                    BanEntry entry = new BanEntry();
                    // uuid is required: a missing key or malformed value throws, which ends the
                    // loop and drops this and every later entry. Missing name, rank, reason and
                    // time fall back to "unknown", a global ban, an empty reason and 0.
                    entry.playerId = UUID.fromString(obj.get("uuid").getAsString());
                    entry.playerName = obj.has("name") ? obj.get("name").getAsString() : "unknown";
                    entry.rankId = obj.has("rank") ? obj.get("rank").getAsString() : null;
                    entry.reason = obj.has("reason") ? obj.get("reason").getAsString() : "";
                    entry.banTime = obj.has("time") ? obj.get("time").getAsLong() : 0;
                    bans.add(entry);
                }
            }

            ExamAddonMod.LOGGER.info("Loaded " + bans.size() + " exam ban(s).");
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Error loading bans: " + e.getMessage());
        }
    }

    public static void save() {
        if (banFile == null) return;

        try {
            JsonObject root = new JsonObject();
            JsonArray arr = new JsonArray();

            for (BanEntry entry : bans) {
                JsonObject obj = new JsonObject();
                obj.addProperty("uuid", entry.playerId.toString());
                obj.addProperty("name", entry.playerName);
                // The rank key is written only for scoped bans, so load reads its absence back as
                // null and a global ban survives a save and load.
                if (entry.rankId != null) {
                    obj.addProperty("rank", entry.rankId);
                }
                obj.addProperty("reason", entry.reason);
                obj.addProperty("time", entry.banTime);
                arr.add(obj);
            }

            root.add("bans", arr);

            if (!banFile.getParentFile().exists()) {
                banFile.getParentFile().mkdirs();
            }

            String json = GSON.toJson(root);
            Files.write(banFile.toPath(), json.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Error saving bans: " + e.getMessage());
        }
    }

    /** Ban a player from one exam, or from all exams if rankId is null. Pass null for reason if none. */
    public static void ban(UUID playerId, String playerName, String rankId, String reason) {
        // Remove any existing ban for the same player + scope
        unban(playerId, rankId);

        // Because unban matches rank ids ignoring case, banning for "Alpha" after "alpha" replaces
        // the old entry. When something was removed, the file is written twice: once inside unban
        // and once by the save below.
        BanEntry entry = new BanEntry();
        entry.playerId = playerId;
        entry.playerName = playerName;
        entry.rankId = rankId;
        entry.reason = reason != null ? reason : "";
        entry.banTime = System.currentTimeMillis();
        bans.add(entry);
        save();
    }

    /** Unban a player. Removes the specific ban matching playerId + rankId scope. */
    public static boolean unban(UUID playerId, String rankId) {
        boolean removed = false;
        List<BanEntry> toRemove = new ArrayList<BanEntry>();
        for (BanEntry entry : bans) {
            // Scope must match: a null rankId removes only the global ban and a rank id removes
            // only that rank's ban, so unban(id, null) leaves per-exam bans in place.
            if (entry.playerId.equals(playerId)) {
                if (rankId == null && entry.rankId == null) {
                    toRemove.add(entry);
                } else if (rankId != null && rankId.equalsIgnoreCase(entry.rankId)) {
                    toRemove.add(entry);
                }
            }
        }
        if (!toRemove.isEmpty()) {
            // Matches are collected first and removed after the loop, because removing inside the
            // for-each would throw ConcurrentModificationException.
            bans.removeAll(toRemove);
            removed = true;
            save();
        }
        return removed;
    }

    /** Check if a player is banned from a specific exam (or globally). */
    public static boolean isBanned(UUID playerId, String rankId) {
        for (BanEntry entry : bans) {
            if (entry.playerId.equals(playerId)) {
                // A global ban answers true for any rankId, even null, and a null rankId never
                // matches a scoped ban. For example, with only an "alpha" ban, isBanned(id,
                // "ALPHA") is true and isBanned(id, "beta") is false.
                if (entry.rankId == null) return true;
                if (rankId != null && rankId.equalsIgnoreCase(entry.rankId)) return true;
            }
        }
        return false;
    }

    /** Get all bans. */
    public static List<BanEntry> getAllBans() {
        // A new list, so callers can sort or remove items without changing the stored bans. The
        // BanEntry objects are shared, so editing their fields changes the bans in memory, and the
        // next save writes those edits.
        return new ArrayList<BanEntry>(bans);
    }

    /** Get bans for a specific player. */
    public static List<BanEntry> getBansForPlayer(UUID playerId) {
        List<BanEntry> result = new ArrayList<BanEntry>();
        for (BanEntry entry : bans) {
            if (entry.playerId.equals(playerId)) {
                result.add(entry);
            }
        }
        return result;
    }
}
