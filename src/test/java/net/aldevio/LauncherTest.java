/*
 * Checks that Launcher.main prints its arguments as the boot command and then leaves an HTTP
 * endpoint on localhost port 1090 that answers 200 with "Running.." on any path.
 */
package net.aldevio;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LauncherTest {

    @Test
    public void mainJoinsTheWordsAndServesTheStatusOnAnyPath() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The autoflushing stream sends everything main prints into the buffer, and the finally
        // block restores the console even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Launcher.main(new String[]{"x", "y", "z"});
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString(), printed.toString().contains("[ x y z ] registered as boot command.."));

        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1090/any/path").openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream body = connection.getInputStream()) {
            assertEquals("Running..", new String(body.readAllBytes()));
        }
    }
}
