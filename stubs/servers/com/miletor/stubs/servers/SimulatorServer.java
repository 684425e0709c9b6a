// Stand-in for the ball simulator's WebSocket server that SimulatorClient connects to: sends the simulator's commands to the connected apps.
package com.miletor.stubs.servers;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The commands are the lines SimulatorClient parses: SPIN, CONNECT, DISCONNECT, BATTERY level and
 * SHOOT with its nine space-separated arguments. The apps send nothing back.
 */
public class SimulatorServer extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    SimulatorServer(int port) {
        super(new InetSocketAddress(HostServers.HOST, port));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Returns once the server listens; throws if it could not. */
    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
            throw failure != null ? failure : new IllegalStateException("simulator server did not start");
        }
    }

    /** Wakes the ball: the app adds the simulation ball as found. */
    public void spin() {
        broadcast("SPIN");
    }

    public void connectBall() {
        broadcast("CONNECT");
    }

    public void disconnectBall() {
        broadcast("DISCONNECT");
    }

    public void battery(int level) {
        broadcast("BATTERY " + level);
    }

    public void shoot(float speedVariation, double angle, float speedA, float speedB, float speedC,
                      boolean direction, boolean move, float roll, float moveDir) {
        broadcast(String.format(Locale.US, "SHOOT %s %s %s %s %s %s %s %s %s",
                speedVariation, angle, speedA, speedB, speedC, direction, move, roll, moveDir));
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // Without a connection the error is the server's own, e.g. the port is taken.
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }
}
