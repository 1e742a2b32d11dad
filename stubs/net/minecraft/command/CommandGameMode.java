// Stand-in for the host: a plain "gamemode <mode>" server command for the player who types it.
package net.minecraft.command;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;

public class CommandGameMode extends CommandBase {
    public String func_71517_b() { return "gamemode"; }

    public String func_71518_a(ICommandSender sender) { return "/gamemode <mode>"; }

    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP) || args.length < 1) {
            sender.func_145747_a(new ChatComponentText("Usage: " + func_71518_a(sender) + " (players only)"));
            return;
        }
        ((EntityPlayerMP) sender).gameMode = args[0];
        sender.func_145747_a(new ChatComponentText("Your game mode has been updated to " + args[0]));
    }
}
