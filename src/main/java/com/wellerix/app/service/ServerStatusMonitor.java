/*
 * Runs a line-based request server on the loopback address, port 19591, in a background thread,
 * and offers static client helpers that connect to it. startManagementServer creates the single
 * instance; its constructor clears readyForShutdown and starts the accept loop, which registers
 * each accepted socket in a timed cache with a disposer that closes it and then serves the socket
 * on its own thread. handleRequest reads one line, passes it with one shared StringBuilder to
 * every registered ServiceRequestCallback in registration order, and writes the combined text back
 * as a single line. A shutdown handler registered during class initialization calls shutdown,
 * which disposes the cache, closes the server socket and stops the management thread.
 */
package com.wellerix.app.service;

import com.wellerix.app.cryptography.tools.resources.ResourceExpirationHandler;
import com.wellerix.app.cryptography.tools.resources.TimedResourceCache;
import com.wellerix.app.endpoints.configuration.KeyHSMServerConfiguration;
import com.wellerix.app.tools.ApplicationShutdownEventHandler;
import com.wellerix.app.tools.Threading;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ServerStatusMonitor {
    /**
     * Set only by startManagementServer; while it is null, addRequestHandler and shutdown do
     * nothing.
     */
    private static ServerStatusMonitor INSTANCE;
    public static final String NEWLINE = "\n";
    public static final String GET_START_TIME = "GET_RUN_TIME";
    public static final String RESTART = "RESTART";
    public static final String SHUTDOWN = "SHUTDOWN";
    /**
     * Built during class initialization, so the shutdown callback is handed to register as soon as
     * the class is first used, possibly before any instance exists; shutdown tolerates a null
     * INSTANCE.
     */
    private static final ApplicationShutdownEventHandler
            shutdownHandler = ApplicationShutdownEventHandler.register(new Runnable() {
        @Override
        public void run() {
            shutdown();
        }
    });
    /**
     * The accept loop runs while this is false; it starts true and only the constructor sets it to
     * false.
     */
    public boolean readyForShutdown = true;
    private TimedResourceCache<Socket> connectionResourceCache;
    /**
     * Guarded by its own monitor: additions and request handling both lock it, so a handler added
     * during a request waits until that request's reply has been written.
     */
    private List<ServiceRequestCallback> requestHandlers = new ArrayList<ServiceRequestCallback>();
    private Thread managementThread;
    private ServerSocket server;

    /**
     * readyForShutdown and the cache must be set before the thread starts, because the loop reads
     * both straight away.
     */
    private ServerStatusMonitor() {
        readyForShutdown = false;
        connectionResourceCache = new TimedResourceCache<Socket>();
        managementThread = startManagementThread();
    }

    private Thread startManagementThread() {
        Thread thread = new Thread() {
            public void run() {
                startListeningForRequests();
            }
        };
        thread.start();
        return thread;
    }

    /**
     * A handler added before startManagementServer has run is silently dropped.
     */
    public static void addRequestHandler(ServiceRequestCallback handler) {
        ServerStatusMonitor server = INSTANCE;
        if (server != null) {
            // The lock handleRequest holds while it walks the list.
            synchronized (server.requestHandlers) {
                server.requestHandlers.add(handler);
            }
        }
    }

    /**
     * Any exception ends the loop quietly; for example, when shutdown closes the server socket,
     * the blocked accept throws and the thread returns.
     */
    private void startListeningForRequests() {
        try {
            // Get settings singleton
            KeyHSMServerConfiguration.instance();

            ServerSocket serverHandle = new ServerSocket(19591, 0, InetAddress.getByName("127.0.0.1"));

            // Save so we can stop the socket monitor on shutdown
            server = serverHandle;

            // Wait for communication from the client application
            while (!readyForShutdown) {
                final Socket socket = serverHandle.accept();
                // Hands the socket to the cache together with a disposer that closes it, so the
                // cache can close connections that handleRequest has not closed itself.
                connectionResourceCache.add(5, socket, new ResourceExpirationHandler<Socket>() {
                    @Override
                    public void dispose(final Socket resource) {
                        // Clean up the socket
                        try {
                            socket.close();
                        } catch (IOException e) {

                        }
                    }
                });

                // Each connection is served on a new thread so a slow client cannot hold up accept
                // for the next one.
                new Thread() {
                    public void run() {
                        handleRequest(socket);
                    }
                }.start();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Serves exactly one line per connection. With handlers A appending "x" and B appending "y",
     * request "PING" gets the reply "xy\n". When the client closes without sending a line,
     * readLine returns null, no handler runs and nothing is written. All exceptions are swallowed.
     */
    private void handleRequest(Socket socket) {
        try {
            InputStreamReader streamReader = new InputStreamReader(socket.getInputStream());
            BufferedReader stdInput = new BufferedReader(streamReader);

            // Wait for something to be read
            String request = stdInput.readLine();

            if (request != null) {
                // Handlers are run while holding the list's lock.
                synchronized (requestHandlers) {
                    StringBuilder responseBuilder = new StringBuilder();
                    for(ServiceRequestCallback handler: requestHandlers) {
                        handler.handleRequest(request, responseBuilder);
                    }
                    OutputStreamWriter streamWriter = new OutputStreamWriter(socket.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(streamWriter);
                    responseBuilder.append(NEWLINE);
                    writer.write(responseBuilder.toString());
                    writer.flush();
                }
            }

            // Reached whether or not a request arrived, so the connection never carries a second
            // request.
            socket.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Probes by connecting and closing at once; on the server side that connection reads null and
     * closes without running any handler.
     */
    public static boolean isServerRunning() {
        try {
            Socket socket = getSocketConnection();
            boolean running = socket != null;

            if (running)
                socket.close();

            return running;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when nothing is listening on the port.
     */
    private static Socket getSocketConnection() {
        try {
            return new Socket("127.0.0.1", 19591);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The cache is shut down first; closing the server socket then makes the blocked accept throw,
     * which ends the loop before the thread is stopped. Only IOException is caught.
     */
    public static void shutdown() {
        try {
            ServerStatusMonitor instance = INSTANCE;
            if (instance != null) {
                if (instance.connectionResourceCache != null)
                    instance.connectionResourceCache.shutdown();
                if (instance.server != null)
                    instance.server.close();
                if (instance.managementThread != null)
                    instance.managementThread.stop();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Sends the message plus a newline and returns the first line of the reply. It returns null
     * when no server is listening, when any step throws, or when the server closes without
     * answering. A message containing a newline is cut at that point, because the server reads
     * only one line.
     */
    public static String postRequest(String message) {
        Socket socket = null;
        OutputStreamWriter streamWriter = null;
        InputStreamReader streamReader = null;

        try {
            socket = getSocketConnection();

            if (socket == null)
                return null;

            streamWriter = new OutputStreamWriter(socket.getOutputStream());
            BufferedWriter writer = new BufferedWriter(streamWriter);
            writer.write(message + NEWLINE);
            writer.flush();
            streamWriter.flush();

            streamReader = new InputStreamReader(socket.getInputStream());
            BufferedReader stdInput = new BufferedReader(streamReader);
            String response = stdInput.readLine();

            // Short pause before closing the socket
            Threading.sleep(100);

            socket.close();
            streamWriter.close();
            streamReader.close();

            return response;
        } catch (Exception ex) {
            // The error path closes whatever was opened, ignoring failures to close, and then
            // returns null.
            if (null != streamWriter) {
                try {
                    streamWriter.close();
                } catch (IOException e) {
                }
            }
            if (null != streamReader) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                }
            }
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
            return null;
        }
    }

    /**
     * Later calls return the same instance and start no second management thread.
     */
    public static ServerStatusMonitor startManagementServer() {
        if (INSTANCE == null) {
            INSTANCE = new ServerStatusMonitor();
        }
        return INSTANCE;
    }


}
