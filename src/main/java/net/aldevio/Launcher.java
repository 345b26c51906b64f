/*
 * Joins the program arguments into one boot command, then starts a local HTTP status server and a
 * timer that runs the recovery check. The status field is shared: run() updates it step by step,
 * and handler threads read it for each request. The command is read later by the recovery task
 * when it reboots.
 */
package net.aldevio;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Launcher {

    String command;
    /**
     * Written by run() on the main thread and read by handler pool threads, so a request may see
     * any of the progress messages.
     */
    String status;

    Map<String, String> routes;

    public Launcher(String command) {
        this.command = command;
    }

    public static void main(String[] commands) throws IOException {

        // Concat commands back to string..
        String command = "";

        // A null or empty argument array falls back to the same default command.
        if (commands == null) {

            command = "gradle run";
            System.out.println("'command' system property missing, using 'gradle run' instead..");

        } else {

            if (commands.length == 0) {

                command = "gradle run";
                System.out.println("'command' system property missing, using 'gradle run' instead..");

            } else {

                int idx;
                // For example, ["gradle", "run", "--info"] becomes "gradle run --info".
                for (idx = 0; idx < commands.length; idx++) {

                    // A space separator goes before every word but the first.
                    if (idx > 0) {

                        command += " ";

                    }

                    command += commands[idx];

                }

            }
        }

        System.out.println("[ " + command + " ] registered as boot command..");

        new Launcher(command).run();
        System.out.println("ASTR.A recovery running..");

    }

    public Launcher run() throws IOException {

        status = "Starting http server..";

        // Thread pool..
        ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(10);

        // Start HttpServer..
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 1090), 0);
        // Every request path matches "/", so any URL on port 1090 returns the current status.
        server.createContext("/", new HealthHandler(this));
        server.setExecutor(threadPoolExecutor);
        server.start();

        // Debug..
        status = "Starting info task..";

        // Start info task..
        RecoveryTask recoveryTask = new RecoveryTask(this);

        // Set a new timer..
        Timer recoveryTimer = new Timer();
        // First check after 10 s, then every 19 s; at fixed rate, runs that fall behind fire
        // quickly in a row to catch up.
        recoveryTimer.scheduleAtFixedRate(recoveryTask, 10000, 19000);

        // Debug status..
        status = "Running..";
        return this;

    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
