/*
 * Load-test driver: main reads request query strings into one shared pool, starts the given number
 * of TileFetcher threads on it, and after joining them all prints the summed request, failure and
 * time counts.
 */
package oracle.lbs.loadtest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Thread-safe pool of request query strings shared by the TileFetcher threads;
 * each request is handed out once.
 */
public class TilePool
{
  List<String>       requests        = null;
  /**
   * Only advanced inside the synchronized getRequest, so no request is handed out twice.
   */
  int                next            = 0;

  public TilePool(List<String> reqs)
  {
    requests = reqs;
  }

  /** returns the next request, or null once every request has been handed out
   */
  public synchronized String getRequest()
  {
    return next < requests.size() ? requests.get(next++) : null;
  }

  /** runs the load test.
   * arguments: server URL, file of request query strings (one a line), number of threads
   */
  public static void main(String... args)
    throws Exception
  {
    // Every line of the file, blank ones included, becomes one request.
    TilePool pool = new TilePool(Files.readAllLines(Paths.get(args[1])));
    TileFetcher[] fetchers = new TileFetcher[Integer.parseInt(args[2])];
    for (int i = 0; i < fetchers.length; i++)
    {
      fetchers[i] = new TileFetcher(args[0], pool);
      fetchers[i].start();
    }
    int sent = 0;
    int failed = 0;
    long time = 0;
    for (TileFetcher fetcher : fetchers)
    {
      fetcher.join();
      sent += fetcher.getRequestNumber();
      failed += fetcher.getFailedNumber();
      time += fetcher.getTotalTime();
    }
    System.out.println("Requests sent: " + sent);
    System.out.println("Failures: " + failed);
    // Integer division over successful requests, e.g. 4500 ms with 100 sent and 10 failed gives
    // 50; 0 when none succeeded.
    System.out.println("Average time of successful requests (ms): " + (sent > failed ? time / (sent - failed) : 0));
  }
}
