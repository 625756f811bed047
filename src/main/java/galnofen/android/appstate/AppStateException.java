/*
 * Base exception for app state failures, extending GalnofenException. Its constructors take a
 * message, a cause, or both, and pass them on unchanged.
 */
package galnofen.android.appstate;

import galnofen.android.GalnofenException;

public class AppStateException extends GalnofenException
{

  public AppStateException(String detailMessage)
  {
    super(detailMessage);
  }

  public AppStateException(String detailMessage, Throwable throwable)
  {
    super(detailMessage, throwable);
  }

  public AppStateException(Throwable throwable)
  {
    super(throwable);
  }

}
