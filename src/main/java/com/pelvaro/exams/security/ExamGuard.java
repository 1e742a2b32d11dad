package com.pelvaro.exams.security;

import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.config.ExamMessages;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.util.ChatUtil;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.command.ICommand;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.CommandEvent;

/**
 * Security guard that blocks dangerous commands for players in an exam.
 *
 * <p>Listens to {@link CommandEvent} and cancels any command (before execution)
 * if the command name or one of its aliases matches one in the configured blocked list, EXCEPT for:</p>
 * <ul>
 *   <li>Op-level players</li>
 *   <li>Players not in any active exam</li>
 * </ul>
 *
 * <p>Blocked commands are compared case-insensitively. The check happens on
 * the {@link CommandEvent} which fires before the command is executed.</p>
 */
public class ExamGuard
{
    /** Set of blocked command names (lowercase). Built from config. */
    private final Set<String> blockedCommands = new HashSet<String>();

    /**
     * The set is filled here so the first command event is already checked; later config changes
     * are picked up only when rebuildBlockedCommands runs again.
     */
    public ExamGuard()
    {
        rebuildBlockedCommands();
    }

    /**
     * Rebuild the blocked command set from config.
     * Called at construction.
     */
    public void rebuildBlockedCommands()
    {
        // Cleared first so entries removed from config do not survive a rebuild.
        blockedCommands.clear();
        String[] cmds = ExamConfig.getBlockedCommandsList();
        for (String cmd : cmds)
        {
            // Trimmed and lowercased to match the lowercased names tested in onCommand, e.g. " TP
            // " becomes "tp"; blank entries are dropped.
            String trimmed = cmd.trim().toLowerCase();
            if (!trimmed.isEmpty())
            {
                blockedCommands.add(trimmed);
            }
        }
        // Always block gamemode
        blockedCommands.add("gamemode");
    }

    /**
     * Intercept commands before execution.
     * Cancel if the player is in an exam and the command is blocked.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onCommand(CommandEvent event)
    {
        // Senders that are not players, such as the console or command blocks, are never blocked.
        if (event.sender == null) return;

        // Must be a player (not console/command block)
        if (!(event.sender instanceof EntityPlayerMP)) return;

        EntityPlayerMP player = (EntityPlayerMP) event.sender;
        UUID playerId = player.func_110124_au();

        // Check if player is in an active exam
        ExamState state = ExamState.getInstance();
        if (state == null) return;

        // Players outside an exam pass through before the op lookup runs.
        if (!state.isPlayerInExam(playerId)) return;

        // Ops bypass the blocklist
        if (ChatUtil.isOp(player)) return;

        // Check the command name
        ICommand cmd = event.command;
        // Lowercased so "GameMode" hits the stored "gamemode".
        String cmdName = cmd.func_71517_b().toLowerCase();

        if (blockedCommands.contains(cmdName))
        {
            // Cancelling stops the command before it executes; the return prevents a second
            // message from the alias loop.
            event.setCanceled(true);
            ChatUtil.sendMessage(player, ExamMessages.format(
                    ExamMessages.commandBlocked, "{command}", cmdName));
            return;
        }

        // Also check command aliases
        if (cmd.func_71514_a() != null)
        {
            for (Object alias : cmd.func_71514_a())
            {
                // Non-String aliases are skipped.
                if (alias instanceof String)
                {
                    String aliasName = ((String) alias).toLowerCase();
                    if (blockedCommands.contains(aliasName))
                    {
                        event.setCanceled(true);
                        // The message names cmdName, not the alias that matched.
                        ChatUtil.sendMessage(player, ExamMessages.format(
                                ExamMessages.commandBlocked, "{command}", cmdName));
                        return;
                    }
                }
            }
        }
    }
}
