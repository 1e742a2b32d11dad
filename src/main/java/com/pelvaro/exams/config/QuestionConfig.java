/*
 * Loads multiple-choice written-exam questions from a Forge configuration file into one shared
 * static list. init or reload builds a new Configuration, and loadConfig seeds ten default
 * questions when Question_1 is absent. It then reads the numbered entries in order until the first
 * missing Question_N and saves the file if anything changed. Callers get the live list from
 * getAllQuestions, a filtered copy from getQuestionsByTag, or just its size. Each ExamQuestion
 * holds three answers and a 1-based correct index.
 */
package com.pelvaro.exams.config;

import com.pelvaro.exams.ExamAddonMod;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.config.Configuration;

/**
 * Config-based question loader for the written exam.
 * Generates default questions if the config has no Question_1 entry.
 *
 * Config format:
 *   Question_1 = "Who was the Fourth Hokage?"
 *   Answer_1_1 = "Hiruzen Sarutobi"
 *   Answer_1_2 = "Minato Namikaze"
 *   Answer_1_3 = "Tobirama Senju"
 *   CorrectAnswer_1 = 2
 *   Tag_1 = ""
 */
public class QuestionConfig {

    /**
     * Replaced on every init or reload; loadConfig and generateDefaults both read and write
     * through it.
     */
    private static Configuration config;
    /**
     * Final and mutated in place, so a reload clears and refills the same list any caller got from
     * getAllQuestions.
     */
    private static final List<ExamQuestion> questions = new ArrayList<>();

    public static void init(File configFile) {
        config = new Configuration(configFile);
        loadConfig();
    }

    /**
     * Reload config from disk and rebuild the question list.
     *
     * @param configFile The question config file
     */
    public static void reload(File configFile) {
        config = new Configuration(configFile);
        questions.clear();
        loadConfig();
    }

    private static void loadConfig() {
        try {
            config.load();
            String category = "questions";
            // The comment is stored with the category and written out whenever the file is saved.
            config.setCategoryComment(category,
                    "Exam questions. Add more by incrementing the number.\n" +
                    "Each question needs: Question_N, Answer_N_1, Answer_N_2, Answer_N_3, CorrectAnswer_N, Tag_N");

            // Check if any questions exist; if not, generate defaults
            boolean hasQuestions = false;
            // Only Question_1 decides seeding; when it is missing, the defaults are added through
            // get, and any keys already present keep their stored values.
            if (config.hasCategory(category)) {
                hasQuestions = config.getCategory(category)
                        .containsKey("Question_1");
            }

            if (!hasQuestions) {
                generateDefaults(category);
            }

            // Parse questions
            questions.clear();
            // Numbering must be contiguous: with Question_1, Question_2 and Question_4 present,
            // the loop breaks at 3 and loads two questions; 1000 is the hard cap.
            for (int i = 1; i <= 1000; i++) {
                String questionKey = "Question_" + i;
                if (!config.hasKey(category, questionKey)) break;

                // These getString calls create any missing key with an empty value, which marks
                // the config as changed and gets it saved in the finally block.
                String questionText = config.getString(questionKey, category, "", "");
                String answer1 = config.getString("Answer_" + i + "_1", category, "", "");
                String answer2 = config.getString("Answer_" + i + "_2", category, "", "");
                String answer3 = config.getString("Answer_" + i + "_3", category, "", "");
                // Bounded to 1..3 with default 1, matching the three-element answers array that
                // getCorrectAnswerText indexes.
                int correctAnswer = config.getInt("CorrectAnswer_" + i, category, 1, 1, 3, "");
                String tag = config.getString("Tag_" + i, category, "", "");

                // A key with empty text is skipped, but the loop continues because the key exists,
                // so later questions still load and index keeps the config number.
                if (!questionText.isEmpty()) {
                    ExamQuestion q = new ExamQuestion();
                    q.index = i;
                    q.question = questionText;
                    q.answers = new String[]{answer1, answer2, answer3};
                    q.correctAnswer = correctAnswer; // 1-indexed
                    q.tag = tag;
                    questions.add(q);
                }
            }

            ExamAddonMod.LOGGER.info("Loaded " + questions.size() + " exam questions.");

        } catch (Exception e) {
            // The list may hold the questions parsed before the exception; the stack trace goes to
            // standard error.
            ExamAddonMod.LOGGER.error("Error loading QuestionConfig: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so generated defaults or newly created keys are still
            // persisted whenever the config reports a change.
            if (config.hasChanged()) {
                config.save();
            }
        }
    }

    /**
     * Adds ten default questions through get, which creates each missing key with the given value;
     * nothing is saved here.
     */
    private static void generateDefaults(String category) {
        // Question 1
        config.get(category, "Question_1", "Who was the Fourth Hokage?");
        config.get(category, "Answer_1_1", "Hiruzen Sarutobi");
        config.get(category, "Answer_1_2", "Minato Namikaze");
        config.get(category, "Answer_1_3", "Tobirama Senju");
        // The int overload creates an integer property, which is what getInt reads back in
        // loadConfig.
        config.get(category, "CorrectAnswer_1", 2);
        config.get(category, "Tag_1", "");

        // Question 2
        config.get(category, "Question_2", "What is the name of Naruto's signature jutsu?");
        config.get(category, "Answer_2_1", "Chidori");
        config.get(category, "Answer_2_2", "Thousand Meter Punch");
        config.get(category, "Answer_2_3", "Shadow Clone Jutsu");
        config.get(category, "CorrectAnswer_2", 3);
        config.get(category, "Tag_2", "");

        // Question 3
        config.get(category, "Question_3", "Which clan possesses the Sharingan?");
        config.get(category, "Answer_3_1", "Hyuga");
        config.get(category, "Answer_3_2", "Uchiha");
        config.get(category, "Answer_3_3", "Senju");
        config.get(category, "CorrectAnswer_3", 2);
        config.get(category, "Tag_3", "");

        // Question 4
        config.get(category, "Question_4", "What are the nature types of the Rasenshuriken?");
        config.get(category, "Answer_4_1", "Wind");
        config.get(category, "Answer_4_2", "Fire and Lightning");
        config.get(category, "Answer_4_3", "Wind and Lightning");
        config.get(category, "CorrectAnswer_4", 1);
        config.get(category, "Tag_4", "");

        // Question 5
        config.get(category, "Question_5", "Who sealed the Nine-Tails inside Naruto?");
        config.get(category, "Answer_5_1", "Hiruzen Sarutobi");
        config.get(category, "Answer_5_2", "Jiraiya");
        config.get(category, "Answer_5_3", "Minato Namikaze");
        config.get(category, "CorrectAnswer_5", 3);
        config.get(category, "Tag_5", "");

        // Question 6
        config.get(category, "Question_6", "What is the highest rank a ninja can achieve in the standard system?");
        config.get(category, "Answer_6_1", "Jonin");
        config.get(category, "Answer_6_2", "Hokage");
        config.get(category, "Answer_6_3", "ANBU Captain");
        config.get(category, "CorrectAnswer_6", 2);
        config.get(category, "Tag_6", "");

        // Question 7
        config.get(category, "Question_7", "Who is known as the Copy Ninja?");
        config.get(category, "Answer_7_1", "Kakashi Hatake");
        config.get(category, "Answer_7_2", "Itachi Uchiha");
        config.get(category, "Answer_7_3", "Shisui Uchiha");
        config.get(category, "CorrectAnswer_7", 1);
        config.get(category, "Tag_7", "");

        // Question 8
        config.get(category, "Question_8", "Which village is known as the Village Hidden in the Sand?");
        config.get(category, "Answer_8_1", "Kirigakure");
        config.get(category, "Answer_8_2", "Iwagakure");
        config.get(category, "Answer_8_3", "Sunagakure");
        config.get(category, "CorrectAnswer_8", 3);
        config.get(category, "Tag_8", "");

        // Question 9
        config.get(category, "Question_9", "What eye technique does the Hyuga clan use?");
        config.get(category, "Answer_9_1", "Sharingan");
        config.get(category, "Answer_9_2", "Byakugan");
        config.get(category, "Answer_9_3", "Rinnegan");
        config.get(category, "CorrectAnswer_9", 2);
        config.get(category, "Tag_9", "");

        // Question 10
        config.get(category, "Question_10", "Who was Naruto's teacher during the Chunin Exams training?");
        config.get(category, "Answer_10_1", "Iruka");
        config.get(category, "Answer_10_2", "Kakashi");
        config.get(category, "Answer_10_3", "Jiraiya");
        config.get(category, "CorrectAnswer_10", 3);
        config.get(category, "Tag_10", "");

        // Configuration's get() auto-creates entries when the key doesn't exist.
        // The save() call in loadConfig()'s finally block will persist all values.
    }

    public static List<ExamQuestion> getAllQuestions() {
        // Returns the shared list itself, not a copy, so callers see reloads and any change they
        // make alters the stored questions.
        return questions;
    }

    /**
     * Get a filtered list of questions by tag.
     * Pass null or empty to get all questions (same as getAllQuestions).
     */
    public static List<ExamQuestion> getQuestionsByTag(String tag) {
        // Null or empty returns a new copy of every question, unlike getAllQuestions, so callers
        // may modify it freely.
        if (tag == null || tag.isEmpty()) {
            return new ArrayList<>(questions);
        }
        List<ExamQuestion> filtered = new ArrayList<>();
        for (ExamQuestion q : questions) {
            // Case-insensitive, so "Genin" matches "genin"; questions with an empty tag never
            // match a non-empty filter.
            if (tag.equalsIgnoreCase(q.tag)) {
                filtered.add(q);
            }
        }
        return filtered;
    }

    public static int getQuestionCount() {
        return questions.size();
    }

    // =========================================================
    //  INNER CLASS
    // =========================================================

    public static class ExamQuestion {
        public int index;
        public String question;
        public String[] answers; // 3 choices
        public int correctAnswer; // 1-indexed
        public String tag; // can be empty

        /**
         * Check if the given chosen answer index (1-indexed) is correct.
         */
        public boolean isCorrect(int choice) {
            // choice must be 1-based like correctAnswer, so picking the second answer means
            // passing 2, not 1.
            return choice == correctAnswer;
        }

        /**
         * Get the correct answer text.
         */
        public String getCorrectAnswerText() {
            // Converts the 1-based index to an array position, e.g. correctAnswer 2 gives
            // answers[1]; since the field is public and may be set outside loadConfig,
            // out-of-range values return "?".
            if (correctAnswer >= 1 && correctAnswer <= 3) {
                return answers[correctAnswer - 1];
            }
            return "?";
        }
    }
}
