// Stand-in for the host: the Minecraft server: its worlds, player list, commands, the mod it loads, its ticks.
package net.minecraft.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.command.CommandGameMode;
import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.server.CommandTeleport;
import net.minecraft.event.ClickEvent;
import net.minecraft.server.management.PlayerProfileCache;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.ISaveHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer implements ICommandSender {
    private static final Logger LOGGER = LogManager.getLogger("Minecraft");
    private static MinecraftServer instance;

    /** The worlds: the overworld (0), the Nether (-1) and the End (1). */
    public WorldServer[] field_71305_c;
    private final File workDir;
    private final ServerConfigurationManager playerList;
    private final PlayerProfileCache profileCache = new PlayerProfileCache();
    private final CommandHandler commandManager = new CommandHandler();
    private Object mod;
    private boolean stopped;

    /** Loads the worlds from workDir/world; mods keep their settings in workDir/config. */
    public MinecraftServer(File workDir) {
        instance = this;
        this.workDir = workDir;
        this.playerList = new ServerConfigurationManager(this);
        final File worldDir = new File(workDir, "world");
        worldDir.mkdirs();
        ISaveHandler saveHandler = new ISaveHandler() {
            public File func_75765_b() { return worldDir; }
        };
        field_71305_c = new WorldServer[] {
            new WorldServer(saveHandler, 0), new WorldServer(saveHandler, -1), new WorldServer(saveHandler, 1)
        };
        // Only these two commands are registered, whereas the vanilla server registers many more.
        commandManager.registerCommand(new CommandTeleport());
        commandManager.registerCommand(new CommandGameMode());
        LOGGER.info("Preparing level \"" + worldDir.getPath() + "\"");
    }

    public static MinecraftServer func_71276_C() { return instance; }

    /** The world of a dimension. */
    public WorldServer func_71218_a(int dimension) {
        for (WorldServer world : field_71305_c) {
            if (world.dimension == dimension) return world;
        }
        // Other dimensions give null in this stub; Forge's server initialises and loads that
        // dimension's world instead.
        return null;
    }

    public ServerConfigurationManager func_71203_ab() { return playerList; }

    public PlayerProfileCache func_152358_ax() { return profileCache; }

    public CommandHandler getCommandManager() { return commandManager; }

    /**
     * Creates the @Mod class, sets its @Mod.Instance field and calls its @Mod.EventHandler methods:
     * pre-initialization, server starting, server started.
     */
    public void startServer(String modClassName) throws Exception {
        Class<?> modClass = Class.forName(modClassName);
        Mod info = modClass.getAnnotation(Mod.class);
        if (info == null) throw new IllegalArgumentException(modClassName + " has no @Mod annotation");
        LOGGER.info("Loading mod " + info.modid() + " " + info.version());
        mod = modClass.newInstance();
        for (Field field : modClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(Mod.Instance.class)) {
                field.setAccessible(true);
                field.set(mod, mod);
            }
        }
        // Only these three mod events are posted; FML also sends initialization,
        // post-initialization and server-about-to-start events.
        postModEvent(new FMLPreInitializationEvent(new File(workDir, "config")));
        postModEvent(new FMLServerStartingEvent(this));
        postModEvent(new FMLServerStartedEvent());
        LOGGER.info("Done: the server is running");
    }

    /** One server tick. */
    public void tick() {
        // Only the two tick events are posted; no world, player or network update runs.
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Posts server stopping to the mod, once. */
    public void stopServer() throws Exception {
        if (stopped) return;
        stopped = true;
        LOGGER.info("Stopping server");
        // Posts only the stopping event; no world is saved and no player is disconnected.
        postModEvent(new FMLServerStoppingEvent());
    }

    private void postModEvent(Object event) throws Exception {
        for (Method method : mod.getClass().getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class)
                    && method.getParameterTypes()[0] == event.getClass()) {
                method.invoke(mod, event);
            }
        }
    }

    public String func_70005_c_() { return "Server"; }

    /**
     * Prints to standard output with a name prefix and click commands, whereas vanilla logs the
     * message's unformatted text.
     */
    public void func_145747_a(IChatComponent message) {
        printChat(func_70005_c_(), message);
    }

    /** Prints a chat line as "[name] text", without formatting codes, each click command beside its part. */
    public static void printChat(String name, IChatComponent message) {
        StringBuilder line = new StringBuilder("[").append(name).append("] ");
        appendChat(line, message);
        System.out.println(line.toString().replaceAll("\u00a7.", ""));
    }

    private static void appendChat(StringBuilder line, IChatComponent component) {
        line.append(component.func_150261_e());
        ClickEvent click = component.func_150256_b().getChatClickEvent();
        if (click != null) line.append(" {click: ").append(click.getValue()).append("}");
        for (IChatComponent sibling : component.func_150253_a()) {
            appendChat(line, sibling);
        }
    }
}
