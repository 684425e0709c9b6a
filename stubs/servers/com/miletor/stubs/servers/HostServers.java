// Stand-in for the hosts the app reaches over the network (leaderboard, video, geomagnetic and venue web APIs, the ball simulator), served on this machine's loopback address.
package com.miletor.stubs.servers;

/**
 * The ports are those of the Remote Config defaults leaderboard_api_url, video_api_url, video_page_url,
 * geomagnetic_api_url, venue_api_url and simulator_url (and BuildConfig.SIMULATION_SERVER_ADDRESS).
 * The start command and the tests call start(); tests fill the servers' tables.
 */
public final class HostServers {
    public static final String HOST = "127.0.0.1";
    public static final int LEADERBOARD_PORT = 8091;
    public static final int VIDEO_PORT = 8092;
    public static final int GEOMAGNETIC_PORT = 8093;
    public static final int VENUE_PORT = 8094;
    public static final int SIMULATOR_PORT = 8095;

    public static final LeaderboardServer leaderboard = new LeaderboardServer();
    public static final VideoServer videos = new VideoServer();
    public static final GeomagneticServer geomagnetic = new GeomagneticServer();
    public static final VenueServer venues = new VenueServer();
    /** Made anew by each start, because a WebSocketServer starts only once; null while stopped. */
    public static volatile SimulatorServer simulator;

    private HostServers() {
    }

    /** Starts all servers unless they run already. */
    public static synchronized void start() {
        if (simulator != null) {
            return;
        }
        Exception[] failure = new Exception[1];
        // Threads inherit the daemon flag, so the servers' dispatcher threads started from here are
        // daemons too and don't hold the JVM open.
        Thread starter = new Thread(() -> {
            try {
                leaderboard.start(LEADERBOARD_PORT);
                videos.start(VIDEO_PORT);
                geomagnetic.start(GEOMAGNETIC_PORT);
                venues.start(VENUE_PORT);
                SimulatorServer sim = new SimulatorServer(SIMULATOR_PORT);
                sim.startAndWait();
                simulator = sim;
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "HostServers");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            stop();
            throw new IllegalStateException("Could not start the host servers", failure[0]);
        }
    }

    public static synchronized void stop() {
        leaderboard.stop();
        videos.stop();
        geomagnetic.stop();
        venues.stop();
        if (simulator != null) {
            try {
                simulator.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            simulator = null;
        }
    }
}
