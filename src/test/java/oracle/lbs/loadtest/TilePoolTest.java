/*
 * Runs TilePool.main as a command-line load tester, once against the running web app and once
 * against a port with no listener. Its printed summary is captured from standard output and
 * checked for the number of requests sent and failed.
 */
package oracle.lbs.loadtest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import oracle.maps.suggest.TestWebApp;

import org.junit.jupiter.api.Test;

class TilePoolTest {

  @Test
  void pingsTheWebApp() throws Exception {
    String out = run(TestWebApp.baseUrl() + "/suggest");
    assertTrue(out.contains("Requests sent: 20") && out.contains("Failures: 0"), out);
  }

  @Test
  void allFailWithNoServer() throws Exception {
    int port;
    // Binding port 0 picks a free loopback port; closing the socket at once leaves that port with
    // nothing listening, so all 20 requests should fail.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    String out = run("http://127.0.0.1:" + port + "/mvsuggest/suggest");
    assertTrue(out.contains("Requests sent: 20") && out.contains("Failures: 20"), out);
  }

  /** Runs TilePool.main with 20 ping requests over 4 threads and returns what it printed. */
  private static String run(String url) throws Exception {
    Path requests = Files.createTempFile("requests", ".txt");
    Files.write(requests, Collections.nCopies(20, "action=ping"));
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Standard output is swapped before main runs and restored in finally, so a throwing run does
    // not leave later tests printing into this buffer.
    System.setOut(new PrintStream(out, true));
    try {
      // Arguments are the target URL, the file of request lines and the thread count.
      TilePool.main(url, requests.toString(), "4");
    } finally {
      System.setOut(stdout);
      Files.delete(requests);
    }
    return out.toString();
  }
}
