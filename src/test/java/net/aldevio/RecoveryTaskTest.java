/*
 * Tests RecoveryTask with a Launcher holding a shell command: the command must not run while
 * something answers on localhost:9000 under /astra.status/, and must run when nothing does. Files
 * the command creates in a temporary folder show whether it ran.
 */
package net.aldevio;

import com.sun.net.httpserver.HttpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecoveryTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RecoveryTask taskTouching(File file) {
        return new RecoveryTask(new Launcher("touch " + file.getAbsolutePath()));
    }

    @Test
    public void answeringServiceIsNotRebootedEvenAfterOneFailedAttempt() throws Exception {
        AtomicInteger failures = new AtomicInteger();
        HttpServer service = HttpServer.create(new InetSocketAddress("localhost", 9000), 0);
        service.createContext("/astra.status/", exchange -> {
            // getAndDecrement returns the count before lowering it. At 0, the first run gets 200.
            // After set(1), the next request sees 1 and gets 503, and later ones see 0 and get
            // 200, so the second run meets one failure before success.
            exchange.sendResponseHeaders(failures.getAndDecrement() > 0 ? 503 : 200, -1);
            exchange.close();
        });
        service.start();
        File rebooted = new File(folder.getRoot(), "rebooted");
        try {
            taskTouching(rebooted).run();
            assertFalse(rebooted.exists());

            failures.set(1);
            taskTouching(rebooted).run();
            assertFalse(rebooted.exists());
        } finally {
            service.stop(0);
        }
    }

    @Test
    public void silentServiceIsRebootedWithTheBootCommand() throws Exception {
        File rebooted = new File(folder.getRoot(), "rebooted");
        // No server listens on port 9000 in this test, so the touch command is expected to run.
        taskTouching(rebooted).run();
        assertTrue(rebooted.exists());

        // A boot command that goes on writing after its first output must not block on a full pipe.
        File boot = folder.newFile("boot.sh");
        File done = new File(folder.getRoot(), "done");
        Files.writeString(boot.toPath(), "echo up\nsleep 1\nseq 20000\nseq 20000 >&2\ntouch " + done + "\n");
        PrintStream console = System.out, errors = System.err;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        // System.out already points at the discarding stream, so standard error is silenced too.
        System.setErr(System.out);
        try {
            new RecoveryTask(new Launcher("sh " + boot)).run();
            // Polls at most 100 times at 100 ms, about ten seconds, since done appears only after
            // the script's sleep and both floods of output.
            for (int wait = 0; wait < 100 && !done.exists(); wait++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(console);
            System.setErr(errors);
        }
        assertTrue(done.exists());
    }
}
