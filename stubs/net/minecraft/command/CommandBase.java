// Stand-in for the host: the usual base of a command. The stand-in's commands are open to every player.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.List;

public abstract class CommandBase implements ICommand {
    public int func_82362_a() { return 4; }

    public List func_71514_a() { return null; }

    /**
     * Always true in this stub, unlike Minecraft, which checks the permission level.
     */
    public boolean func_71519_b(ICommandSender sender) { return true; }

    public List func_71516_a(ICommandSender sender, String[] args) { return null; }

    /** The options that start with the last word typed, ignoring case. */
    public static List func_71530_a(String[] args, String... options) {
        String last = args[args.length - 1].toLowerCase();
        List<String> matches = new ArrayList<String>();
        for (String option : options) {
            if (option.toLowerCase().startsWith(last)) matches.add(option);
        }
        return matches;
    }
}
