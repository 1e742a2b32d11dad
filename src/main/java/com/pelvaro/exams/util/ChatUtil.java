package com.pelvaro.exams.util;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

/**
 * Utility class for sending formatted chat messages to players.
 * All exam messages are prefixed with [Exam].
 */
public class ChatUtil
{
    /** Chat prefix with gold color. */
    private static final String PREFIX = "\u00A76[\u00A7eExam\u00A76] \u00A7r";

    /**
     * Send a message to a specific player with the [Exam] prefix.
     */
    public static void sendMessage(EntityPlayerMP player, String message)
    {
        // A null player drops the message without error.
        if (player == null) return;
        player.func_145747_a(new ChatComponentText(PREFIX + message));
    }

    /**
     * Send a message without the [Exam] prefix.
     */
    public static void sendRawMessage(EntityPlayerMP player, String message)
    {
        if (player == null) return;
        player.func_145747_a(new ChatComponentText(message));
    }

    /**
     * Send an IChatComponent with [Exam] prefix.
     */
    public static void sendComponent(EntityPlayerMP player, IChatComponent component)
    {
        if (player == null) return;
        // The component is appended after the prefix so the player receives one message. The §r at
        // the end of PREFIX resets formatting, so text after the prefix does not inherit its
        // colour.
        ChatComponentText prefix = new ChatComponentText(PREFIX);
        prefix.func_150257_a(component);
        player.func_145747_a(prefix);
    }

    /**
     * Broadcast a message to all online players with the [Exam] prefix.
     */
    public static void broadcast(String message)
    {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;

        // The player list field is untyped, so the unchecked warning is suppressed for the cast.
        @SuppressWarnings("unchecked")
        List<EntityPlayerMP> players = server.func_71203_ab().field_72404_b;
        for (EntityPlayerMP player : players)
        {
            sendMessage(player, message);
        }
    }

    /**
     * Broadcast a formatted chat component to all online players.
     */
    public static void broadcastComponent(IChatComponent component)
    {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;

        // Built once outside the loop; every online player receives the same prefixed content.
        ChatComponentText prefix = new ChatComponentText(PREFIX);
        prefix.func_150257_a(component);

        @SuppressWarnings("unchecked")
        List<EntityPlayerMP> players = server.func_71203_ab().field_72404_b;
        for (EntityPlayerMP player : players)
        {
            player.func_145747_a(prefix.func_150259_f());
        }
    }

    /**
     * Notify all online OPs (admins) with a message.
     */
    public static void notifyOps(String message)
    {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;

        @SuppressWarnings("unchecked")
        List<EntityPlayerMP> players = server.func_71203_ab().field_72404_b;
        for (EntityPlayerMP player : players)
        {
            // Only ops receive it, with both the [Exam] prefix and a red [Admin] tag.
            if (isOp(player))
            {
                sendMessage(player, "\u00A7c[Admin] \u00A7r" + message);
            }
        }
    }

    /**
     * Build a clickable command component for admin buttons.
     * @param text The display text
     * @param command The command to run on click
     * @param color The color formatting (e.g., EnumChatFormatting.GREEN)
     */
    public static IChatComponent clickableCommand(String text, String command, EnumChatFormatting color)
    {
        ChatComponentText component = new ChatComponentText(text);
        ChatStyle style = new ChatStyle();
        style.func_150238_a(color);
        // RUN_COMMAND makes the clicking client send the command as itself, so it runs with the
        // clicker's permissions, not the sender's.
        style.func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        style.func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ChatComponentText("\u00A77Click to run: " + command)));
        component.func_150255_a(style);
        return component;
    }

    /**
     * Build a clickable command component with custom hover text.
     */
    public static IChatComponent clickableCommand(String text, String command,
                                                    EnumChatFormatting color, String hoverText)
    {
        ChatComponentText component = new ChatComponentText(text);
        ChatStyle style = new ChatStyle();
        style.func_150238_a(color);
        style.func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        style.func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ChatComponentText(hoverText)));
        component.func_150255_a(style);
        return component;
    }

    /**
     * Build a formatted component for inline use (no click events).
     */
    public static IChatComponent colored(String text, EnumChatFormatting color)
    {
        ChatComponentText component = new ChatComponentText(text);
        component.func_150256_b().func_150238_a(color);
        return component;
    }

    /**
     * Build a separator line for UI messages.
     */
    public static String separator()
    {
        // Dark gray (§8) strikethrough (§m) over spaces draws a horizontal rule; its width is the
        // number of spaces.
        return "\u00A78\u00A7m                                                  \u00A7r";
    }

    /**
     * Check if a player is an OP (server admin).
     */
    public static boolean isOp(EntityPlayerMP player)
    {
        // Requires a running server, unlike the other helpers here, which return early when there
        // is none.
        return MinecraftServer.func_71276_C().func_71203_ab()
            .func_152596_g(player.func_146103_bH());
    }

    /**
     * Colorize a string using Minecraft's & color codes.
     * Every & is replaced with §.
     */
    public static String colorize(String text)
    {
        // Every & is replaced, including literal ones, e.g. "Q&A" becomes "Q§A".
        return text.replace("&", "\u00A7");
    }
}
