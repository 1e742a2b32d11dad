/*
 * Implements the /exam command. The first argument picks a subcommand, and the remaining arguments
 * are copied without it and passed to static handlers in PlayerCommands, InfoCommands and
 * AdminCommands. Admin subcommands go through checkOp, which rejects non-op players with a chat
 * message but lets any non-player sender through. Player, info and underscore-prefixed internal
 * subcommands are not gated here. Tab completion offers subcommand names filtered by sender type,
 * rank ids from ExamConfig for the second word, and location types for the third word of setloc.
 * An empty or unknown subcommand shows the help text.
 */
package com.pelvaro.exams.commands;

import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.util.ChatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;

/**
 * A single instance is registered at server start. It holds no fields, so every call works only
 * from its arguments and static config.
 */
public class ExamCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        // The command word typed after the slash.
        return "exam";
    }

    @Override
    public int func_82362_a() {
        return 0; // Level 0; admin subcommands check op themselves
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // Allow ALL players (and console) to use /exam
        // Per-subcommand permission checks happen inside handlers
        return true;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/exam <subcommand> [args]";
    }

    /**
     * Subcommand matching is case-insensitive because only args[0] is lowercased; later arguments
     * keep their case. For example, "/exam Start Genin" gives sub "start" and subArgs ["Genin"].
     */
    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length == 0) {
            showHelp(sender);
            return;
        }

        String sub = args[0].toLowerCase();
        // Handlers see their own first argument at index 0. With only the subcommand given, they
        // get an empty array, never null.
        String[] subArgs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];

        switch (sub) {
            // Player Commands (level 0)
            case "register":
                PlayerCommands.register(sender, subArgs);
                break;
            case "unregister":
                PlayerCommands.unregister(sender, subArgs);
                break;
            case "info":
                InfoCommands.info(sender, subArgs);
                break;

            // Internal Commands (quiz system)
            case "_answer":
                PlayerCommands.answer(sender, subArgs);
                break;
            case "_returnview":
                PlayerCommands.returnView(sender, subArgs);
                break;

            // Admin and info commands
            case "start":
                // If checkOp fails, the handler is skipped and the sender has already been told
                // why; the case just breaks.
                if (checkOp(sender)) AdminCommands.start(sender, subArgs);
                break;
            case "stop":
                if (checkOp(sender)) AdminCommands.stop(sender, subArgs);
                break;
            case "cancel":
                if (checkOp(sender)) AdminCommands.cancel(sender, subArgs);
                break;
            // status, schedule, list, banlist and history run for any sender here; no op check is
            // made at this level.
            case "status":
                InfoCommands.status(sender, subArgs);
                break;
            case "schedule":
                InfoCommands.schedule(sender, subArgs);
                break;
            case "reschedule":
                if (checkOp(sender)) AdminCommands.reschedule(sender, subArgs);
                break;
            case "list":
                InfoCommands.list(sender, subArgs);
                break;
            case "setloc":
                if (checkOp(sender)) AdminCommands.setLoc(sender, subArgs);
                break;
            case "set":
                if (checkOp(sender)) AdminCommands.set(sender, subArgs);
                break;
            case "kick":
                if (checkOp(sender)) AdminCommands.kick(sender, subArgs);
                break;
            case "ban":
                if (checkOp(sender)) AdminCommands.ban(sender, subArgs);
                break;
            case "unban":
                if (checkOp(sender)) AdminCommands.unban(sender, subArgs);
                break;
            case "banlist":
                InfoCommands.banlist(sender, subArgs);
                break;
            case "history":
                InfoCommands.history(sender, subArgs);
                break;
            case "debug":
                if (checkOp(sender)) AdminCommands.debug(sender, subArgs);
                break;
            case "forcewin":
                if (checkOp(sender)) AdminCommands.forceWin(sender, subArgs);
                break;
            case "reload":
                if (checkOp(sender)) AdminCommands.reload(sender, subArgs);
                break;

            // An unrecognised subcommand shows help rather than an error.
            default:
                showHelp(sender);
                break;
        }
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<String>();
            options.add("register");
            options.add("unregister");
            options.add("info");
            options.add("status");
            options.add("schedule");

            // Op players get the admin names added. Non-op players see only the five player
            // subcommands. Non-player senders such as the console fall into the else branch.
            if (sender instanceof EntityPlayerMP && ChatUtil.isOp((EntityPlayerMP) sender)) {
                options.add("start");
                options.add("stop");
                options.add("cancel");
                options.add("reschedule");
                options.add("list");
                options.add("setloc");
                options.add("set");
                options.add("kick");
                options.add("ban");
                options.add("unban");
                options.add("banlist");
                options.add("history");
                options.add("debug");
                options.add("forcewin");
                options.add("reload");
            } else if (!(sender instanceof EntityPlayerMP)) {
                // Console — show admin commands
                options.add("start");
                options.add("stop");
                options.add("cancel");
                options.add("reschedule");
                options.add("list");
                options.add("set");
                options.add("kick");
                options.add("ban");
                options.add("unban");
                options.add("banlist");
                options.add("history");
                options.add("debug");
                options.add("forcewin");
                options.add("reload");
            }

            // The candidate names and the typed words are handed to the base-class helper, which
            // picks the matches.
            return func_71530_a(args, options.toArray(new String[0]));
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if ("register".equals(sub) || "unregister".equals(sub) || "info".equals(sub)
                || "start".equals(sub) || "stop".equals(sub) || "cancel".equals(sub)
                || "schedule".equals(sub) || "reschedule".equals(sub) || "list".equals(sub)
                || "set".equals(sub) || "history".equals(sub) || "debug".equals(sub)) {
                // Tab-complete with rank names
                List<String> ranks = new ArrayList<String>();
                // Suggestions use the rankId stored in each settings object rather than the map
                // key, and keys whose settings are null are skipped.
                for (String rankId : ExamConfig.getAllSettings().keySet()) {
                    ExamConfig.RankExamSettings s = ExamConfig.getSettings(rankId);
                    if (s != null) ranks.add(s.rankId);
                }
                return func_71530_a(args, ranks.toArray(new String[0]));
            }
            if ("setloc".equals(sub)) {
                // Tab-complete with rank names + "all"
                List<String> options = new ArrayList<String>();
                // "all" is listed first, matching the <rank|all> form shown in help.
                options.add("all");
                for (String rankId : ExamConfig.getAllSettings().keySet()) {
                    ExamConfig.RankExamSettings s = ExamConfig.getSettings(rankId);
                    if (s != null) options.add(s.rankId);
                }
                return func_71530_a(args, options.toArray(new String[0]));
            }
        }
        if (args.length == 3) {
            String sub = args[0].toLowerCase();
            if ("setloc".equals(sub)) {
                // The third word of setloc chooses one of these five location types.
                return func_71530_a(args, new String[]{"written", "view", "fighter1", "fighter2", "fighter3"});
            }
        }
        // Returned for any other word position or subcommand, meaning no suggestions.
        return null;
    }

    /**
     * Only EntityPlayerMP senders are checked. A failing player gets the denial message here, so
     * callers only need to skip the handler.
     */
    private boolean checkOp(ICommandSender sender) {
        if (sender instanceof EntityPlayerMP) {
            if (!ChatUtil.isOp((EntityPlayerMP) sender)) {
                sender.func_145747_a(new ChatComponentText("§cYou don't have permission to use this command."));
                return false;
            }
        }
        return true; // Console always ok
    }

    private void showHelp(ICommandSender sender) {
        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
        sender.func_145747_a(new ChatComponentText("§6§l  Naruto Destination Exams §rv1.0.0"));
        sender.func_145747_a(new ChatComponentText(""));
        sender.func_145747_a(new ChatComponentText("§e  /exam register <rank> §7- Register for an exam"));
        sender.func_145747_a(new ChatComponentText("§e  /exam unregister <rank> §7- Withdraw registration"));
        sender.func_145747_a(new ChatComponentText("§e  /exam info <rank> §7- View exam info & rules"));
        sender.func_145747_a(new ChatComponentText("§e  /exam status §7- View running & scheduled exams"));

        // Uses the same rule as checkOp: any non-player sender, or a player who is op, sees the
        // admin section.
        boolean isOp = !(sender instanceof EntityPlayerMP) || ChatUtil.isOp((EntityPlayerMP) sender);
        if (isOp) {
            sender.func_145747_a(new ChatComponentText(""));
            sender.func_145747_a(new ChatComponentText("§c  Admin Commands:"));
            sender.func_145747_a(new ChatComponentText("§e  /exam start|stop|cancel <rank> §7- Manage exams"));
            sender.func_145747_a(new ChatComponentText("§e  /exam setloc <rank|all> <type> §7- Set location"));
            sender.func_145747_a(new ChatComponentText("§e  /exam set <rank> <key> <value> §7- Set config"));
            sender.func_145747_a(new ChatComponentText("§e  /exam ban|unban|kick|banlist §7- Player mgmt"));
            sender.func_145747_a(new ChatComponentText("§e  /exam reload|debug|forcewin|history §7- Tools"));
        }

        sender.func_145747_a(new ChatComponentText(ChatUtil.separator()));
    }
}
