// Stand-in for the host: whoever runs a command and receives chat: a player or the console.
package net.minecraft.command;

import net.minecraft.util.IChatComponent;

public interface ICommandSender {
    String func_70005_c_();

    void func_145747_a(IChatComponent message);
}
