/*
 * Implements the admin sub-commands of /exam, each as a static method that reads its positional
 * arguments, validates them and replies to the sender with a formatted chat message. The methods
 * are coordinators that hold no state of their own. They act through the shared ExamState
 * singleton (running exams and their per-player data), the scheduler reached via
 * ExamAddonMod.instance (registrations and next run times), ExamConfig (per-rank settings, which
 * setloc and set write to) and BanManager. Starting an exam builds an ActiveExam from resolved
 * participants, registers it in ExamState and only then launches the written phase. Stop, kick and
 * forcewin reach into that same ActiveExam and its tournament or match manager.
 */
package com.pelvaro.exams.commands;

import com.mojang.authlib.GameProfile;
import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.config.QuestionConfig;
import com.pelvaro.exams.data.BanManager;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.data.PlayerExamData;
import com.pelvaro.exams.phase1.WrittenExamManager;
import com.pelvaro.exams.phase2.MatchManager;
import com.pelvaro.exams.phase2.TournamentManager;
import com.pelvaro.exams.scheduling.ExamScheduler;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.PlayerUtil;
import com.pelvaro.exams.util.TeleportUtil;
import com.pelvaro.exams.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/**
 * Handles admin-only sub-commands: start, stop, cancel, reschedule, setloc, set,
 * kick, ban, unban, debug, forcewin, reload.
 */
public class AdminCommands {

    /**
     * Participants come either from the names given after the rank or, when none are given, from
     * the scheduler's registrations for that rank filtered to those currently online. Every
     * failure path replies and returns before any exam state is created.
     */
    public static void start(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cUsage: /exam start <rank> [player1 player2 ...]"));
            return;
        }

        // args[0] is used as typed for lookups, while later calls use settings.rankId, the id
        // stored in the resolved settings.
        String rankId = args[0];
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings == null) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUnknown rank: " + rankId));
            return;
        }

        ExamState state = ExamState.getInstance();
        // Only one exam per rank may run at a time; a second start for the same rank is refused
        // here rather than replacing the running one.
        if (state.isExamActive(rankId)) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cAn exam for " + settings.displayName + " is already running!"));
            return;
        }

        // Determine participants
        List<EntityPlayerMP> participants = new ArrayList<EntityPlayerMP>();

        // Any extra argument switches to explicit mode, so the registration list is ignored even
        // if some of the named players cannot be found.
        if (args.length > 1) {
            // Specific players by name
            for (int i = 1; i < args.length; i++) {
                // Unknown or offline names only produce a warning; the remaining found players
                // still count toward the minimum below.
                EntityPlayerMP p = PlayerUtil.getPlayerByName(args[i]);
                if (p != null) {
                    participants.add(p);
                } else {
                    sender.func_145747_a(new ChatComponentText(
                            "\u00a7eWarning: Player not found: " + args[i]));
                }
            }
        } else {
            // Use registered players that are online
            ExamScheduler scheduler = ExamAddonMod.instance.getExamScheduler();
            // A missing scheduler is checked only in the registration branch, because explicit
            // names do not need it.
            if (scheduler == null) {
                // Without a scheduler there are no registrations, so players must be named
                sender.func_145747_a(new ChatComponentText(
                        "\u00a7cUsage: /exam start <rank> <player1> [player2] [player3] ..."));
                return;
            }
            // Both a null set and an empty set mean nobody registered, and both stop the start
            // with the same usage hint.
            Set<UUID> registered = scheduler.getRegistrationManager().getRegisteredPlayers(rankId);
            if (registered == null || registered.isEmpty()) {
                sender.func_145747_a(new ChatComponentText(
                        "\u00a7cNo players registered. Usage: /exam start <rank> [player1 player2 ...]"));
                return;
            }
            for (UUID playerId : registered) {
                // Registered players who are offline are skipped silently; only the case where
                // none at all are online is reported.
                EntityPlayerMP p = getOnlinePlayer(playerId);
                if (p != null) {
                    participants.add(p);
                }
            }
            if (participants.isEmpty()) {
                sender.func_145747_a(new ChatComponentText(
                        "\u00a7cNo registered players are currently online."));
                return;
            }
        }

        // Check minimum participants
        if (participants.size() < settings.minParticipants) {
            // Example: with minParticipants 3 and two usable players, the sender sees 2/3, the
            // whole server gets a cancellation broadcast, and no ActiveExam is created.
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cNot enough participants: \u00a7c" + participants.size()
                    + "\u00a7c/" + settings.minParticipants + " \u00a7crequired."));
            ChatUtil.broadcast(
                    "\u00a7c\u00a7lThe " + settings.displayName + " \u00a7c\u00a7lExam has been cancelled: "
                    + "\u00a7c\u00a7lnot enough participants (\u00a7c\u00a7l"
                    + participants.size() + "\u00a7c\u00a7l/" + settings.minParticipants + "\u00a7c\u00a7l).");
            return;
        }

        // Create active exam
        ExamState.ActiveExam exam = new ExamState.ActiveExam(settings.rankId, settings.displayName);

        // Each participant gets a fresh PlayerExamData keyed by their UUID, so any earlier
        // per-exam data is not carried into this run.
        for (EntityPlayerMP p : participants) {
            PlayerExamData data = new PlayerExamData(p.func_110124_au(), p.func_70005_c_());
            exam.addPlayer(p.func_110124_au(), data);
        }

        // Register exam and start written phase
        state.startExam(settings.rankId, exam);
        // The exam has already been registered in ExamState at this point, so the written phase
        // starts on an exam that other lookups can already find by rank.
        WrittenExamManager writtenManager = new WrittenExamManager(exam, settings);
        exam.setWrittenExamManager(writtenManager);
        writtenManager.start();

        // Tell the scheduler about the manual start
        ExamScheduler schedulerInstance = ExamAddonMod.instance.getExamScheduler();
        // The scheduler is told about the manual start only after the written phase has begun;
        // without a scheduler the start still proceeds.
        if (schedulerInstance != null) {
            schedulerInstance.onManualStart(settings.rankId);
        }

        // Ops receive a separate notice naming who started the exam; the sender gets a shorter
        // confirmation below.
        ChatUtil.notifyOps("Exam for " + settings.displayName + " started by "
                + sender.func_70005_c_() + " with " + participants.size() + " player(s).");
        sender.func_145747_a(new ChatComponentText(
                "\u00a7aStarted " + settings.displayName + " exam with " + participants.size() + " participant(s)."));
    }

    /**
     * Force-stops a running exam for a rank. The tournament phase is delegated to its manager;
     * every other phase is cleaned up here by messaging and teleporting online players and then
     * ending the exam.
     */
    public static void stop(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUsage: /exam stop <rank>"));
            return;
        }

        String rankId = args[0];
        ExamState state = ExamState.getInstance();
        // getActiveExam returning null covers both an unknown rank and a known rank with nothing
        // running.
        ExamState.ActiveExam exam = state.getActiveExam(rankId);
        if (exam == null) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cNo active exam for rank: " + rankId));
            return;
        }

        // The count is read before cleanup, so the reply reports how many players the exam held
        // when the stop began.
        int playerCount = exam.getPlayerCount();

        // The tournament branch requires a non-null manager. A tournament-phase exam without one
        // falls through to the generic cleanup instead.
        if (exam.getPhase() == ExamState.ExamPhase.TOURNAMENT
                && exam.getTournamentManager() != null) {
            // Use forceEnd to properly clean up tournament/match state
            exam.getTournamentManager().forceEnd();
        } else {
            // Teleport players to spawn and clean up for non-tournament phases
            List<EntityPlayerMP> players = exam.getOnlinePlayers();
            // Only online players are messaged and teleported; offline participants are left as
            // they are.
            for (EntityPlayerMP player : players) {
                ChatUtil.sendMessage(player, "\u00a7cThe \u00a7c" + exam.getDisplayName()
                        + " \u00a7cExam has been force-stopped by an administrator.");
                TeleportUtil.teleportToSpawn(player);
            }
            // endExam runs only in the non-tournament branch; in the tournament branch ending the
            // exam is left to forceEnd.
            state.endExam(rankId);
        }

        // The reply says all counted players returned to spawn, but the number comes from
        // getPlayerCount and includes any offline players that were skipped.
        sender.func_145747_a(new ChatComponentText(
                "\u00a7aExam for \u00a7a" + exam.getDisplayName() + " \u00a7ahas been force-stopped. "
                + "\u00a7a" + playerCount + " \u00a7aplayer(s) returned to spawn."));
    }

    /**
     * Cancels the next scheduled run of a rank that is not currently running. A running exam must
     * be stopped with /exam stop instead, which this method tells the sender.
     */
    public static void cancel(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUsage: /exam cancel <rank>"));
            return;
        }

        String rankId = args[0];
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings == null) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUnknown rank: " + rankId));
            return;
        }

        ExamState state = ExamState.getInstance();
        if (state.isExamActive(rankId)) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cAn exam is currently running for " + settings.displayName
                    + ". Use \u00a7e/exam stop " + rankId + "\u00a7c to stop it."));
            return;
        }

        // Unlike start, cancel cannot work without the scheduler, so a missing one is an error
        // here.
        ExamScheduler scheduler = ExamAddonMod.instance.getExamScheduler();
        if (scheduler == null) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cScheduler not initialized."));
            return;
        }

        // The registered names are read before cancelScheduled runs, so the count in the reply
        // reflects registrations as they stood before cancelling.
        List<String> names = scheduler.getRegistrationManager().getRegisteredNames(settings.rankId);

        // Cancel the scheduled exam
        scheduler.cancelScheduled(settings.rankId);

        // Announce cancellation
        ChatUtil.broadcast("\u00a7c\u00a7lThe upcoming " + settings.displayName
                + " \u00a7c\u00a7lExam has been cancelled by an administrator.");

        // The public broadcast goes out before this private confirmation; both are sent regardless
        // of how many players had registered.
        sender.func_145747_a(new ChatComponentText(
                "\u00a7aCancelled the upcoming \u00a7a" + settings.displayName
                + " \u00a7aexam. \u00a7a" + names.size() + " \u00a7aregistration(s) cleared."));
    }

    /**
     * Sets a new future time for a rank's next scheduled exam from a date and a time given as
     * separate arguments.
     */
    public static void reschedule(ICommandSender sender, String[] args) {
        // At least three arguments are needed because the rank, the date and the time arrive as
        // separate tokens.
        if (args.length < 3) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cUsage: /exam reschedule <rank> <yyyy-MM-dd HH:mm>"));
            return;
        }

        String rankId = args[0];
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings == null) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUnknown rank: " + rankId));
            return;
        }

        // Rejoin datetime args
        StringBuilder dtBuilder = new StringBuilder();
        // Tokens from index 1 onward are joined with single spaces. Example: date token
        // "yyyy-MM-dd" and time token "HH:mm" become "yyyy-MM-dd HH:mm", the form the parser
        // expects.
        for (int i = 1; i < args.length; i++) {
            if (i > 1) dtBuilder.append(" ");
            dtBuilder.append(args[i]);
        }
        String datetime = dtBuilder.toString();

        // A non-positive result from parseDatetime is treated as a parse failure.
        long newTime = TimeUtil.parseDatetime(datetime);
        if (newTime <= 0) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cInvalid datetime format. Use: yyyy-MM-dd HH:mm"));
            return;
        }
        // Times equal to now are rejected along with earlier ones, so the new time must be
        // strictly in the future.
        if (newTime <= System.currentTimeMillis()) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cThe specified time is in the past."));
            return;
        }

        ExamScheduler scheduler = ExamAddonMod.instance.getExamScheduler();
        if (scheduler == null) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cScheduler not initialized."));
            return;
        }

        // The scheduler is looked up only after the input is fully validated, so bad input is
        // reported even when no scheduler exists.
        scheduler.reschedule(settings.rankId, newTime);

        // The countdown is computed from a second clock read, so it can be slightly shorter than
        // at validation time.
        sender.func_145747_a(new ChatComponentText(
                "\u00a7aRescheduled " + settings.displayName + " exam to "
                + TimeUtil.formatDatetime(newTime) + " (in "
                + TimeUtil.formatDuration(newTime - System.currentTimeMillis()) + ")"));
    }

    /**
     * Stores the calling player's current position as one of five named exam locations for a
     * single rank or for every configured rank. It needs a player sender because the position
     * comes from the sender entity.
     */
    public static void setLoc(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText("\u00a7cThis command must be run by a player."));
            return;
        }
        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cUsage: /exam setloc <rank|all> <written|view|fighter1|fighter2|fighter3>"));
            return;
        }

        EntityPlayerMP player = (EntityPlayerMP) sender;
        String rankArg = args[0];
        String type = args[1].toLowerCase();

        // Map type to config key
        String configKey;
        // The location type is lower-cased before the switch, so "Written" and "WRITTEN" map to
        // the same config key; any other word is rejected before anything is saved.
        switch (type) {
            case "written":  configKey = "Exam1Location"; break;
            case "view":     configKey = "Exam2ViewLocation"; break;
            case "fighter1": configKey = "Exam2Fighter1Location"; break;
            case "fighter2": configKey = "Exam2Fighter2Location"; break;
            case "fighter3": configKey = "Exam2Fighter3Location"; break;
            default:
                sender.func_145747_a(new ChatComponentText(
                        "\u00a7cInvalid type. Use: written, view, fighter1, fighter2, fighter3"));
                return;
        }

        // The position is formatted once from the player's coordinates and dimension and reused
        // for every rank in the "all" case.
        String locStr = TeleportUtil.formatLocation(
                player.field_70165_t, player.field_70163_u, player.field_70161_v,
                player.field_71093_bK);

        // "all" is matched case-insensitively and takes priority over any rank whose id is "all".
        if ("all".equalsIgnoreCase(rankArg)) {
            // Set for all configured ranks
            int count = 0;
            // The count includes only ranks for which setValue returned true. Example: with four
            // ranks where one save fails, the reply reports 3 rank(s).
            for (ExamConfig.RankExamSettings settings : ExamConfig.getAllSettings().values()) {
                if (ExamConfig.setValue(settings.rankId, configKey, locStr)) {
                    count++;
                }
            }
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7aSet " + type + " location to " + locStr + " for " + count + " rank(s)."));
        } else {
            // In the single-rank branch an unknown rank is reported before any write is attempted.
            ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankArg);
            if (settings == null) {
                sender.func_145747_a(new ChatComponentText("\u00a7cUnknown rank: " + rankArg));
                return;
            }
            if (ExamConfig.setValue(settings.rankId, configKey, locStr)) {
                sender.func_145747_a(new ChatComponentText(
                        "\u00a7aSet " + type + " location for " + settings.displayName + " to " + locStr));
            } else {
                sender.func_145747_a(new ChatComponentText("\u00a7cFailed to save location."));
            }
        }
    }

    /**
     * Writes an arbitrary config key for one rank. The key is passed through unchecked, and
     * ExamConfig.setValue decides whether the write succeeds.
     */
    public static void set(ICommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cUsage: /exam set <rank> <key> <value>"));
            return;
        }

        String rankId = args[0];
        String key = args[1];
        // Rejoin remaining args for value
        StringBuilder valueBuilder = new StringBuilder();
        // Everything after the key is joined with single spaces, so a value may contain spaces.
        // Example: "/exam set r Name Big Test" stores "Big Test".
        for (int i = 2; i < args.length; i++) {
            if (i > 2) valueBuilder.append(" ");
            valueBuilder.append(args[i]);
        }
        String value = valueBuilder.toString();

        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings == null) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUnknown rank: " + rankId));
            return;
        }

        // The reply echoes key and value only on success. A false return gives one generic failure
        // message whether the key is unknown or the save failed.
        if (ExamConfig.setValue(settings.rankId, key, value)) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7aSet " + key + " = " + value + " for " + settings.displayName));
        } else {
            sender.func_145747_a(new ChatComponentText("\u00a7cFailed to set config value."));
        }
    }

    /**
     * Removes an online player from whatever exam they are in. The player stays in the exam's
     * player data but is flagged forfeited and is neither a fighter nor a spectator.
     */
    public static void kick(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUsage: /exam kick <player>"));
            return;
        }

        String targetName = args[0];
        EntityPlayerMP target = PlayerUtil.getPlayerByName(targetName);
        if (target == null) {
            sender.func_145747_a(new ChatComponentText("\u00a7cPlayer not found: " + targetName));
            return;
        }

        ExamState state = ExamState.getInstance();
        // The exam is found from the player's UUID, so the admin does not need to name the rank.
        ExamState.ActiveExam exam = state.getPlayerExam(target.func_110124_au());
        if (exam == null) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7c" + targetName + " is not in any active exam."));
            return;
        }

        // Handle tournament-specific cleanup
        if (exam.getPhase() == ExamState.ExamPhase.TOURNAMENT) {
            // In the tournament phase the kick is reported as a disconnect first, before the
            // player's flags change.
            TournamentManager tm = exam.getTournamentManager();
            if (tm != null) {
                tm.reportDisconnect(target.func_110124_au());
            }
        }

        // Mark player as forfeited
        PlayerExamData data = exam.getPlayerData(target.func_110124_au());
        // All three flags are set together, so the player cannot end up counted as forfeited while
        // still marked as fighter or spectator.
        if (data != null) {
            data.setForfeited(true);
            data.setFighter(false);
            data.setSpectator(false);
        }

        // The target is messaged and teleported even if no PlayerExamData was found for them.
        ChatUtil.sendMessage(target, "\u00a7cYou have been removed from the exam by an administrator.");
        TeleportUtil.teleportToSpawn(target);

        sender.func_145747_a(new ChatComponentText(
                "\u00a7aKicked " + targetName + " from the " + exam.getDisplayName() + " exam."));
    }

    /**
     * Bans a player from one rank's exams or, with no rank given, from all exams. The UUID is
     * resolved from the online player list or, failing that, from the server's cached profiles, so
     * offline players who have joined before can be banned too.
     */
    public static void ban(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUsage: /exam ban <player> [rank]"));
            return;
        }

        String targetName = args[0];
        // A missing second argument leaves rankId null, which is passed to BanManager as the
        // all-exams scope.
        String rankId = args.length >= 2 ? args[1] : null;

        EntityPlayerMP target = PlayerUtil.getPlayerByName(targetName);
        UUID targetUUID;

        // Online players take priority; the profile cache is consulted only when no online player
        // has that name.
        if (target != null) {
            targetUUID = target.func_110124_au();
        } else {
            // Try to get UUID from Minecraft's profile cache
            GameProfile profile = MinecraftServer.func_71276_C()
                    .func_152358_ax().func_152655_a(targetName);
            // A name absent from the cache cannot be resolved to a UUID, so the ban is refused
            // rather than stored under a name alone.
            if (profile == null) {
                sender.func_145747_a(new ChatComponentText(
                        "\u00a7cPlayer not found: " + targetName));
                return;
            }
            targetUUID = profile.getId();
        }

        // The rank is only checked for existence. The value passed on to BanManager is the
        // argument as typed, not settings.rankId.
        if (rankId != null) {
            ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
            if (settings == null) {
                sender.func_145747_a(new ChatComponentText("\u00a7cUnknown rank: " + rankId));
                return;
            }
        }

        // The ban records the name as the admin typed it together with the issuing sender's name
        // as the reason text.
        BanManager.ban(targetUUID, targetName, rankId, "Banned by " + sender.func_70005_c_());

        String scope = rankId != null ? rankId + " exam" : "all exams";
        sender.func_145747_a(new ChatComponentText(
                "\u00a7aBanned " + targetName + " from " + scope + "."));

        // Only an online target is notified; offline targets learn nothing until something else
        // tells them.
        if (target != null) {
            ChatUtil.sendMessage(target,
                    "\u00a7cYou have been banned from " + scope + ".");
        }
    }

    /**
     * Lifts a ban by player name. The UUID comes from the stored ban entries, so this works for
     * players who are offline or unknown to the server.
     */
    public static void unban(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUsage: /exam unban <player> [rank]"));
            return;
        }

        String targetName = args[0];
        String rankId = args.length >= 2 ? args[1] : null;

        // Find UUID from ban list by name
        UUID targetUUID = null;
        // Names are compared case-insensitively, and the first matching entry decides the UUID;
        // later entries with the same name are not considered.
        for (BanManager.BanEntry entry : BanManager.getAllBans()) {
            if (entry.playerName.equalsIgnoreCase(targetName)) {
                targetUUID = entry.playerId;
                break;
            }
        }

        // No matching entry means no UUID, so the player cannot be unbanned by name alone.
        if (targetUUID == null) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cNo ban found for: " + targetName));
            return;
        }

        // With rankId null the call is made with the all-exams scope. A false return is reported
        // as no matching ban, for example when a rank is given that the player is not banned from.
        if (BanManager.unban(targetUUID, rankId)) {
            String scope = rankId != null ? rankId + " exam" : "all exams";
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7aUnbanned " + targetName + " from " + scope + "."));
        } else {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7cNo matching ban found."));
        }
    }

    /**
     * Dumps a rank's settings, scheduler status and any running exam, down to per-player flags, to
     * the sender. It only reads state and changes nothing.
     */
    public static void debug(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUsage: /exam debug <rank>"));
            return;
        }

        String rankId = args[0];
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings == null) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUnknown rank: " + rankId));
            return;
        }

        // The output is framed by separator lines and split into sections separated by blank
        // lines.
        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
        sender.func_145747_a(new ChatComponentText("\u00a76\u00a7l  Debug: " + settings.displayName + " Exam"));
        sender.func_145747_a(new ChatComponentText(""));

        // Config values
        sender.func_145747_a(new ChatComponentText("\u00a7e  Config:"));
        sender.func_145747_a(new ChatComponentText("\u00a77    Required Tier: " + settings.requiredTier));
        sender.func_145747_a(new ChatComponentText("\u00a77    Interval: " + settings.interval));
        sender.func_145747_a(new ChatComponentText("\u00a77    Min Participants: " + settings.minParticipants));
        sender.func_145747_a(new ChatComponentText("\u00a77    Written Location: " + settings.exam1Location));
        sender.func_145747_a(new ChatComponentText("\u00a77    Questions: " + settings.exam1QuestionCount));
        sender.func_145747_a(new ChatComponentText("\u00a77    Pass Threshold: " + settings.exam1PassThreshold + "%"));
        sender.func_145747_a(new ChatComponentText("\u00a77    Arena Size: " + settings.exam2ArenaSize));
        sender.func_145747_a(new ChatComponentText("\u00a77    Time Limit: " + settings.exam2TimeLimit + "s"));
        sender.func_145747_a(new ChatComponentText("\u00a77    Winners: " + settings.exam2Winners));

        // Scheduler info
        ExamScheduler scheduler = ExamAddonMod.instance.getExamScheduler();
        if (scheduler != null) {
            sender.func_145747_a(new ChatComponentText(""));
            sender.func_145747_a(new ChatComponentText("\u00a7e  Scheduler:"));
            // A non-positive next time is shown as not scheduled.
            long nextTime = scheduler.getNextScheduledTime(settings.rankId);
            // A scheduled time already gone is labelled PAST instead of showing a negative
            // countdown.
            if (nextTime > 0) {
                long timeUntil = nextTime - System.currentTimeMillis();
                sender.func_145747_a(new ChatComponentText(
                        "\u00a77    Next: " + TimeUtil.formatDatetime(nextTime)
                        + (timeUntil > 0 ? " (in " + TimeUtil.formatDuration(timeUntil) + ")" : " (PAST)")));
            } else {
                sender.func_145747_a(new ChatComponentText("\u00a77    Next: \u00a7cnot scheduled"));
            }
            sender.func_145747_a(new ChatComponentText(
                    "\u00a77    Cancelled: " + scheduler.isCancelled(settings.rankId)));
            // Registration count and open state come from the registration manager and are shown
            // on one line.
            int regCount = scheduler.getRegistrationManager().getRegisteredCount(settings.rankId);
            boolean regOpen = scheduler.getRegistrationManager().isRegistrationOpen(settings.rankId);
            sender.func_145747_a(new ChatComponentText(
                    "\u00a77    Registered: " + regCount + (regOpen ? " (open)" : " (closed)")));
        }

        // Active exam info
        ExamState state = ExamState.getInstance();
        // The active exam is looked up with the argument as typed, while the settings above were
        // resolved through getSettings.
        ExamState.ActiveExam exam = state.getActiveExam(rankId);
        if (exam != null) {
            sender.func_145747_a(new ChatComponentText(""));
            sender.func_145747_a(new ChatComponentText("\u00a7e  Active Exam:"));
            sender.func_145747_a(new ChatComponentText("\u00a77    Phase: " + exam.getPhase()));
            sender.func_145747_a(new ChatComponentText("\u00a77    Players: " + exam.getPlayerCount()));
            sender.func_145747_a(new ChatComponentText(
                    "\u00a77    Running for: " + TimeUtil.formatDuration(System.currentTimeMillis() - exam.getStartTime())));

            // Tournament info
            if (exam.getPhase() == ExamState.ExamPhase.TOURNAMENT && exam.getTournamentManager() != null) {
                // Round and match details are printed only when present, since a tournament may
                // not yet have a current round or match.
                TournamentManager tm = exam.getTournamentManager();
                sender.func_145747_a(new ChatComponentText(""));
                sender.func_145747_a(new ChatComponentText("\u00a7e  Tournament:"));
                sender.func_145747_a(new ChatComponentText(
                        "\u00a77    Started: " + tm.isStarted() + " | Finished: " + tm.isFinished()));
                if (tm.getCurrentRound() != null) {
                    sender.func_145747_a(new ChatComponentText(
                            "\u00a77    Round: " + tm.getCurrentRound().getRoundNumber()));
                }
                MatchManager match = tm.getCurrentMatch();
                if (match != null) {
                    sender.func_145747_a(new ChatComponentText(
                            "\u00a77    Match State: " + match.getState()));
                    sender.func_145747_a(new ChatComponentText(
                            "\u00a77    Match Complete: " + match.isComplete()));
                    sender.func_145747_a(new ChatComponentText(
                            "\u00a77    Fight Active: " + match.isFightActive()));
                }
            }

            // Player states
            sender.func_145747_a(new ChatComponentText(""));
            sender.func_145747_a(new ChatComponentText("\u00a7e  Players:"));
            // Each player shows their role flags, match wins and written score percentage, in the
            // order getAllPlayers yields them.
            for (Map.Entry<UUID, PlayerExamData> entry : exam.getAllPlayers().entrySet()) {
                PlayerExamData data = entry.getValue();
                sender.func_145747_a(new ChatComponentText(
                        "\u00a77    - " + data.getPlayerName()
                        + " [fighter=" + data.isFighter()
                        + " spec=" + data.isSpectator()
                        + " forfeit=" + data.isForfeited()
                        + " elim=" + data.isEliminated()
                        + " wins=" + data.getMatchesWon()
                        + " written=" + data.getScorePercent() + "%]"));
            }
        } else {
            sender.func_145747_a(new ChatComponentText(""));
            sender.func_145747_a(new ChatComponentText("\u00a77  No active exam for this rank."));
        }

        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
    }

    /**
     * Makes a player win their current tournament match by sending each opponent still fighting
     * through the match's death handling, with the target recorded as the killer.
     */
    public static void forceWin(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUsage: /exam forcewin <player>"));
            return;
        }

        String targetName = args[0];
        EntityPlayerMP target = PlayerUtil.getPlayerByName(targetName);
        if (target == null) {
            sender.func_145747_a(new ChatComponentText("\u00a7cPlayer not found: " + targetName));
            return;
        }

        ExamState state = ExamState.getInstance();
        ExamState.ActiveExam exam = state.getPlayerExam(target.func_110124_au());
        // The player must be in an exam that is in the tournament phase; an exam in any other
        // phase gets the same message as no exam.
        if (exam == null || exam.getPhase() != ExamState.ExamPhase.TOURNAMENT) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7c" + targetName + " is not in an active tournament."));
            return;
        }

        // A tournament-phase exam may still lack a manager, which is reported separately.
        TournamentManager tm = exam.getTournamentManager();
        if (tm == null) {
            sender.func_145747_a(new ChatComponentText("\u00a7cNo tournament manager found."));
            return;
        }

        // Find the opponents and simulate their death
        MatchManager currentMatch = tm.getCurrentMatch();
        // A finished match cannot be force-won, and neither can the gap where no current match
        // exists.
        if (currentMatch != null && !currentMatch.isComplete()) {
            // The target must still be an active fighter, so an already eliminated participant of
            // the match cannot be forced to win.
            if (!currentMatch.isActiveFighter(target.func_110124_au())) {
                sender.func_145747_a(new ChatComponentText(
                        "\u00a7c" + targetName + " is not a fighter in the current match."));
                return;
            }
            // Kill all active opponents of this player
            for (UUID opponentId : currentMatch.getMatch().getOpponents(target.func_110124_au())) {
                // Opponents already out of the fight are skipped, so handleDeath is called only
                // for opponents still fighting.
                if (currentMatch.isActiveFighter(opponentId)) {
                    currentMatch.handleDeath(opponentId, target.func_110124_au());
                }
            }
            // Success is reported once the loop ends; whether the match then completes depends on
            // handleDeath.
            sender.func_145747_a(new ChatComponentText(
                    "\u00a7aForced " + targetName + " to win their current match."));
        } else {
            sender.func_145747_a(new ChatComponentText("\u00a7cNo active match to force-win."));
        }
    }

    /**
     * Reloads all configs from disk; no arguments are read.
     */
    public static void reload(ICommandSender sender, String[] args) {
        // Validation runs after the reload so it checks the new values rather than the old ones.
        ExamAddonMod.instance.reloadConfigs();
        // The reply reports the rank and question counts as they stand after reload and
        // validation.
        ExamConfig.validate();
        sender.func_145747_a(new ChatComponentText(
                "\u00a7aExam configs reloaded. "
                + ExamConfig.getConfiguredRankCount()
                + " ranks, "
                + QuestionConfig.getQuestionCount()
                + " questions."));
    }

    /**
     * Find an online player by UUID.
     */
    private static EntityPlayerMP getOnlinePlayer(UUID playerId) {
        // Returns null when no server instance is available instead of failing, so callers treat
        // it like an offline player.
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return null;
        // The server's player list is a raw list, hence the suppressed unchecked warning on the
        // assignment.
        @SuppressWarnings("unchecked")
        List<EntityPlayerMP> allPlayers = server.func_71203_ab().field_72404_b;
        // Linear scan by UUID; the first match is returned and null means the player is not
        // online.
        for (EntityPlayerMP p : allPlayers) {
            if (p.func_110124_au().equals(playerId)) return p;
        }
        return null;
    }
}
