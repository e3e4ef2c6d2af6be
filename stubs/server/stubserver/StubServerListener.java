/*
 * Starts BackendStub when the JUnit run begins, only logging a failure to start, and stops it once
 * the run finishes.
 */
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Runs BackendStub for the whole test run of the surefire JVM (registered in pom.xml as the
 * surefire "listener" property). Tests run in Robolectric's sandbox class loader and do not share
 * this class's state: they reach the stand-in only over HTTPS, including its /_stub/ admin endpoints.
 */
public class StubServerListener extends RunListener {

    private BackendStub stub;

    @Override
    public void testRunStarted(Description description) {
        try {
            stub = BackendStub.start(BackendStub.PORT);
        } catch (Exception e) {
            // For instance the port is taken by a stand-in started by hand: tests then use that one.
            System.err.println("BackendStub not started: " + e);
        }
    }

    @Override
    public void testRunFinished(Result result) {
        if (stub != null) {
            stub.stop();
            stub = null;
        }
    }
}
