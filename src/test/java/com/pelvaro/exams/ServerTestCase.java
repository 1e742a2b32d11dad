package com.pelvaro.exams;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that each start with a new stand-in server running the mod, stopped afterwards. */
public abstract class ServerTestCase {
    protected ExamServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for every test, so no exam state or data files carry over between tests.
        server = new ExamServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }
}
