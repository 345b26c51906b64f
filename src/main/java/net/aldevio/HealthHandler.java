package net.aldevio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Serves the launcher's current status text as the body of every request on the context it is
 * registered on.
 */
public class HealthHandler implements HttpHandler {

    Launcher launcher;

    public HealthHandler(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {

        OutputStream outputStream = httpExchange.getResponseBody();
        // The status is read once, so the content length is that of the bytes written.
        byte[] status = launcher.getStatus().getBytes();
        httpExchange.sendResponseHeaders(200, status.length);
        outputStream.write(status);
        outputStream.flush();
        outputStream.close();

    }
}
