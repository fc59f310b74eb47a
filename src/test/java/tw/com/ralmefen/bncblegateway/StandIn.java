package tw.com.ralmefen.bncblegateway;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Runs the gateway stand-in (stubs/gatewaystandin, from target/classes) as a process of its own for
 * one test, on the ports the settings name, so each test starts from the gateways in gateways.txt.
 */
public class StandIn extends ExternalResource {
    private Process process;

    @Override
    protected void before() throws Throwable {
        String classes = System.getProperty("standin.classes", "target/classes");
        int p2pPort = port(System.getProperty("ebee.p2p.server", "127.0.0.1:32100"));
        int ssdpPort = port(System.getProperty("ebee.ssdp.address", "127.0.0.1:31900"));
        process = new ProcessBuilder("java", "-cp", classes, "gatewaystandin.GatewayStandIn",
                "--p2p-port", "" + p2pPort, "--ssdp-port", "" + ssdpPort)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(classes, "../standin.log")))
                .start();
        try {
            for (int port : new int[]{p2pPort, 32180, 80}) {
                waitFor(port);
            }
        } catch (Throwable e) {
            // JUnit calls no after() when before() fails: the stand-in must not hold the ports.
            after();
            throw e;
        }
    }

    private static int port(String address) {
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }

    private static void waitFor(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the gateway stand-in does not listen on " + port);
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }
}
