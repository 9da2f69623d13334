/*
 * Checked exception that carries only a message, with no cause.
 */
package oracle.mapviewer.share;

/**
 * A map server request failed; the message says why and is sent back to the client.
 */
public class OMSException extends Exception
{
  public OMSException(String message)
  {
    super(message);
  }
}
