/*
 * Holds one player's progress through an exam: per-question answers and a score for the written
 * phase, then role and result flags for the tournament phase, plus a disconnect timestamp.
 * initWrittenExam must run first; until then answers and questionOrder are null, so recordAnswer
 * and markTimeout do nothing, getTotalQuestions returns 0 and getCurrentExamQuestion returns null.
 * The question cursor and the answer slots are kept apart: recordAnswer and markTimeout take an
 * explicit index and never move the cursor, which only advanceQuestion moves. completeWrittenExam
 * turns the correct count into a whole-number percentage and a pass flag.
 */
package com.pelvaro.exams.data;

import com.pelvaro.exams.config.QuestionConfig;

import java.util.List;
import java.util.UUID;

public class PlayerExamData {
    private final UUID playerId;
    private final String playerName;

    // Phase 1: Written exam
    private int[] answers; // 0 = not answered, -1 = timed out, otherwise the recorded choice
    /**
     * Index into questionOrder of the question being asked; it may run past the last index, which
     * is the condition hasAnsweredAll tests.
     */
    private int currentQuestion;
    /**
     * Grows only when recordAnswer accepts an answer marked correct, so answering the same
     * question again cannot add to it.
     */
    private int correctCount;
    private boolean writtenExamComplete;
    private boolean writtenExamPassed;
    private int scorePercent;
    private List<QuestionConfig.ExamQuestion> questionOrder;
    private long questionStartMillis;

    // Synchronization
    private boolean waitingForOthers;
    private boolean currentQuestionSent;

    // Phase 2: Tournament
    private boolean inTournament;
    private boolean eliminated;
    private boolean forfeited;
    private int matchesWon;
    private boolean isSpectator;
    private boolean isFighter;

    // Disconnect tracking
    private long disconnectTime;

    public PlayerExamData(UUID playerId, String playerName) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.currentQuestion = 0;
        this.correctCount = 0;
        this.writtenExamComplete = false;
        this.writtenExamPassed = false;
        this.inTournament = false;
        this.eliminated = false;
        this.forfeited = false;
        this.matchesWon = 0;
        this.isSpectator = false;
        this.isFighter = false;
        this.disconnectTime = 0;
    }

    /**
     * Keeps the given list itself rather than a copy, and sizes answers to it so every slot starts
     * at 0, meaning unanswered.
     */
    public void initWrittenExam(List<QuestionConfig.ExamQuestion> questions) {
        this.questionOrder = questions;
        this.answers = new int[questions.size()];
        this.currentQuestion = 0;
        this.correctCount = 0;
        this.writtenExamComplete = false;
        this.waitingForOthers = false;
        this.questionStartMillis = 0;
        this.currentQuestionSent = false;
    }

    /**
     * Returns false and changes nothing when the index is out of range or the slot is not 0, so a
     * question already holding a choice or a timeout (-1) cannot be answered again.
     */
    public boolean recordAnswer(int questionIndex, int choice, boolean correct) {
        if (answers == null || questionIndex < 0 || questionIndex >= answers.length) return false;
        if (answers[questionIndex] != 0) return false; // already answered (0 = default = unanswered)
        answers[questionIndex] = choice;
        if (correct) correctCount++;
        return true;
    }

    /**
     * Only an unanswered slot becomes -1; a slot that already holds a choice keeps it.
     */
    public void markTimeout(int questionIndex) {
        if (answers == null || questionIndex < 0 || questionIndex >= answers.length) return;
        if (answers[questionIndex] == 0) {
            // Mark as timed out (use -1 as sentinel)
            answers[questionIndex] = -1;
        }
    }

    public void completeWrittenExam(int passThreshold) {
        this.writtenExamComplete = true;
        if (answers != null && answers.length > 0) {
            // Integer division rounds down: 7 correct out of 9 gives 700 / 9 = 77, so a pass
            // threshold of 78 fails. Timed-out and unanswered questions count as wrong, since only
            // correctCount enters the result.
            this.scorePercent = (correctCount * 100) / answers.length;
        } else {
            this.scorePercent = 0;
        }
        // The threshold is inclusive, so a score equal to passThreshold passes.
        this.writtenExamPassed = scorePercent >= passThreshold;
    }

    public void advanceQuestion() {
        currentQuestion++;
    }

    // Getters
    public UUID getPlayerId() { return playerId; }
    public String getPlayerName() { return playerName; }
    public int getCurrentQuestion() { return currentQuestion; }
    public int getCorrectCount() { return correctCount; }
    public int getScorePercent() { return scorePercent; }
    public boolean isWrittenExamComplete() { return writtenExamComplete; }
    public boolean isWrittenExamPassed() { return writtenExamPassed; }
    public boolean isInTournament() { return inTournament; }
    public boolean isEliminated() { return eliminated; }
    public boolean isForfeited() { return forfeited; }
    public int getMatchesWon() { return matchesWon; }
    public boolean isSpectator() { return isSpectator; }
    public boolean isFighter() { return isFighter; }
    public long getDisconnectTime() { return disconnectTime; }
    public int getTotalQuestions() { return answers != null ? answers.length : 0; }
    public List<QuestionConfig.ExamQuestion> getQuestionOrder() { return questionOrder; }
    public long getQuestionStartMillis() { return questionStartMillis; }
    public void setQuestionStartMillis(long millis) { this.questionStartMillis = millis; }
    public boolean isWaitingForOthers() { return waitingForOthers; }
    public void setWaitingForOthers(boolean waiting) { this.waitingForOthers = waiting; }
    public boolean isCurrentQuestionSent() { return currentQuestionSent; }
    public void setCurrentQuestionSent(boolean sent) { this.currentQuestionSent = sent; }

    /**
     * Returns null before initWrittenExam or once the cursor has moved past the last question.
     */
    public QuestionConfig.ExamQuestion getCurrentExamQuestion() {
        if (questionOrder != null && currentQuestion < questionOrder.size()) {
            return questionOrder.get(currentQuestion);
        }
        return null;
    }

    /**
     * False before initWrittenExam; true once advanceQuestion has run at least as many times as
     * there are questions, whatever the answer slots hold.
     */
    public boolean hasAnsweredAll() {
        return questionOrder != null && currentQuestion >= questionOrder.size();
    }

    // Setters
    public void setInTournament(boolean inTournament) { this.inTournament = inTournament; }
    public void setEliminated(boolean eliminated) { this.eliminated = eliminated; }
    public void setForfeited(boolean forfeited) { this.forfeited = forfeited; }
    public void setSpectator(boolean spectator) { this.isSpectator = spectator; }
    public void setFighter(boolean fighter) { this.isFighter = fighter; }
    public void setDisconnectTime(long time) { this.disconnectTime = time; }
    public void incrementMatchesWon() { this.matchesWon++; }
}
