/*
 * Tracks which players have signed up for each rank exam, keyed by the lowercased rank id, and
 * saves that roster to registrations.json in the data directory. A rank is opened, then locked,
 * then cleared. register runs the eligibility checks, and unregister is refused once the rank is
 * locked. registrations and playerNames are changed together, and each successful change is
 * written to disk. Open and locked status live only in memory, so after init reloads the file no
 * rank accepts sign-ups until it is opened again.
 */
package com.pelvaro.exams.registration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.data.BanManager;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.util.PlayerUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import pelvaro.Mathioks.Ranks.NarutoRank;

import net.minecraft.entity.player.EntityPlayerMP;

public class RegistrationManager {

    /**
     * Pretty printing keeps the saved file indented and readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Maps a rank key to the UUIDs registered for it; register scans every entry so that a player
     * holds only one registration at a time.
     */
    private final Map<String, Set<UUID>> registrations = new HashMap<String, Set<UUID>>();

    /**
     * A parallel map from rank key to each player's name as of sign-up, used for display lists,
     * for the saved file and to find players again in revalidateRegistrations.
     */
    private final Map<String, Map<UUID, String>> playerNames = new HashMap<String, Map<UUID, String>>();

    /**
     * Ranks currently accepting sign-ups; this set is not saved to disk.
     */
    private final Set<String> openRegistrations = new HashSet<String>();

    /**
     * Ranks locked before the exam; a lock blocks both register and unregister, and this set is
     * not saved.
     */
    private final Set<String> lockedRegistrations = new HashSet<String>();

    /**
     * Null until init runs; while it is null, saving and loading do nothing.
     */
    private File dataDir;

    /**
     * Must be called before any registration is saved; it loads an existing file and replaces the
     * in-memory roster of every rank the file contains.
     */
    public void init(File dataDir) {
        this.dataDir = dataDir;
        loadRegistrations();
    }

    /**
     * Opening removes any lock and creates empty collections only when the rank has none, so
     * players already registered (for example, from the loaded file) stay registered. Nothing is
     * saved here.
     */
    public void openRegistration(String rankId) {
        String key = rankId.toLowerCase();
        openRegistrations.add(key);
        lockedRegistrations.remove(key);
        if (!registrations.containsKey(key)) {
            registrations.put(key, new HashSet<UUID>());
            playerNames.put(key, new HashMap<UUID, String>());
        }
        ExamAddonMod.LOGGER.info("Registration opened for " + rankId);
    }

    /**
     * Stops both sign-ups and withdrawals for the rank; the roster is kept and nothing is saved.
     */
    public void lockRegistration(String rankId) {
        String key = rankId.toLowerCase();
        openRegistrations.remove(key);
        lockedRegistrations.add(key);
        ExamAddonMod.LOGGER.info("Registration locked for " + rankId);
    }

    /**
     * Drops all state for the rank, roster included, and rewrites the file so the cleared roster
     * does not return on the next load.
     */
    public void clearRegistration(String rankId) {
        String key = rankId.toLowerCase();
        openRegistrations.remove(key);
        lockedRegistrations.remove(key);
        registrations.remove(key);
        playerNames.remove(key);
        saveRegistrations();
        ExamAddonMod.LOGGER.info("Registration cleared for " + rankId);
    }

    public boolean isRegistrationOpen(String rankId) {
        return openRegistrations.contains(rankId.toLowerCase());
    }

    /**
     * Returns null on success, otherwise a reason to show the player. Checks run in order and the
     * first failure wins, so nothing is changed or saved unless every check passes.
     */
    public String register(EntityPlayerMP player, String rankId) {
        String key = rankId.toLowerCase();

        if (!openRegistrations.contains(key)) {
            return "Registration is not currently open for this exam.";
        }

        if (lockedRegistrations.contains(key)) {
            return "Registration is locked \u2014 the exam is about to start.";
        }

        // Settings are looked up with the rank id as given, while roster keys are lowercased; the
        // ban and rank checks below use settings.rankId.
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings == null) return "Unknown rank: " + rankId;

        UUID playerId = player.func_110124_au();

        if (BanManager.isBanned(playerId, settings.rankId)) {
            return "You are banned from this exam.";
        }

        if (ExamState.getInstance().isPlayerInExam(playerId)) {
            return "You are already in an active exam.";
        }

        Set<UUID> registered = registrations.get(key);
        if (registered != null && registered.contains(playerId)) {
            return "You are already registered for this exam.";
        }

        // A UUID found under any other rank key, whether open, locked or closed, blocks this
        // sign-up.
        for (Map.Entry<String, Set<UUID>> entry : registrations.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().contains(playerId)) {
                return "You are already registered for another exam (" + entry.getKey() + ").";
            }
        }

        int playerTier = PlayerUtil.getPlayerTier(player);
        if (playerTier < settings.requiredTier) {
            return "You need tier " + settings.requiredTier + " or higher (you are tier " + playerTier + ").";
        }

        // When a required rank is set, the player's rank id must match it, ignoring case, in
        // addition to the tier minimum.
        if (settings.hasRequiredRank()) {
            String playerRankId = PlayerUtil.getPlayerRankId(player);
            if (!playerRankId.equalsIgnoreCase(settings.requiredRank)) {
                return "You must be rank " + settings.requiredRank + " (you are " + playerRankId + ").";
            }
        }

        NarutoRank playerRank = PlayerUtil.getPlayerRank(player);
        NarutoRank targetRank = NarutoRank.fromId(settings.rankId);
        // Rejects players whose current rank tier is at or above the target rank's tier; this
        // check is skipped when settings.rankId maps to no NarutoRank.
        if (targetRank != null && playerRank.getTier() >= targetRank.getTier()) {
            return "You already hold this rank or higher.";
        }

        // The set and name map are created on demand, so a rank without them still accepts the
        // sign-up.
        if (registered == null) {
            registered = new HashSet<UUID>();
            registrations.put(key, registered);
        }
        registered.add(playerId);

        Map<UUID, String> names = playerNames.get(key);
        if (names == null) {
            names = new HashMap<UUID, String>();
            playerNames.put(key, names);
        }
        // The name stored at sign-up is the one revalidateRegistrations later uses to find the
        // player.
        names.put(playerId, player.func_70005_c_());

        saveRegistrations();
        return null;
    }

    /**
     * Returns null on success or a reason. Only a lock blocks withdrawal, so it still works while
     * the rank is closed or has never been opened.
     */
    public String unregister(UUID playerId, String rankId) {
        String key = rankId.toLowerCase();

        if (lockedRegistrations.contains(key)) {
            return "Registration is locked \u2014 the exam is about to start. You cannot unregister.";
        }

        Set<UUID> registered = registrations.get(key);
        if (registered == null || !registered.contains(playerId)) {
            return "You are not registered for this exam.";
        }

        registered.remove(playerId);

        Map<UUID, String> names = playerNames.get(key);
        if (names != null) names.remove(playerId);

        saveRegistrations();
        return null;
    }

    public int getRegisteredCount(String rankId) {
        Set<UUID> registered = registrations.get(rankId.toLowerCase());
        return registered != null ? registered.size() : 0;
    }

    /**
     * Returns a copy, so callers can iterate over or change it without touching the roster.
     */
    public Set<UUID> getRegisteredPlayers(String rankId) {
        Set<UUID> registered = registrations.get(rankId.toLowerCase());
        return registered != null ? new HashSet<UUID>(registered) : new HashSet<UUID>();
    }

    /**
     * Returns a copy of the stored names; the order follows the HashMap and is not stable.
     */
    public List<String> getRegisteredNames(String rankId) {
        Map<UUID, String> names = playerNames.get(rankId.toLowerCase());
        if (names == null) return new ArrayList<String>();
        return new ArrayList<String>(names.values());
    }

    /**
     * Rechecks every registrant against the current settings and returns the names of those
     * dropped. A player not found by stored name is dropped, as is one who fails the tier,
     * required-rank or held-rank check or is now banned. An unknown rank or missing settings
     * returns an empty list and changes nothing.
     */
    public List<String> revalidateRegistrations(String rankId) {
        String key = rankId.toLowerCase();
        Set<UUID> registered = registrations.get(key);
        if (registered == null) return new ArrayList<String>();

        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings == null) return new ArrayList<String>();

        // Removals are collected and applied after the loop, because removing from the set while
        // iterating over it would throw ConcurrentModificationException.
        List<String> removed = new ArrayList<String>();
        List<UUID> toRemove = new ArrayList<UUID>();

        for (UUID playerId : registered) {
            // The lookup uses the stored name, not the UUID; when no name is stored, the UUID
            // prefix from getPlayerName is searched for instead.
            EntityPlayerMP player = PlayerUtil.getPlayerByName(getPlayerName(rankId, playerId));

            if (player == null) {
                toRemove.add(playerId);
                // A player who cannot be found is reported by stored name or UUID prefix, since
                // there is no entity to ask for a name.
                removed.add(getPlayerName(rankId, playerId));
                continue;
            }

            int playerTier = PlayerUtil.getPlayerTier(player);
            if (playerTier < settings.requiredTier) {
                toRemove.add(playerId);
                removed.add(player.func_70005_c_());
                continue;
            }

            if (settings.hasRequiredRank()) {
                String playerRankId = PlayerUtil.getPlayerRankId(player);
                if (!playerRankId.equalsIgnoreCase(settings.requiredRank)) {
                    toRemove.add(playerId);
                    removed.add(player.func_70005_c_());
                    continue;
                }
            }

            NarutoRank playerRank = PlayerUtil.getPlayerRank(player);
            NarutoRank targetRank = NarutoRank.fromId(settings.rankId);
            if (targetRank != null && playerRank.getTier() >= targetRank.getTier()) {
                toRemove.add(playerId);
                removed.add(player.func_70005_c_());
                continue;
            }

            // Also remove if banned from this rank since registration
            if (BanManager.isBanned(playerId, settings.rankId)) {
                toRemove.add(playerId);
                removed.add(player.func_70005_c_());
            }
        }

        for (UUID id : toRemove) {
            registered.remove(id);
            Map<UUID, String> names = playerNames.get(key);
            if (names != null) names.remove(id);
        }

        // The file is rewritten only when at least one player was dropped.
        if (!toRemove.isEmpty()) saveRegistrations();
        return removed;
    }

    /**
     * When no name is stored, returns the first 8 characters of the UUID string, which form its
     * first hex group in the 8-4-4-4-12 text form.
     */
    private String getPlayerName(String rankId, UUID playerId) {
        Map<UUID, String> names = playerNames.get(rankId.toLowerCase());
        if (names != null && names.containsKey(playerId)) {
            return names.get(playerId);
        }
        return playerId.toString().substring(0, 8);
    }

    /**
     * Rewrites the whole file from memory: one JSON property per rank key, each holding an array
     * of objects with "uuid" and "name", and "unknown" for a missing name. Errors are logged, not
     * thrown, so callers cannot tell that a write failed.
     */
    private void saveRegistrations() {
        if (dataDir == null) return;
        try {
            File file = new File(dataDir, "registrations.json");
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Set<UUID>> entry : registrations.entrySet()) {
                JsonArray arr = new JsonArray();
                Map<UUID, String> names = playerNames.get(entry.getKey());
                for (UUID playerId : entry.getValue()) {
                    JsonObject playerObj = new JsonObject();
                    playerObj.addProperty("uuid", playerId.toString());
                    String name = names != null ? names.get(playerId) : null;
                    playerObj.addProperty("name", name != null ? name : "unknown");
                    arr.add(playerObj);
                }
                root.add(entry.getKey(), arr);
            }
            String json = GSON.toJson(root);
            // Files.write with no options creates or truncates the file, so ranks removed from
            // memory also disappear from disk.
            Files.write(file.toPath(), json.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Failed to save registrations: " + e.getMessage());
        }
    }

    /**
     * Rebuilds each rank's set and name map from the file, taking the rank keys exactly as
     * written, without lowercasing them. A missing file is a silent no-op.
     */
    private void loadRegistrations() {
        if (dataDir == null) return;
        File file = new File(dataDir, "registrations.json");
        if (!file.exists()) return;

        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String json = new String(bytes, Charset.forName("UTF-8"));
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(json).getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                String rankKey = entry.getKey();
                JsonArray arr = entry.getValue().getAsJsonArray();
                Set<UUID> registered = new HashSet<UUID>();
                Map<UUID, String> names = new HashMap<UUID, String>();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject playerObj = arr.get(i).getAsJsonObject();
                    // An entry with a missing or malformed uuid is skipped on its own, and a
                    // missing name becomes "unknown".
                    try {
                        UUID uuid = UUID.fromString(playerObj.get("uuid").getAsString());
                        String name = playerObj.has("name") ? playerObj.get("name").getAsString() : "unknown";
                        registered.add(uuid);
                        names.put(uuid, name);
                    } catch (Exception e) {
                        // Skip corrupted entries
                    }
                }
                // put replaces any in-memory roster this rank already had.
                registrations.put(rankKey, registered);
                playerNames.put(rankKey, names);
            }

            ExamAddonMod.LOGGER.info("Loaded registrations for " + registrations.size() + " rank(s).");
        } catch (Exception e) {
            ExamAddonMod.LOGGER.error("Failed to load registrations: " + e.getMessage());
        }
    }
}
