package com.sylaren.whrsmart;

import com.cn.ralrivia.whrsocket.WhrCallbackContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A library callback whose answers the test waits for, in order: "ok:" or "error:" and the message.
 */
class Answer extends WhrCallbackContext {
    /**
     * Answers are kept in arrival order until the test takes them, so one callback can be read
     * several times in sequence.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    @Override
    public void success(String message) {
        answers.add("ok:" + message);
    }

    @Override
    public void error(String message) {
        answers.add("error:" + message);
    }

    String get() throws Exception {
        // Returns null after ten seconds without an answer, so a silent callback fails the test
        // instead of hanging it.
        return answers.poll(10, TimeUnit.SECONDS);
    }
}
