// Stand-in for the host: a connected player; the chat it receives is printed to standard output.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.command.ICommandSender;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IChatComponent;

public class EntityPlayerMP extends EntityPlayer implements ICommandSender {
    /** The connection; null once the player has logged out. */
    public NetHandlerPlayServer field_71135_a;
    public String gameMode = "survival";

    public EntityPlayerMP(GameProfile profile) {
        super(profile);
    }

    public void func_145747_a(IChatComponent message) {
        MinecraftServer.printChat(func_70005_c_(), message);
    }
}
