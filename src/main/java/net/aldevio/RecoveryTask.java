package net.aldevio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.TimerTask;

/**
 * Timer task that probes the status URL on port 9000 and, after two failed attempts in a row,
 * stops the Gradle daemons and starts the launcher's boot command.
 */
public class RecoveryTask extends TimerTask {

    Launcher launcher;

    public RecoveryTask(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void run() {

        try {

            System.out.println("Status check..");

            // Create URL
            URL url = new URL("http://localhost:9000/astra.status/");

            // Create connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // A 6 s read and a 6 s connect timeout bound each attempt, so two failing attempts can
            // take longer than the 19 s period.
            connection.setReadTimeout(6000);
            connection.setConnectTimeout(6000);

            // Connect..
            connection.getInputStream();

            connection.disconnect();

            System.out.println("System operational..");

        } catch (MalformedURLException e) {

            e.printStackTrace();

        } catch (IOException e) {

            // Retried once right away, and only a second IOException leads to the reboot.
            System.out.println("Connection issue, trying again..");

            try {

                // Create URL
                URL url = new URL("http://localhost:9000/astra.status/");

                // Create connection
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(6000);
                connection.setConnectTimeout(6000);

                // Connect..
                connection.getInputStream();

                connection.disconnect();

            } catch (MalformedURLException e1) {

                e1.printStackTrace();

            } catch (IOException e1) {

                try {

                    System.out.println("Second attempt failed, rebooting..");
                    // Reboot the boot command
                    Process stopProcess = Runtime.getRuntime().exec("gradle --stop");
                    InputStream stopProcessInputStream = stopProcess.getInputStream();
                    ByteArrayOutputStream stopProcessByteArrayOutputStream = new ByteArrayOutputStream();

                    int stopBytesRead;
                    // A 12288-byte buffer is shared by both process output reads.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(12288);

                    while ((stopBytesRead = stopProcessInputStream.read(byteBuffer.array())) != -1) {

                        stopProcessByteArrayOutputStream.write(byteBuffer.array(), 0, stopBytesRead);

                        // If there are no bytes to read..
                        if (stopProcessInputStream.available() == 0) {
                            break;
                        }

                    }

                    // The daemons are stopped before the run starts.
                    stopProcess.waitFor();
                    System.out.println(stopProcessByteArrayOutputStream);
                    System.out.println("System stopped, running.." + System.getProperty("user.dir"));

                    // Start run process..
                    Process runProcess = Runtime.getRuntime().exec(launcher.getCommand());
                    drain(runProcess.getErrorStream(), System.err);
                    InputStream runProcessInputStream = runProcess.getInputStream();
                    ByteArrayOutputStream runProcessByteArrayOutputStream = new ByteArrayOutputStream();

                    int runBytesRead;

                    while ((runBytesRead = runProcessInputStream.read(byteBuffer.array())) != -1) {

                        runProcessByteArrayOutputStream.write(byteBuffer.array(), 0, runBytesRead);

                        // If there are no bytes to read..
                        if (runProcessInputStream.available() == 0) {
                            break;
                        }

                    }

                    System.out.println(runProcessByteArrayOutputStream);
                    drain(runProcessInputStream, System.out);
                    System.out.println("Rebooted using '" + launcher.getCommand() + "'");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        }

    }

    /**
     * Copies the rest of a process's pipe in the background, so the long-running process never
     * blocks on a full pipe.
     */
    private static void drain(InputStream inputStream, OutputStream outputStream) {
        new Thread(() -> {
            try {
                inputStream.transferTo(outputStream);
            } catch (IOException ignored) {
                // The process has ended.
            }
        }).start();
    }

}
