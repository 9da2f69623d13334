package oracle.lbs.loadtest;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Worker thread that drains the shared TilePool. Its counters are plain fields updated only by
 * this thread, so read them through the getters once the thread has finished.
 */
public class TileFetcher extends Thread
{
  String             mvURL           = null;
  /** the queue contains all tile request,
   * each TileFetcher instance gets a request from the queue
   * and send it to the server;
   * getRequest returns null when the queue is empty.
   */
  TilePool           tilePool        = null;
  int                requestNumber   = 0;             //keeps tracking the requests sent by this fetcher
  static int         locIdx          = 0;
  BufferedWriter     fw              = null;
  int                failed          = 0;
  long               totalTime       = 0;
  String             request         = null;

  public TileFetcher(String url, TilePool tiles)
  {
    mvURL = url;
    tilePool = tiles;
  }

  public void run()
  {
    String req = tilePool.getRequest();
    // Stops at the first null, so every fetcher ends once the pool is empty. requestNumber counts
    // failed requests too.
    while (req!=null)
    {
      totalTime+=sendRequest(req);
      requestNumber++;
      req = tilePool.getRequest();
    }// while
  }

  /** send request string to the server specified by mvURL
   */
  long sendRequest(String req)
  {
    // Returns the elapsed milliseconds for a good response and 0 for a failure, so totalTime sums
    // only successful requests.
    long t1 = System.currentTimeMillis();
    long time = 0;
    byte[] result = null;
    try
    {
      result=sendRequest(mvURL, req);
      // A response counts as failed only when both byte checks miss. A response shorter than two
      // bytes, or none (null), throws and is counted in the catch below.
      if (result[1]!=80 && result[0]!=123)
      {
        failed++;
        System.out.println(new String(result));
      }
      else
        time=System.currentTimeMillis()-t1;
    }
    catch(Exception e)
    {
      failed++;
    }
    return time;
  }// end of sendRequest

  /** send a request to the server specified by urlString; query is appended as the query string */
  public static byte[] sendRequest(String urlString, String query)
    throws Exception
  {
    URL url = null;
    URLConnection conn = null;
    DataOutputStream printout = null;
    DataInputStream  is = null;
    BufferedInputStream bis = null;
    Exception excp = null;
    byte [] result = null;
    try
    {
      // The query is appended after "?" exactly as given, with no encoding.
      url = new URL(urlString+"?"+query);
      conn = url.openConnection();
      // 600000 ms is a ten-minute limit on connecting only; no timeout is set here for reading the
      // response.
      conn.setConnectTimeout(600000);
      conn.connect();
      bis = new BufferedInputStream(conn.getInputStream());
      result = toBytes(bis);
    }
    catch (Exception e)
    {
      // Held back and rethrown after the finally block, so cleanup always runs first.
      excp = e;
    }
    finally
    {
      try
      {
        if (printout != null) printout.close();
      }
      catch (Exception e) {}
      try
      {
        if (is != null) is.close();
      }
      catch (Exception e) {}
    }
    if (excp != null)
      throw excp;
    return result;
  }// end of sendRequest

  /** transform BufferedInputStream from mapviewer connection to bytes [].
   */
  public static byte [] toBytes(BufferedInputStream bis)
  {
    ByteArrayOutputStream baos = null;
    try
    {
      baos = new ByteArrayOutputStream();
      byte[] buffer = new byte [2048];
      int len = 0;
      // Stops when read returns 0 or -1. An IOException is printed and null is returned, so a
      // response cut off while it is read is not taken for a whole one.
      while ((len = bis.read(buffer))>0)
        baos.write(buffer, 0, len);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      baos = null;
    }
    finally
    {
      try
      {
        bis.close();
      }
      catch (Exception e) {}
      try
      {
        baos.close();
      }
      catch (Exception e) {}
    }
    return baos ==null? null: baos.toByteArray();
  }// end of toBytes

  public long getTotalTime()
  {
    return totalTime;
  }

  public int getFailedNumber()
  {
    return failed;
  }
  public int getRequestNumber()
  {
    return requestNumber;
  }
}
