/*
 * Copies the test files first, then runs the ffmpeg and sonic device tests on an AsyncTask and
 * logs the collected report. Results are only printed here, not sent for tracking.
 */
package com.daltetro.heliumcore.io.test;

import android.content.Context;
import android.os.AsyncTask;

import com.daltetro.heliumcore.io.BaseFfmpegConverterHelper;

import timber.log.Timber;

/**
 * Executor of some set of tests for Helium.
 */
public class TestsExecutor {

    private TestsExecutor() {
    }

    public static void execAllTests(final Context context) {
        final TestReport.Builder reportBuilder = new TestReport.Builder(context);

        try {
            // Runs on the calling thread before the task starts. If it throws, no test runs and
            // only the error is logged.
            BaseFfmpegConverterHelper.prepareTestFiles(context);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // FFMPEG runs before SONIC, and both run off the UI thread, so each result is
                    // inserted before the report is built.
                    reportBuilder.insertNewTest(Test.FFMPEG, DeviceTests.testFfmpeg(context));
                    reportBuilder.insertNewTest(Test.SONIC, DeviceTests.testSonic(context));
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // onPostExecute runs on the UI thread after both tests finish, so the report
                    // contains both results.
                    reportBuilder.build().printReport();
                }
            }.execute();
        } catch (Throwable e) {
            Timber.e(e, "Error copying test files.");
        }
    }
}
