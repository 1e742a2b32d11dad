/*
 * Checks how PlayerExamData scores a written exam of blank questions. recordAnswer takes a
 * question index, a second value and whether the answer was correct, and returns false when it
 * refuses the answer. markTimeout closes a question as wrong, and completeWrittenExam sets the
 * percent and whether it meets the threshold passed in.
 */
package com.pelvaro.exams.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaro.exams.config.QuestionConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class PlayerExamDataTest {

    private static PlayerExamData withQuestions(int count) {
        List<QuestionConfig.ExamQuestion> questions = new ArrayList<QuestionConfig.ExamQuestion>();
        for (int i = 0; i < count; i++) {
            questions.add(new QuestionConfig.ExamQuestion());
        }
        PlayerExamData data = new PlayerExamData(UUID.randomUUID(), "Naruto");
        data.initWrittenExam(questions);
        return data;
    }

    @Test
    public void scoreIsMeasuredAgainstThePassThresholdWithTimeoutsCountingAsWrong() {
        PlayerExamData passing = withQuestions(10);
        for (int i = 0; i < 7; i++) {
            assertTrue(passing.recordAnswer(i, 2, true));
        }
        passing.markTimeout(7);
        passing.recordAnswer(8, 1, false);
        // 7 correct of 10, with one timed out, one wrong and one left unanswered, gives 70%, which
        // meets a threshold of 70.
        passing.completeWrittenExam(70);
        assertEquals(70, passing.getScorePercent());
        assertTrue(passing.isWrittenExamPassed());

        PlayerExamData failing = withQuestions(10);
        for (int i = 0; i < 6; i++) {
            failing.recordAnswer(i, 2, true);
        }
        failing.markTimeout(6);
        assertFalse("a timed-out question takes no answer", failing.recordAnswer(6, 2, true));
        assertFalse("an answered question takes no second answer", failing.recordAnswer(0, 2, true));
        // Index 10 is past the last question, index 9.
        assertFalse(failing.recordAnswer(10, 2, true));
        failing.completeWrittenExam(70);
        // 6 correct of 10 gives 60%, below 70.
        assertEquals(60, failing.getScorePercent());
        assertFalse(failing.isWrittenExamPassed());
    }
}
