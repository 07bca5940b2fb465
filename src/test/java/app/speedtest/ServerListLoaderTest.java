package app.speedtest;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

import stubs.StandIns;

public class ServerListLoaderTest {

    static ServerListLoader load() throws Exception {
        StandIns.start();
        ServerListLoader loader = new ServerListLoader();
        loader.start();
        loader.join(20000);
        assertTrue(loader.isFinished());
        return loader;
    }

    @Test public void keepsTheFirstTwentyServersAndTheFirstOnesPosition() throws Exception {
        ServerListLoader loader = load();
        assertEquals(20, loader.getServerUrls().size());
        assertEquals("http://sp1.speedtest.example:8080/speedtest/upload.php", loader.getServerUrls().get(0));
        assertEquals(Arrays.asList("38.7223", "-9.1393", "Lisboa", "Portugal", "PT", "Net 1", "sp1.speedtest.example:8080"), loader.getServerDetails().get(0));
        // a server without a host takes it from its address
        assertEquals("sp2.speedtest.example:8080", loader.getServerDetails().get(1).get(6));
        assertEquals(38.7223, loader.getLatitude(), 1e-9);
        assertEquals(-9.1393, loader.getLongitude(), 1e-9);
    }

    @Test public void fallsBackToTheFourFixedServers() throws Exception {
        StandIns.start();
        String port = System.getProperty("standins.port");
        System.setProperty("standins.port", "1");
        try {
            ServerListLoader loader = load();
            assertEquals(4, loader.getServerUrls().size());
            assertEquals("MEO", loader.getServerDetails().get(0).get(5));
            assertEquals("porto.speedtest.net.zon.pt:8080", loader.getServerDetails().get(3).get(6));
            assertEquals(41.4036, loader.getLatitude(), 1e-9);
        } finally {
            System.setProperty("standins.port", port);
        }
    }
}
