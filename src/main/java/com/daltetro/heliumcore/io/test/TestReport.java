/*
 * Collects one result per Test through the Builder, then either logs them as text or sends them
 * together as a single tracking event named "Test Report". The Builder fills a map of test to
 * result, and build gives that same map to the report.
 */
package com.daltetro.heliumcore.io.test;

import android.content.Context;

import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Report with the results of the tests.
 */
public class TestReport {

    private final Context context;
    private final HashMap<Test, TestResult> testsMap;

    private TestReport(final Context context, final HashMap<Test, TestResult> tests) {
        this.context = context;
        this.testsMap = tests;
    }

    /**
     * Each Test constant becomes one event property, named by getProperty and valued by its
     * result's getValue. Every constant needs an inserted result before this is called, because
     * each value is read without a check.
     */
    public void sendReport() {
        Event.Builder eventBuilder = new Event.Builder()
                .name("Test Report");
        for (Test test : Test.values()) {
            eventBuilder.property(test.getProperty(), testsMap.get(test).getValue());
        }
        Event event = eventBuilder.build();
        TrackingWrap.get().trackEvent(context, event);
    }

    /**
     * Unlike sendReport, this skips any Test with no recorded result, so a partial report still
     * prints.
     */
    public void printReport() {
        StringBuilder reportStr = new StringBuilder();
        reportStr.append("\n").append("**** TESTS ****").append("\n");
        for (Test test : Test.values()) {
            if (testsMap.containsKey(test)) {
                reportStr.append("Test: ").append(test).append(" - ").append(testsMap.get(test).getValue());
                reportStr.append("\n");
            }
        }
        reportStr.append("\n").append("*******************");
        Timber.i("TestReport: %s", reportStr.toString());
    }

    public static class Builder {

        private final Context context;
        private HashMap<Test, TestResult> tests = new HashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Inserting the same test twice keeps only the later result, since the map is keyed by
         * test.
         */
        public Builder insertNewTest(final Test test, final TestResult testResult) {
            tests.put(test, testResult);
            return this;
        }

        public TestReport build() {
            return new TestReport(context, tests);
        }
    }
}
