/*
 * Runs the timed multiple-choice phase of one rank exam and then decides who goes on to the
 * tournament. start() teleports online participants, gives each non-forfeited player their own
 * ordering of the shared pool and schedules the first question. tick(), called repeatedly, sends
 * pending questions, warns about time running out and times questions out, while handleAnswer()
 * processes clicked answers. Per-player progress is kept in PlayerExamData, and the started and
 * finished flags stop a second start or a second finish. Once every participant is forfeited,
 * complete or waiting, results split into passed and failed, failed players go to spawn, and the
 * exam is either cancelled or handed to a TournamentManager.
 */
package com.pelvaro.exams.phase1;

import com.pelvaro.exams.ExamAddonMod;
import com.pelvaro.exams.config.ExamConfig;
import com.pelvaro.exams.config.QuestionConfig;
import com.pelvaro.exams.data.ExamState;
import com.pelvaro.exams.data.ExamStatePersistence;
import com.pelvaro.exams.data.PlayerExamData;
import com.pelvaro.exams.phase2.ArenaEnforcer;
import com.pelvaro.exams.phase2.TournamentManager;
import com.pelvaro.exams.util.ChatUtil;
import com.pelvaro.exams.util.TeleportUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

public class WrittenExamManager {

    private final ExamState.ActiveExam exam;
    private final ExamConfig.RankExamSettings settings;
    private final QuestionPool questionPool;
    private final int timePerQuestion;
    private final int passThreshold;
    /**
     * started makes a second start() do nothing; finished stops tick() work and lets
     * finishWrittenExam() hand out results only once.
     */
    private boolean started = false;
    private boolean finished = false;
    private long examStartMillis;
    /**
     * Counts tick() calls since the last check pass; per-player work runs only when it reaches
     * CHECK_INTERVAL, so 20 calls give one pass.
     */
    private int tickCounter = 0;
    private static final int CHECK_INTERVAL = 20;
    /**
     * Seconds-left marks that trigger a warning; a mark is skipped unless it is below the
     * per-question time, so a 10-second question only gets the 5-second warning.
     */
    private static final int[] WARN_THRESHOLDS = {30, 10, 5};

    public WrittenExamManager(ExamState.ActiveExam exam, ExamConfig.RankExamSettings settings) {
        this.exam = exam;
        this.settings = settings;
        this.timePerQuestion = settings.exam1TimePerQuestion;
        this.passThreshold = settings.exam1PassThreshold;
        // The pool is built in the constructor, so this exam's question selection is fixed before
        // start() runs.
        this.questionPool = new QuestionPool(settings.exam1QuestionTag, settings.exam1QuestionCount);
    }

    public void start() {
        // Repeated calls return here, so players are not teleported or given new question orders
        // twice.
        if (this.started) {
            return;
        }
        this.started = true;
        this.examStartMillis = System.currentTimeMillis();
        ExamAddonMod.LOGGER.info("Starting written exam for " + this.exam.getRankId() + " with " + this.exam.getPlayerCount() + " players, " + this.questionPool.getQuestionCount() + " questions.");
        ExamStatePersistence.writeSnapshot(this.exam);
        TeleportUtil.LocationData loc = TeleportUtil.parseLocation(this.settings.exam1Location);
        // When parseLocation returns null, an error is logged and players are sent to 0, 64, 0
        // instead of the start being aborted.
        if (loc == null) {
            ExamAddonMod.LOGGER.error("Written exam location not set for " + this.exam.getRankId() + "! Using 0,64,0.");
            loc = new TeleportUtil.LocationData(0.0, 64.0, 0.0, 0);
        }

        List<EntityPlayerMP> onlinePlayers = this.exam.getOnlinePlayers();
        TeleportUtil.teleportBatched(onlinePlayers, loc.dim, loc.x, loc.y, loc.z);

        // Offline players are included too: every non-forfeited entry gets its own shuffle of the
        // same questions, so tick() can serve them once they are online.
        for (PlayerExamData data : this.exam.getAllPlayers().values()) {
            if (!data.isForfeited()) {
                List<QuestionConfig.ExamQuestion> playerQuestions = this.questionPool.generatePlayerOrder();
                data.initWrittenExam(playerQuestions);
            }
        }

        // Only players online right now see the rules; offline ones still receive questions later
        // through tick().
        for (EntityPlayerMP player : onlinePlayers) {
            PlayerExamData data = this.exam.getPlayerData(player.func_110124_au());
            if (data != null && !data.isForfeited()) {
                this.sendRulesMessage(player);
            }
        }

        // The first question goes out a few seconds later so the rules can be read first.
        for (PlayerExamData data : this.exam.getAllPlayers().values()) {
            if (!data.isForfeited()) {
                // tick() skips any player whose start time is still ahead, so this 3000 ms offset
                // is what produces the delay.
                data.setQuestionStartMillis(System.currentTimeMillis() + 3000L);
            }
        }
    }

    /**
     * Each check pass walks every player, skipping those forfeited, finished, waiting or still
     * inside their pre-question delay, then runs checkAllDone(); nothing happens before start() or
     * after the exam finishes.
     */
    public void tick() {
        if (this.started && !this.finished) {
            ++this.tickCounter;
            if (this.tickCounter >= CHECK_INTERVAL) {
                this.tickCounter = 0;
                long now = System.currentTimeMillis();

                for (Entry<UUID, PlayerExamData> entry : this.exam.getAllPlayers().entrySet()) {
                    UUID playerId = entry.getKey();
                    PlayerExamData data = entry.getValue();
                    if (data.isForfeited() || data.isWrittenExamComplete() || data.isWaitingForOthers()
                            || data.getQuestionStartMillis() > now) {
                        continue;
                    }

                    // A pending question is sent once the player is online; its timer starts then.
                    if (!data.isCurrentQuestionSent()) {
                        EntityPlayerMP player = this.getOnlinePlayer(playerId);
                        if (player != null) {
                            this.sendQuestion(player, data);
                            data.setCurrentQuestionSent(true);
                            // The timer restarts at the moment of sending, so time spent offline
                            // or in the 3-second delay does not count against the question.
                            data.setQuestionStartMillis(now);
                        }
                        // The pass moves on whether or not the question was sent, so an unsent
                        // question can never time out.
                        continue;
                    }

                    long elapsed = now - data.getQuestionStartMillis();
                    long timeLimit = this.timePerQuestion * 1000L;
                    // Whole seconds left, truncated: with a 20 s limit and 10400 ms elapsed, 9600
                    // / 1000 gives 9.
                    long remaining = (timeLimit - elapsed) / 1000L;
                    EntityPlayerMP player = this.getOnlinePlayer(playerId);
                    if (player != null) {
                        for (int threshold : WARN_THRESHOLDS) {
                            // Because remaining is a whole number, the two bounds mean remaining
                            // == threshold; a 30 s question at 19800 ms elapsed has 10 s left and
                            // gets the 10 s warning, while at 20200 ms it has 9 and gets none.
                            if (remaining <= threshold && remaining > threshold - 1 && threshold < this.timePerQuestion) {
                                ChatUtil.sendMessage(player, "§e§lTime remaining: §c§l" + threshold + "§c§ls");
                            }
                        }
                    }

                    // An offline player's current question still times out here; the next one then
                    // stays unsent until they are online.
                    if (elapsed >= timeLimit) {
                        this.handleQuestionTimeout(playerId, data);
                    }
                }

                // Runs after every check pass, so the phase can end within one interval of the
                // last player finishing.
                this.checkAllDone();
            }
        }
    }

    /**
     * Returns true only when the answer is recorded; a stale question index, a choice outside 1 to
     * 3, an answer past the time limit, a missing question or a refusal by recordAnswer all return
     * false without any message.
     */
    public boolean handleAnswer(EntityPlayerMP player, int questionIndex, int choice) {
        UUID playerId = player.func_110124_au();
        PlayerExamData data = this.exam.getPlayerData(playerId);
        if (data != null && !data.isForfeited() && !data.isWrittenExamComplete()) {
            if (questionIndex != data.getCurrentQuestion()) {
                return false;
            } else if (choice >= 1 && choice <= 3) {
                long elapsed = System.currentTimeMillis() - data.getQuestionStartMillis();
                // Uses the same limit as tick(), so an answer that arrives after the limit but
                // before the next check pass is refused and left to the timeout path.
                if (elapsed >= this.timePerQuestion * 1000L) {
                    return false;
                } else {
                    QuestionConfig.ExamQuestion question = data.getCurrentExamQuestion();
                    if (question == null) {
                        return false;
                    } else {
                        boolean correct = question.isCorrect(choice);
                        // recordAnswer can still refuse the answer, in which case no feedback is
                        // sent and the question does not advance.
                        boolean accepted = data.recordAnswer(questionIndex, choice, correct);
                        if (!accepted) {
                            return false;
                        } else {
                            if (correct) {
                                ChatUtil.sendMessage(player, "§a§lCorrect! §a§l✔");
                            } else {
                                ChatUtil.sendMessage(player, "§c§lWrong. §c§l✘ §7The answer was: §f" + question.getCorrectAnswerText());
                            }

                            data.advanceQuestion();
                            if (data.hasAnsweredAll()) {
                                this.completePlayerExam(player, data);
                            } else {
                                // The next question is sent at once with its timer starting now;
                                // the sent flag is cleared before sendQuestion and set again after
                                // it.
                                data.setQuestionStartMillis(System.currentTimeMillis());
                                data.setCurrentQuestionSent(false);
                                this.sendQuestion(player, data);
                                data.setCurrentQuestionSent(true);
                            }

                            return true;
                        }
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Marks the current question as timed out, tells an online player the correct answer, then
     * advances just as an answer would.
     */
    private void handleQuestionTimeout(UUID playerId, PlayerExamData data) {
        int qIndex = data.getCurrentQuestion();
        data.markTimeout(qIndex);
        EntityPlayerMP player = this.getOnlinePlayer(playerId);
        if (player != null) {
            ChatUtil.sendMessage(player, "§e§lTime's up! §e§lMoving on...");
            QuestionConfig.ExamQuestion question = data.getCurrentExamQuestion();
            if (question != null) {
                ChatUtil.sendMessage(player, "§7The answer was: §f" + question.getCorrectAnswerText());
            }
        }

        data.advanceQuestion();
        if (data.hasAnsweredAll()) {
            // An offline player who runs out of time on the last question is scored and set
            // waiting without a result message, so checkAllDone() still counts them as done.
            if (player != null) {
                this.completePlayerExam(player, data);
            } else {
                data.completeWrittenExam(this.passThreshold);
                data.setWaitingForOthers(true);
            }
        } else {
            // For an offline player the start time is reset but the sent flag stays false, so
            // tick() sends this question and restarts its timer once they are online.
            data.setQuestionStartMillis(System.currentTimeMillis());
            data.setCurrentQuestionSent(false);
            if (player != null) {
                this.sendQuestion(player, data);
                data.setCurrentQuestionSent(true);
            }
        }
    }

    private void completePlayerExam(EntityPlayerMP player, PlayerExamData data) {
        // The score is judged against passThreshold, shown to players as a percentage, and
        // waitingForOthers takes the player out of tick() processing until the phase ends.
        data.completeWrittenExam(this.passThreshold);
        data.setWaitingForOthers(true);
        ChatUtil.sendRawMessage(player, ChatUtil.separator());
        if (data.isWrittenExamPassed()) {
            ChatUtil.sendMessage(player, "§a§lYou scored §a§l" + data.getScorePercent() + "§a§l%. You passed! §rWaiting for other participants...");
        } else {
            ChatUtil.sendMessage(player, "§c§lYou scored §c§l" + data.getScorePercent() + "§c§l%. You needed §c§l" + this.passThreshold + "§c§l%. Better luck next time.");
        }

        ChatUtil.sendRawMessage(player, ChatUtil.separator());
    }

    /**
     * An exam with no players counts as done and ends up cancelled, since nobody passed.
     */
    private void checkAllDone() {
        boolean allDone = true;
        for (PlayerExamData data : this.exam.getAllPlayers().values()) {
            if (!data.isForfeited() && !data.isWrittenExamComplete() && !data.isWaitingForOthers()) {
                allDone = false;
                break;
            }
        }

        if (allDone) {
            this.finishWrittenExam();
        }
    }

    private void finishWrittenExam() {
        if (!this.finished) {
            this.finished = true;
            ExamAddonMod.LOGGER.info("Written exam finished for " + this.exam.getRankId());
            List<PlayerExamData> passed = new ArrayList<>();
            List<PlayerExamData> failed = new ArrayList<>();
            for (PlayerExamData data : this.exam.getAllPlayers().values()) {
                // Forfeited players count as failed whatever their written result.
                if (data.isForfeited()) {
                    failed.add(data);
                } else if (data.isWrittenExamPassed()) {
                    passed.add(data);
                } else {
                    failed.add(data);
                }
            }

            ExamAddonMod.LOGGER.info("Results: " + passed.size() + " passed, " + failed.size() + " failed.");
            List<EntityPlayerMP> failedPlayers = new ArrayList<>();
            for (PlayerExamData data : failed) {
                EntityPlayerMP player = this.getOnlinePlayer(data.getPlayerId());
                if (player != null) {
                    // Forfeited players are moved to spawn with the rest but get no failure
                    // message.
                    if (!data.isForfeited()) {
                        ChatUtil.sendMessage(player, "§cYou did not pass the written exam. Returning to spawn.");
                    }

                    failedPlayers.add(player);
                }
            }

            TeleportUtil.teleportBatchedToSpawn(failedPlayers);
            // With nobody passing, the exam is cancelled, ended in ExamState and its saved state
            // file cleared, and no tournament starts.
            if (passed.isEmpty()) {
                ChatUtil.broadcast("§c§lNo one qualified for the " + this.exam.getDisplayName() + " §c§lTournament. §c§lThe exam has ended.");
                ExamAddonMod.LOGGER.info("Zero players passed — exam cancelled for " + this.exam.getRankId());
                this.exam.setPhase(ExamState.ExamPhase.CANCELLED);
                ExamState.getInstance().endExam(this.exam.getRankId());
                ExamStatePersistence.clearStateFile();
            } else {
                for (PlayerExamData data : passed) {
                    EntityPlayerMP player = this.getOnlinePlayer(data.getPlayerId());
                    if (player != null) {
                        ChatUtil.sendMessage(player, "§a§lCongratulations! §a§lYou passed the written exam. §a§lPreparing for the tournament...");
                    }
                }

                // The phase is switched and a snapshot written before passed players are flagged
                // for the tournament and failed ones are removed.
                this.exam.setPhase(ExamState.ExamPhase.TOURNAMENT);
                ExamStatePersistence.writeSnapshot(this.exam);

                for (PlayerExamData data : passed) {
                    data.setInTournament(true);
                    data.setSpectator(false);
                }

                // Failed players, forfeited ones included, are removed so only passed players
                // remain in the exam handed to the TournamentManager.
                for (PlayerExamData data : failed) {
                    this.exam.removePlayer(data.getPlayerId());
                }

                ExamAddonMod.LOGGER.info("Transitioning to tournament phase with " + passed.size() + " players for " + this.exam.getRankId());
                ChatUtil.broadcast("§6[§eExam§6] §e" + passed.size() + " §eplayer(s) passed the §e" + this.exam.getDisplayName() + " §ewritten exam and advance to the tournament!");
                ArenaEnforcer arenaEnforcer = ExamAddonMod.instance.getArenaEnforcer();
                TournamentManager tournamentManager = new TournamentManager(this.exam, this.settings, arenaEnforcer);
                this.exam.setTournamentManager(tournamentManager);
                tournamentManager.start();
            }
        }
    }

    private void sendRulesMessage(EntityPlayerMP player) {
        ChatUtil.sendRawMessage(player, ChatUtil.separator());
        ChatUtil.sendMessage(player, "§6§lWelcome to the " + this.exam.getDisplayName() + " §6§lWritten Exam!");
        ChatUtil.sendMessage(player, "§e" + this.questionPool.getQuestionCount() + " §equestions, §f" + this.timePerQuestion + "§fs §eper question.");
        ChatUtil.sendMessage(player, "§eYou need §f" + this.passThreshold + "§f% §eto pass. §eGood luck!");
        ChatUtil.sendRawMessage(player, ChatUtil.separator());
    }

    /**
     * Shown numbers are one-based, but the command carries the zero-based index and choices 1 to 3
     * that handleAnswer() checks; at index 2 the header reads Question 3/total and option A runs
     * "/exam _answer <rankId> 2 1". Nothing is sent when there is no current question.
     */
    private void sendQuestion(EntityPlayerMP player, PlayerExamData data) {
        QuestionConfig.ExamQuestion question = data.getCurrentExamQuestion();
        if (question != null) {
            int qNum = data.getCurrentQuestion() + 1;
            int total = data.getTotalQuestions();
            String examId = this.exam.getRankId();
            ChatUtil.sendRawMessage(player, "");
            ChatUtil.sendMessage(player, "§e§lQuestion " + qNum + "/" + total + ": §f" + question.question);
            ChatUtil.sendMessage(player, "§7Time: §f" + this.timePerQuestion + "s");
            String cmdBase = "/exam _answer " + examId + " " + data.getCurrentQuestion() + " ";
            // Only the first three answers are offered, matching the 1 to 3 range that
            // handleAnswer() accepts.
            IChatComponent optA = ChatUtil.clickableCommand("  [A] " + question.answers[0], cmdBase + "1", EnumChatFormatting.AQUA, "§aClick to select this answer");
            IChatComponent optB = ChatUtil.clickableCommand("  [B] " + question.answers[1], cmdBase + "2", EnumChatFormatting.AQUA, "§aClick to select this answer");
            IChatComponent optC = ChatUtil.clickableCommand("  [C] " + question.answers[2], cmdBase + "3", EnumChatFormatting.AQUA, "§aClick to select this answer");
            player.func_145747_a(optA);
            player.func_145747_a(optB);
            player.func_145747_a(optC);
        }
    }

    /**
     * Scans the server's list of EntityPlayerMP entries for a matching UUID on every call; returns
     * null when no server instance is returned or no entry matches.
     */
    private EntityPlayerMP getOnlinePlayer(UUID playerId) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return null;
        }
        List<EntityPlayerMP> allPlayers = server.func_71203_ab().field_72404_b;
        for (EntityPlayerMP p : allPlayers) {
            if (p.func_110124_au().equals(playerId)) {
                return p;
            }
        }
        return null;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isStarted() {
        return this.started;
    }

    public QuestionPool getQuestionPool() {
        return this.questionPool;
    }
}
