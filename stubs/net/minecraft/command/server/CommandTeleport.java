// Stand-in for the host: a plain "tp <x> <y> <z>" server command (alias "teleport") for the player who types it.
package net.minecraft.command.server;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;

public class CommandTeleport extends CommandBase {
    public String func_71517_b() { return "tp"; }

    public String func_71518_a(ICommandSender sender) { return "/tp <x> <y> <z>"; }

    public List func_71514_a() { return Arrays.asList("teleport"); }

    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP) || args.length < 3) {
            sender.func_145747_a(new ChatComponentText("Usage: " + func_71518_a(sender) + " (players only)"));
            return;
        }
        // Only the sender moves, and only to absolute coordinates; vanilla /tp also takes a target
        // player and ~ relative coordinates.
        double x = Double.parseDouble(args[0]);
        double y = Double.parseDouble(args[1]);
        double z = Double.parseDouble(args[2]);
        ((EntityPlayerMP) sender).func_70634_a(x, y, z);
        sender.func_145747_a(new ChatComponentText("Teleported " + sender.func_70005_c_() + " to " + x + ", " + y + ", " + z));
    }
}
