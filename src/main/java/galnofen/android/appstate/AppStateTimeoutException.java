/*
 * AppStateException subtype that can be caught separately. Its three constructors pass message and
 * cause unchanged to the parent.
 */
package galnofen.android.appstate;

public class AppStateTimeoutException extends AppStateException
{

  public AppStateTimeoutException(String message)
  {
    super(message);
  }

  public AppStateTimeoutException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public AppStateTimeoutException(Throwable cause)
  {
    super(cause);
  }

}
