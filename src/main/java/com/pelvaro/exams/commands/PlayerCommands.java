/*
 * Handles four player-issued exam subcommands, each given the sender and the arguments after the
 * subcommand. register and unregister look up the rank's settings through ExamConfig, get the
 * scheduler from the mod instance, and delegate to its RegistrationManager, reporting the result
 * in chat. answer and returnView instead find the running exam in the ExamState singleton and act
 * only while that exam is in the matching phase: answer forwards to the WrittenExamManager, and
 * returnView teleports the player to the configured viewing area.
 */
package com.pelvaro.exams.commands;

import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.data.PlayerExamData;
import com.pelvaro.exams.phase1.WrittenExamManager;
import com.pelvaro.exams.registration.RegistrationManager;
import com.pelvaro.exams.scheduling.ExamScheduler;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.TeleportUtil;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;

/**
 * Player exam commands: register, unregister, answer and returning to the viewing area.
 */
public class PlayerCommands {

    /**
     * /exam register <rank>
     */
    public static void register(ICommandSender sender, String[] args) {
        // Every step below needs a player object, so non-player senders are turned away before any
        // argument is read.
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText("§cThis command must be run by a player."));
            return;
        }
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("§cUsage: /exam register <rank>"));
            return;
        }

        EntityPlayerMP player = (EntityPlayerMP) sender;
        String rankId = args[0];

        // The lookup ignores case, and it returns null both for the VILLAGER rank, which
        // ExamConfig never loads, and for any unrecognised ID.
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings == null) {
            ChatUtil.sendMessage(player, "§cCannot register: Unknown rank '" + rankId + "'.");
            return;
        }
        if (!settings.enabled) {
            ChatUtil.sendMessage(player, "§cExams for " + settings.displayName + " are not currently enabled.");
            return;
        }

        // getExamScheduler can return null, so registration is refused until a scheduler exists.
        ExamScheduler scheduler = ExamAddonMod.instance.getExamScheduler();
        if (scheduler == null) {
            ChatUtil.sendMessage(player, "§cExam scheduler not initialized.");
            return;
        }

        RegistrationManager regManager = scheduler.getRegistrationManager();
        // Passes settings.rankId rather than the typed argument, so registration uses the
        // configured ID whatever case the player typed; a non-null return is the refusal reason,
        // and null means success.
        String error = regManager.register(player, settings.rankId);
        if (error != null) {
            ChatUtil.sendMessage(player, "§cCannot register: " + error);
        } else {
            // The count is read after a successful register, so it already includes this player.
            int count = regManager.getRegisteredCount(settings.rankId);
            ChatUtil.sendMessage(player, "§aYou have been registered for the " + settings.displayName +
                " Exam! (" + count + " registered)");
        }
    }

    /**
     * /exam unregister <rank>
     */
    public static void unregister(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText("§cThis command must be run by a player."));
            return;
        }
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("§cUsage: /exam unregister <rank>"));
            return;
        }

        EntityPlayerMP player = (EntityPlayerMP) sender;
        String rankId = args[0];

        // Unlike register, there is no enabled check, so a player can still leave a rank whose
        // exam has since been disabled.
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(rankId);
        if (settings == null) {
            ChatUtil.sendMessage(player, "§cUnknown rank: " + rankId);
            return;
        }

        ExamScheduler scheduler = ExamAddonMod.instance.getExamScheduler();
        if (scheduler == null) {
            ChatUtil.sendMessage(player, "§cExam scheduler not initialized.");
            return;
        }

        RegistrationManager regManager = scheduler.getRegistrationManager();
        // Unregistration takes the value from func_110124_au rather than the player object that
        // register receives; a non-null result is shown to the player as-is in red.
        String error = regManager.unregister(player.func_110124_au(), settings.rankId);
        if (error != null) {
            ChatUtil.sendMessage(player, "§c" + error);
        } else {
            ChatUtil.sendMessage(player, "§eYou have been unregistered from the " + settings.displayName + " Exam.");
        }
    }

    /**
     * Records a written exam answer. Arguments: rank, question index, chosen option.
     */
    public static void answer(ICommandSender sender, String[] args) {
        // Every guard in this method returns silently with no chat reply, so malformed or late
        // answers are simply dropped.
        if (!(sender instanceof EntityPlayerMP)) return;
        if (args.length < 3) return;

        EntityPlayerMP player = (EntityPlayerMP) sender;
        String examRankId = args[0];
        int questionIndex, choice;
        try {
            // Both numbers must parse, or the whole answer is discarded; for example, arguments
            // "x", "3", "b" reach the catch and nothing is recorded.
            questionIndex = Integer.parseInt(args[1]);
            choice = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            return;
        }

        ExamState state = ExamState.getInstance();
        ExamState.ActiveExam exam = state.getActiveExam(examRankId);
        if (exam == null) return;
        // Answers sent outside the WRITTEN phase never reach the WrittenExamManager.
        if (exam.getPhase() != ExamState.ExamPhase.WRITTEN) return;

        WrittenExamManager manager = exam.getWrittenExamManager();
        if (manager == null) return;

        // Nothing here bounds questionIndex or choice; any range handling is left to handleAnswer.
        manager.handleAnswer(player, questionIndex, choice);
    }

    /**
     * Sends an exam participant back to the viewing area during the tournament. Argument: rank.
     */
    public static void returnView(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) return;
        if (args.length < 1) return;

        EntityPlayerMP player = (EntityPlayerMP) sender;
        String examRankId = args[0];
        ExamState state = ExamState.getInstance();
        ExamState.ActiveExam exam = state.getActiveExam(examRankId);
        if (exam == null) return;
        // The command only works while this exam is in the TOURNAMENT phase.
        if (exam.getPhase() != ExamState.ExamPhase.TOURNAMENT) return;

        PlayerExamData data = exam.getPlayerData(player.func_110124_au());
        // The player must have data in this exam, so non-participants cannot use the command to
        // reach the viewing area.
        if (data == null) return;

        // Teleport to exam2 view location
        ExamConfig.RankExamSettings settings = ExamConfig.getSettings(examRankId);
        if (settings == null) return;
        
        // If parseLocation returns null for the configured string, nothing happens and no message
        // is sent.
        TeleportUtil.LocationData viewLoc = 
            TeleportUtil.parseLocation(settings.exam2ViewLocation);
        if (viewLoc != null) {
            TeleportUtil.teleport(player, viewLoc.dim, viewLoc.x, viewLoc.y, viewLoc.z);
            ChatUtil.sendMessage(player, "§eTeleported to the viewing area.");
        }
    }
}
