// Stand-in for the host: the dedicated server's main class: 20 ticks a second on one thread, console lines from standard input.
package net.minecraft.server.dedicated;

import cpw.mods.fml.relauncher.Side;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;

import pelvaro.Mathioks.ExtendedPlayer;

public class DedicatedServer extends MinecraftServer {
    private final Queue<String> pendingCommands = new ConcurrentLinkedQueue<String>();
    private volatile boolean running = true;

    public DedicatedServer(File workDir) {
        super(workDir);
    }

    /** Arguments: the @Mod class to load, and the working folder (default "run"). */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: DedicatedServer <mod class> [working folder]");
            System.exit(2);
        }
        Thread.currentThread().setName("Server thread");
        final DedicatedServer server = new DedicatedServer(new File(args.length > 1 ? args[1] : "run"));
        server.startServer(args[0]);

        Thread console = new Thread(new Runnable() {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        server.pendingCommands.add(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                server.pendingCommands.add("stop");
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();

        long nextTick = System.currentTimeMillis();
        while (server.running) {
            String line;
            while (server.running && (line = server.pendingCommands.poll()) != null) {
                server.handleConsoleLine(line);
            }
            if (!server.running) break;
            server.tick();
            nextTick += 50;
            long wait = nextTick - System.currentTimeMillis();
            // When a tick runs late, the schedule restarts from now, so missed ticks are dropped;
            // vanilla runs extra ticks to catch up.
            if (wait > 0) {
                Thread.sleep(wait);
            } else {
                nextTick = System.currentTimeMillis();
            }
        }
        server.stopServer();
    }

    /** Runs one console line: a stand-in action (see README) or a command run by the console. */
    public void handleConsoleLine(String line) throws Exception {
        String[] words = line.trim().split(" +");
        if (words[0].isEmpty()) return;
        ServerConfigurationManager players = func_71203_ab();
        String verb = words[0].toLowerCase();
        try {
            // stop, op and join are handled here directly; on the real server, stop and op are
            // commands run through the command manager, and joining happens over the network.
            if (verb.equals("stop")) {
                running = false;
                stopServer();
                return;
            }
            if (verb.equals("op")) {
                players.addOp(words[1]);
                System.out.println("Made " + words[1] + " a server operator");
                return;
            }
            if (verb.equals("join")) {
                players.playerLoggedIn(words[1]);
                System.out.println(words[1] + " joined the game");
                return;
            }
            // These verbs simulate player activity; the real dedicated server runs every console
            // line as a command.
            if (!verb.matches("leave|as|rank|skill|move|kill|attack|place|break|pearl|drop|use|where|complete")) {
                getCommandManager().executeCommand(this, line);
                return;
            }
            EntityPlayerMP player = players.func_152612_a(words[1]);
            if (player == null) {
                System.out.println("No player online named " + words[1]);
                return;
            }
            String name = player.func_70005_c_();
            String[] parts = line.replaceAll("^\\s+", "").split(" +", 3);
            String rest = parts.length > 2 ? parts[2] : "";
            if (verb.equals("leave")) {
                players.playerLoggedOut(player);
                System.out.println(name + " left the game");
            } else if (verb.equals("as")) {
                getCommandManager().executeCommand(player, rest);
            } else if (verb.equals("rank")) {
                ExtendedPlayer.get(player).setRank(words[2], Side.SERVER);
                System.out.println(name + "'s PelvaRo rank is now " + words[2]);
            } else if (verb.equals("skill")) {
                ExtendedPlayer.get(player).setSkillPoints(Integer.parseInt(words[2]));
                System.out.println(name + " has " + words[2] + " skill points");
            } else if (verb.equals("move")) {
                player.field_71093_bK = words.length > 5 ? Integer.parseInt(words[5]) : player.field_71093_bK;
                player.func_70634_a(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                System.out.println(name + " walked to " + words[2] + ", " + words[3] + ", " + words[4]);
            } else if (verb.equals("kill")) {
                EntityPlayerMP killer = words.length > 2 ? players.func_152612_a(words[2]) : null;
                DamageSource source = new DamageSource(killer != null ? "player" : "generic", killer);
                report(name + " dies" + (killer != null ? " by " + killer.func_70005_c_() : ""),
                        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, source)));
                // The player respawns even when a listener cancels the death, whereas Forge leaves
                // a player whose death is cancelled alive.
                players.respawnPlayer(player);
            } else if (verb.equals("attack")) {
                EntityPlayerMP target = players.func_152612_a(words[2]);
                // Only the listeners' verdict is reported; no damage or other effect follows
                // either way.
                report(name + " attacks " + words[2], MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target)));
            } else if (verb.equals("place") || verb.equals("break")) {
                int x = Integer.parseInt(words[2]), y = Integer.parseInt(words[3]), z = Integer.parseInt(words[4]);
                BlockEvent event = verb.equals("place") ? new BlockEvent.PlaceEvent(x, y, z, player)
                        : new BlockEvent.BreakEvent(x, y, z, player);
                report(name + " " + verb + "s a block at " + x + ", " + y + ", " + z, MinecraftForge.EVENT_BUS.post(event));
            } else if (verb.equals("pearl")) {
                report(name + " throws an ender pearl",
                        MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(new EntityEnderPearl(player))));
            } else if (verb.equals("drop")) {
                report(name + " drops an item", MinecraftForge.EVENT_BUS.post(new ItemTossEvent(player)));
            } else if (verb.equals("use")) {
                report(name + " right-clicks", MinecraftForge.EVENT_BUS.post(
                        new PlayerInteractEvent(player, PlayerInteractEvent.Action.RIGHT_CLICK_AIR)));
            } else if (verb.equals("where")) {
                System.out.println(name + " is in dimension " + player.field_71093_bK + " at "
                        + player.field_70165_t + ", " + player.field_70163_u + ", " + player.field_70161_v);
            } else {
                System.out.println("Completions: " + getCommandManager().getPossibleCommands(player, rest));
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("Bad console line: " + line + " (the README lists the console lines)");
        }
    }

    private static void report(String action, boolean cancelled) {
        System.out.println(action + ": " + (cancelled ? "cancelled" : "allowed"));
    }
}
