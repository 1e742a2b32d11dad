// Stand-in for the host: the server's command handler; every command, from the console or a player, runs here.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.ChatComponentText;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

public class CommandHandler {
    private final Map<String, ICommand> commandMap = new HashMap<String, ICommand>();

    public void registerCommand(ICommand command) {
        commandMap.put(command.func_71517_b().toLowerCase(), command);
        if (command.func_71514_a() != null) {
            for (Object alias : command.func_71514_a()) {
                commandMap.put(((String) alias).toLowerCase(), command);
            }
        }
    }

    /** Runs a command line, with or without its leading slash, after posting CommandEvent. */
    public void executeCommand(ICommandSender sender, String line) {
        String[] words = stripSlash(line).split(" ");
        ICommand command = commandMap.get(words[0].toLowerCase());
        if (command == null) {
            sender.func_145747_a(new ChatComponentText("\u00a7cUnknown command"));
            return;
        }
        if (!command.func_71519_b(sender)) {
            sender.func_145747_a(new ChatComponentText("\u00a7cYou do not have permission to use this command."));
            return;
        }
        CommandEvent event = new CommandEvent(command, sender, Arrays.copyOfRange(words, 1, words.length));
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        try {
            command.func_71515_b(sender, event.parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.func_145747_a(new ChatComponentText("\u00a7cAn unknown error occurred while attempting to perform this command"));
        }
    }

    /** What pressing Tab after the typed line offers. */
    public List<String> getPossibleCommands(ICommandSender sender, String line) {
        String[] words = stripSlash(line).split(" ", -1);
        List<String> result = new ArrayList<String>();
        if (words.length == 1) {
            for (String name : commandMap.keySet()) {
                // Offers every command name with the typed prefix, unlike vanilla, which offers
                // only commands the sender is allowed to use.
                if (name.startsWith(words[0].toLowerCase())) result.add(name);
            }
            return result;
        }
        ICommand command = commandMap.get(words[0].toLowerCase());
        List options = command != null ? command.func_71516_a(sender, Arrays.copyOfRange(words, 1, words.length)) : null;
        if (options != null) {
            for (Object option : options) result.add((String) option);
        }
        return result;
    }

    private static String stripSlash(String line) {
        String trimmed = line.trim();
        return trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
    }
}
