package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import standin.StandIn;

/**
 * The start command: starts the server stand-in, trusts its certificate, then runs the app under
 * Robolectric (AppRun) from its launcher intent. Arguments: [id password] to log in with.
 */
public final class StartApp {
    public static void main(String[] args) throws Exception {
        if (args.length >= 2) {
            System.setProperty("start.id", args[0]);
            System.setProperty("start.password", args[1]);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        // native graphics decode the profile and banner images (legacy graphics cannot)
        System.setProperty("robolectric.graphicsMode", System.getProperty("robolectric.graphicsMode", "NATIVE"));
        StandIn server = StandIn.start();
        server.trust();
        System.out.println("server stand-in: " + server.httpBase() + ", https port " + server.httpsPort + ", ftp port " + server.ftpPort);
        Result r = new JUnitCore().run(AppRun.class);
        for (Failure f : r.getFailures()) System.out.println("FAILED: " + f.getTrace());
        StandIn.stop();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
