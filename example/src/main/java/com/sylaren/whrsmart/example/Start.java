package com.sylaren.whrsmart.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the actions of the file named by the first argument (one a line: feature, action,
 * JSON array of args) in the plugins under Robolectric, against the stand-ins on loopback.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        // The path is passed as a system property because JUnitCore constructs StartRun itself.
        // Without an argument, actions.txt in the working directory is used.
        System.setProperty(StartRun.ACTIONS_PROPERTY, args.length > 0 ? args[0] : "actions.txt");
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getMessage());
            System.err.println(failure.getTrace());
        }
        // Exit status is 1 if any failure was reported, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
