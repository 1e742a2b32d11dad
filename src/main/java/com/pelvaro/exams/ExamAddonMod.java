/*
 * Hooks an exam add-on into the Forge server lifecycle. Pre-init creates the config folder. Server
 * start loads three config files, the ban store and the exam state, registers the listeners, the
 * command and a tick hook, then syncs ranks, validates config and starts the scheduler. Once the
 * server has started, a leftover active-state file in the data folder triggers crash recovery.
 * Each end-of-tick drives the exam state machine and then the scheduler. Stopping shuts down the
 * running exam and the scheduler, saves bans and unregisters every listener that was created.
 */
package com.pelvaro.exams;

import com.pelvaro.exams.commands.ExamCommand;
import com.pelvaro.exams.config.ConfigSync;
import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.config.ExamMessages;
import com.pelvaro.exams.config.QuestionConfig;
import com.pelvaro.exams.data.BanManager;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.data.ExamStatePersistence;
import com.pelvaro.exams.listeners.CombatListener;
import com.pelvaro.exams.listeners.PlayerStateListener;
import com.pelvaro.exams.listeners.ProtectionListener;
import com.pelvaro.exams.phase2.ArenaEnforcer;
import com.pelvaro.exams.scheduling.ExamScheduler;
import com.pelvaro.exams.security.ExamGuard;
import com.pelvaro.exams.util.PlayerUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.File;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(modid = ExamAddonMod.MODID,
     name = ExamAddonMod.NAME,
     version = ExamAddonMod.VERSION,
     dependencies = "required-after:PelvaRo@[1.16.0,)",
     acceptableRemoteVersions = "*")
public class ExamAddonMod {
    public static final String MODID = "PelvaRoExams";
    public static final String NAME = "Naruto Destination Exams";
    public static final String VERSION = "1.0.0";
    public static final Logger LOGGER = LogManager.getLogger(MODID);

    /**
     * Filled in by the loader with the mod's single instance; other code reaches the getters below
     * through it.
     */
    @Mod.Instance(MODID)
    public static ExamAddonMod instance;

    /**
     * Set in preInit; every config path and the fallback data folder are built from it, so nothing
     * else here works before preInit has run.
     */
    private File configDir;
    /**
     * These listener and scheduler fields stay null until onServerStarting reaches them, which is
     * why the stop and tick handlers check each one for null.
     */
    private PlayerStateListener playerStateListener;
    private CombatListener combatListener;
    private ArenaEnforcer arenaEnforcer;
    private ExamGuard examGuard;
    private ProtectionListener protectionListener;
    private ExamScheduler examScheduler;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Resolves to <mod config dir>/PelvaRoExams.
        configDir = new File(event.getModConfigurationDirectory(), MODID);
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        LOGGER.info(MODID + " pre-initialization complete");
    }

    @Mod.EventHandler
    public void onServerStarting(FMLServerStartingEvent event) {
        LOGGER.info("Initializing " + MODID + "...");

        // Initialize player utilities first
        PlayerUtil.init();

        // Initialize configs
        File mainConfigFile = new File(configDir, "ExamConfig.cfg");
        // All three configs are loaded here, ahead of the rank sync, validation and scheduler
        // setup further down in this method.
        ExamConfig.init(mainConfigFile);

        File questionConfigFile = new File(configDir, "ExamQuestions.cfg");
        QuestionConfig.init(questionConfigFile);

        File messagesConfigFile = new File(configDir, "ExamMessages.cfg");
        ExamMessages.init(messagesConfigFile);

        // Initialize data layer
        File dataDir = getDataDir();
        // getDataDir creates the world-save folder itself but not its config-dir fallback, so the
        // folder is created here in either case.
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        // The ban file lives in the data folder, next to the scheduler's files and the
        // active-state file checked in onServerStarted.
        BanManager.init(new File(dataDir, "bans.json"));
        ExamState.init();

        // Register event listeners
        playerStateListener = new PlayerStateListener();
        // The player-state listener goes on both buses. The FML bus carries game events such as
        // ticks, and the Forge bus carries world and entity events.
        FMLCommonHandler.instance().bus().register(playerStateListener);
        MinecraftForge.EVENT_BUS.register(playerStateListener);

        combatListener = new CombatListener();
        MinecraftForge.EVENT_BUS.register(combatListener);

        // Phase 2: arena enforcer
        arenaEnforcer = new ArenaEnforcer();
        MinecraftForge.EVENT_BUS.register(arenaEnforcer);

        // Exam guard: blocks command use during active exams
        examGuard = new ExamGuard();
        MinecraftForge.EVENT_BUS.register(examGuard);

        // Protection listener
        protectionListener = new ProtectionListener();
        MinecraftForge.EVENT_BUS.register(protectionListener);

        // Register tick handler for the state machine
        FMLCommonHandler.instance().bus().register(this);

        // Register commands
        event.registerServerCommand(new ExamCommand());

        // Sync rank registry from PelvaRo
        ConfigSync.syncRankRegistry();

        // Validate config
        ExamConfig.validate();

        // Initialize scheduler
        examScheduler = new ExamScheduler();
        // Gets the same data folder as BanManager, so its files are stored alongside bans.json.
        examScheduler.init(dataDir);

        int rankCount = ExamConfig.getConfiguredRankCount();
        int questionCount = QuestionConfig.getQuestionCount();
        LOGGER.info(MODID + " loaded: " + rankCount + " ranks configured, " + questionCount + " questions loaded.");
    }

    @Mod.EventHandler
    public void onServerStarted(FMLServerStartedEvent event) {
        // Check for orphaned state (crash recovery)
        File dataDir = getDataDir();
        // Checked only after the server has fully started. If the file is present, its saved exam
        // state is handed to crash recovery.
        File stateFile = new File(dataDir, "active-state.json");
        if (stateFile.exists()) {
            LOGGER.warn("Found orphaned active-state.json from a previous crash. Recovering...");
            ExamStatePersistence.recoverFromCrash(stateFile);
        }
    }

    @Mod.EventHandler
    public void onServerStopping(FMLServerStoppingEvent event) {
        LOGGER.info("Shutting down " + MODID + "...");

        // Cancel any running exam gracefully
        ExamState state = ExamState.getInstance();
        if (state != null) {
            state.gracefulShutdown();
        }

        // Shut down the scheduler
        if (examScheduler != null) {
            examScheduler.shutdown();
        }

        // Save bans
        BanManager.save();

        // Unregister listeners
        if (playerStateListener != null) {
            FMLCommonHandler.instance().bus().unregister(playerStateListener);
            MinecraftForge.EVENT_BUS.unregister(playerStateListener);
        }
        if (combatListener != null) {
            MinecraftForge.EVENT_BUS.unregister(combatListener);
        }
        if (arenaEnforcer != null) {
            MinecraftForge.EVENT_BUS.unregister(arenaEnforcer);
        }
        if (examGuard != null) {
            MinecraftForge.EVENT_BUS.unregister(examGuard);
        }
        if (protectionListener != null) {
            MinecraftForge.EVENT_BUS.unregister(protectionListener);
        }

        // After this, onServerTick stops receiving ticks, so no state or scheduler tick runs
        // during the rest of the shutdown.
        FMLCommonHandler.instance().bus().unregister(this);
        LOGGER.info(MODID + " shutdown complete");
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire at both START and END of every tick. Keeping only END makes the state
        // machine and scheduler advance exactly once per tick, with the state always ticking
        // before the scheduler.
        if (event.phase != TickEvent.Phase.END) return;
        // Tick the exam state machine (every end server tick)
        ExamState state = ExamState.getInstance();
        if (state != null) {
            state.tick();
        }
        // Tick the scheduler
        if (examScheduler != null) {
            examScheduler.tick();
        }
    }

    public File getConfigDir() {
        return configDir;
    }

    public ArenaEnforcer getArenaEnforcer() {
        return arenaEnforcer;
    }

    public ExamScheduler getExamScheduler() {
        return examScheduler;
    }

    public ExamGuard getExamGuard() {
        return examGuard;
    }

    /**
     * Returns an examdata folder inside the directory reached from the first entry of the server's
     * world array, creating it if needed. If there is no server or no world, or any exception is
     * thrown, it returns <configDir>/data instead, which this method does not create.
     */
    public File getDataDir() {
        // Prefer the world save directory
        try {
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server != null && server.field_71305_c != null && server.field_71305_c.length > 0) {
                File worldDir = server.field_71305_c[0].func_72860_G().func_75765_b();
                File examDataDir = new File(worldDir, "examdata");
                if (!examDataDir.exists()) {
                    examDataDir.mkdirs();
                }
                return examDataDir;
            }
        } catch (Exception e) {
            // Only the exception message is logged; the caller still gets the fallback path.
            LOGGER.warn("Could not get world save directory, using config dir: " + e.getMessage());
        }
        // Fallback to own config directory
        return new File(configDir, "data");
    }

    /**
     * Rereads the same three files as startup through their reload methods. Unlike startup, it
     * does not rerun ConfigSync, validation or the scheduler setup.
     */
    public void reloadConfigs() {
        File mainConfigFile = new File(configDir, "ExamConfig.cfg");
        ExamConfig.reload(mainConfigFile);

        File questionConfigFile = new File(configDir, "ExamQuestions.cfg");
        QuestionConfig.reload(questionConfigFile);

        File messagesConfigFile = new File(configDir, "ExamMessages.cfg");
        ExamMessages.reload(messagesConfigFile);

        // Rebuild command guard with updated config values
        if (examGuard != null) {
            // Without this, the guard would keep the blocked-command list it built from the
            // previous config values.
            examGuard.rebuildBlockedCommands();
        }

        LOGGER.info("Configs reloaded: " + ExamConfig.getConfiguredRankCount()
            + " ranks, " + QuestionConfig.getQuestionCount() + " questions.");
    }
}
