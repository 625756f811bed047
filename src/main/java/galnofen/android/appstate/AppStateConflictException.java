/*
 * AppStateException subtype that callers can catch separately. Its three constructors pass message
 * and cause unchanged to the parent.
 */
package galnofen.android.appstate;

public class AppStateConflictException extends AppStateException
{

  public AppStateConflictException(String message)
  {
    super(message);
  }

  public AppStateConflictException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public AppStateConflictException(Throwable cause)
  {
    super(cause);
  }

}
