/*
 * Picks one random subset of a tag's questions when the pool is built, then hands out separately
 * shuffled copies of that same subset, so every participant answers the same questions in their
 * own order.
 */
package com.pelvaro.exams.phase1;

import com.pelvaro.exams.config.QuestionConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class QuestionPool {

    private final List<QuestionConfig.ExamQuestion> sourceQuestions;
    private final int questionCount;
    private final Random random;

    public QuestionPool(String tag, int questionCount) {
        this.random = new Random();
        List<QuestionConfig.ExamQuestion> all = QuestionConfig.getQuestionsByTag(tag);
        // The count is capped at what the tag offers, so asking for 20 from a tag with 12 gives
        // 12, taken from the front of the shuffled copy.
        this.questionCount = Math.min(questionCount, all.size());
        List<QuestionConfig.ExamQuestion> shuffled = new ArrayList<>(all);
        Collections.shuffle(shuffled, random);
        this.sourceQuestions = new ArrayList<>();

        for(int i = 0; i < this.questionCount; ++i) {
            this.sourceQuestions.add(shuffled.get(i));
        }
    }

    public int getQuestionCount() {
        return this.questionCount;
    }

    public List<QuestionConfig.ExamQuestion> generatePlayerOrder() {
        List<QuestionConfig.ExamQuestion> order = new ArrayList<>(this.sourceQuestions);
        Collections.shuffle(order, new Random());
        return order;
    }

    public List<QuestionConfig.ExamQuestion> getSourceQuestions() {
        return this.sourceQuestions;
    }
}
