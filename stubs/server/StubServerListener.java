package server;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Part of the stand-in for the app's servers: before the first test it starts StubServer in a
 * separate JVM, unless one already listens, and waits until it listens; after the last test it
 * stops the one it started.
 */
public class StubServerListener extends RunListener {
    private static Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        ensureRunning();
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    public static synchronized void ensureRunning() throws Exception {
        if (listening()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process started = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), StubServer.class.getName())
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        server = started;
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!server.isAlive()) throw new IllegalStateException("the stub server ended: " + server.exitValue());
            Thread.sleep(100);
        }
        if (!listening()) throw new IllegalStateException("the stub server does not listen");
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", StubServer.PORT), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
