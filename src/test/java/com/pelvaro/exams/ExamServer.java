package com.pelvaro.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.exams.config.QuestionConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.dedicated.DedicatedServer;

/**
 * Test helper: the stand-in server started with the mod as the README's start command does,
 * driven by console lines and real-time ticks, with everything it prints.
 */
public class ExamServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * One static buffer collects everything the JVM prints from here on. Its size serves as the
     * position for run and mark.
     */
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    static {
        final PrintStream original = System.out;
        // Every byte goes both to the real console and to the buffer. The true argument makes
        // println flush.
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) {
                original.write(b);
                PRINTED.write(b);
            }

            public synchronized void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                PRINTED.write(b, off, len);
            }
        }, true));
    }

    public final File dir;
    public final DedicatedServer server;
    private int mark;

    public ExamServer() throws Exception {
        this(Files.createTempDirectory("exams").toFile());
    }

    /** Starts the server in a working folder that may hold files from an earlier run. */
    public ExamServer(File dir) throws Exception {
        this.dir = dir;
        // The mark is set before the server starts, so output() right after construction includes
        // the startup log.
        mark();
        server = new DedicatedServer(dir);
        server.startServer("com.pelvaro.exams.ExamAddonMod");
    }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) throws Exception {
        // Only output printed after this point is returned, so earlier lines never leak into the
        // result.
        int from = PRINTED.size();
        for (String line : lines) {
            server.handleConsoleLine(line);
        }
        return printedSince(from);
    }

    /** Everything printed since the last mark. */
    public String output() {
        return printedSince(mark);
    }

    public void mark() {
        mark = PRINTED.size();
    }

    /** Ticks 20 times a second until the text is printed after the mark; fails after the seconds given. */
    public void tickUntil(String text, int seconds) throws Exception {
        // seconds * 1000L stays in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!output().contains(text)) {
            // The deadline is checked before each tick. On failure the message carries everything
            // printed since the mark.
            assertTrue("not printed within " + seconds + "s: " + text + "\n" + output(), System.currentTimeMillis() < end);
            tick();
        }
    }

    /** Ticks 20 times a second for the seconds given. */
    public void tickFor(double seconds) throws Exception {
        // The cast truncates: 0.2 s gives 200 ms, about 4 ticks.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    private void tick() throws Exception {
        server.tick();
        // The 50 ms sleep plus the tick's own work makes the rate 20 ticks a second at most. Exam
        // timers therefore run against real time.
        Thread.sleep(50);
    }

    public EntityPlayerMP player(String name) {
        return server.func_71203_ab().func_152612_a(name);
    }

    /** A file of the mod's data folder in the world. */
    public File data(String name) {
        return new File(dir, "world/examdata/" + name);
    }

    public String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF8);
    }

    /** Enables Genin with the shortest waits the config allows, for the players given. */
    public void fastGenin(int minParticipants, String... players) throws Exception {
        for (String name : players) {
            run("join " + name);
        }
        run("exam set Genin Enabled true", "exam set Genin MinParticipants " + minParticipants,
                "exam set Genin Exam1QuestionCount 1", "exam set Genin Exam1TimePerQuestion 10",
                "exam set Genin Exam2PrepTime 5", "exam set Genin Exam2MatchPause 1");
    }

    /** Starts the Genin written exam at 100,64,100, away from spawn, and sees the players taken there. */
    public void startAwayFromSpawn(String... players) throws Exception {
        run("exam set Genin Exam1Location 100,64,100", "exam start Genin " + String.join(" ", players));
        tickFor(0.2);
        for (String name : players) {
            // 100.5 is the centre of the block at 100 given as the location.
            assertEquals(name, 100.5, player(name).field_70165_t, 0.001);
        }
    }

    /** Waits for the player's current question and clicks the right or a wrong answer. */
    public void answer(String name, boolean correct) throws Exception {
        // Answer C is the last line of a question, so once it appears the whole question has been
        // printed. Older questions since the mark also match, so the loops below keep the last
        // match.
        tickUntil("[" + name + "]   [C] ", 10);
        Matcher question = Pattern.compile("\\[" + name + "\\] \\[Exam\\] Question \\d+/\\d+: (.*)").matcher(output());
        // The click command for answer A ends in " 1". The group stops before it, so any answer
        // number can be appended.
        Matcher click = Pattern.compile("\\[" + name + "\\]   \\[A\\] .* \\{click: (/exam _answer \\S+ \\d+) 1\\}").matcher(output());
        String text = null, command = null;
        while (question.find()) text = question.group(1);
        while (click.find()) command = click.group(1);
        for (QuestionConfig.ExamQuestion q : QuestionConfig.getAllQuestions()) {
            if (q.question.equals(text)) {
                // correctAnswer % 3 + 1 maps 1 to 2, 2 to 3 and 3 to 1, so the chosen wrong answer
                // never equals the correct one for answers 1 to 3.
                run("as " + name + " " + command + " " + (correct ? q.correctAnswer : q.correctAnswer % 3 + 1));
                return;
            }
        }
        throw new AssertionError("no question for " + name + " in:\n" + output());
    }

    /** Runs a Genin exam for the players until its first match's fight has begun. */
    public void untilFight(String... players) throws Exception {
        fastGenin(players.length, players);
        startAndFight(players);
    }

    /** Starts the Genin exam, the players pass it and the first match's fight begins. */
    public void startAndFight(String... players) throws Exception {
        run("exam start Genin " + String.join(" ", players));
        for (String name : players) {
            answer(name, true);
        }
        tickUntil("FIGHT!", 20);
    }

    public void stop() throws Exception {
        server.stopServer();
    }

    private static String printedSince(int from) {
        // PrintStream locks itself while writing, so holding System.out here keeps a write from
        // landing halfway through the copy.
        synchronized (System.out) {
            byte[] all = PRINTED.toByteArray();
            return new String(all, from, all.length - from, UTF8);
        }
    }
}
