/*
 * Gives static access to app state. Backup, restore and save are named by a callback id, and
 * containsName, get, getNames, set and unset work on values keyed by owner and name. Each method
 * validates the names it chooses to validate against the reserved namespace, then runs the
 * readiness check, then delegates to the app state module. Validation errors and the null-value
 * error are also caught by the surrounding catch and rethrown wrapped.
 */
package galnofen.android.appstate;

import java.util.Iterator;

import galnofen.android.Galnofen;
import galnofen.android.core.exception.ApplicationNotAuthorizedException;
import galnofen.android.extensions.AppStateModule;
import galnofen.android.util.KeyValidation;
import galnofen.android.util.Logger;

/**
 * Static facade over the app state module. Every method checks that Galnofen is ready and the
 * application is authorized. Any failure, including that check, reaches the caller as an
 * AppStateException.
 */
public class AppState
{

  private final static Logger log = new Logger(AppState.class);
  /**
   * Owner used for unowned state. AppStateConflict falls back to it when a payload names no owner.
   */
  public final static String AnonymousOwner = "";

  /**
   * Only backup is synchronized. Concurrent backup calls run one at a time on the class lock, but
   * the other methods are not serialized with them.
   */
  public static synchronized void backup(String callbackId) throws AppStateException
  {
    try
    {
      // The callback id is validated before the readiness check, so an invalid id fails even when
      // Galnofen is not ready.
      String callbackName = KeyValidation.validateReservedNamespace(callbackId);

      if (!Galnofen.isReady() || !(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()))
      {
        log.e("Application is not Authorized or Galnofen is not ready.");
        throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready.");
      }

      AppStateModule.getModule().backup(callbackName);

    }
    catch (Exception e)
    {
      throw new AppStateException(e);
    }
  }

  /**
   * Owner and name both pass through reserved-namespace validation, and the module receives the
   * validated values, not the raw arguments.
   */
  public static boolean containsName(String owner, String name) throws AppStateException
  {
    try
    {
      String ownerName = KeyValidation.validateReservedNamespace(owner);
      String keyName = KeyValidation.validateReservedNamespace(name);
      if (!Galnofen.isReady() || !(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()))
      {
        log.e("Application is not Authorized or Galnofen is not ready.");
        throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready.");
      }
      return AppStateModule.getModule().containsName(ownerName, keyName);
    }
    catch (Exception e)
    {
      throw new AppStateException(e);
    }
  }

  /**
   * Unlike containsName, this method passes owner and name to the module without namespace
   * validation, so reserved names are not rejected here.
   */
  public static String get(String owner, String name) throws AppStateException
  {
    try
    {
      if (!Galnofen.isReady() || !(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()))
      {
        log.e("Application is not Authorized or Galnofen is not ready.");
        throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready.");
      }
      return AppStateModule.getModule().get(owner, name);
    }
    catch (Exception e)
    {
      throw new AppStateException(e);
    }
  }

  /**
   * Also skips owner validation; only the readiness check runs before the module returns its name
   * iterator.
   */
  public static Iterator<String> getNames(String owner) throws AppStateException
  {
    try
    {
      if (!Galnofen.isReady() || !(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()))
      {
        log.e("Application is not Authorized or Galnofen is not ready.");
        throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready.");
      }
      return AppStateModule.getModule().getNames(owner);
    }
    catch (Exception e)
    {
      throw new AppStateException(e);
    }
  }

  /**
   * Same order as backup: validate the callback id, check readiness, delegate. Restore is not
   * synchronized.
   */
  public static void restore(String callbackId) throws AppStateException
  {
    try
    {
      String callbackName = KeyValidation.validateReservedNamespace(callbackId);

      if (!Galnofen.isReady() || !(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()))
      {
        log.e("Application is not Authorized or Galnofen is not ready.");
        throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready.");
      }
      AppStateModule.getModule().restore(callbackName);
    }
    catch (Exception e)
    {
      throw new AppStateException(e);
    }

  }

  /**
   * Validates the callback id before the readiness check, so an invalid id fails even when
   * Galnofen is not ready.
   */
  public static void save(String callbackId) throws AppStateException
  {

    try
    {
      String callbackName = KeyValidation.validateReservedNamespace(callbackId);

      if (!Galnofen.isReady() || !(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()))
      {
        log.e("Application is not Authorized or Galnofen is not ready.");
        throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready.");
      }

      AppStateModule.getModule().save(callbackName);
    }
    catch (Exception e)
    {
      throw new AppStateException(e);
    }

  }

  /**
   * @param owner the owner of the appstate, empty string if no owner.
   */
  public static void set(String owner, String key, String value) throws AppStateException
  {
    try
    {
      String ownerName = KeyValidation.validateReservedNamespace(owner);
      String keyName = KeyValidation.validateReservedNamespace(key);
      // This check runs after owner and key validation but before the readiness check. Its
      // AppStateException is caught below and wrapped in a second AppStateException.
      if (value == null)
      {
        throw new AppStateException("value cannot be null");
      }

      if (!Galnofen.isReady() || !(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()))
      {
        log.e("Application is not Authorized or Galnofen is not ready.");
        throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready.");
      }

      AppStateModule.getModule().set(ownerName, keyName, value);
    }
    catch (Exception e)
    {
      throw new AppStateException(e);
    }

  }

  /**
   * @param owner the owner of the appstate, empty string if no owner.
   */
  public static void unset(String owner, String name) throws AppStateException
  {
    try
    {
      // As in set, owner and name are validated before the readiness check, so a reserved name
      // fails even when Galnofen is not ready.
      String ownerName = KeyValidation.validateReservedNamespace(owner);
      String keyName = KeyValidation.validateReservedNamespace(name);

      if (!Galnofen.isReady() || !(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()))
      {
        log.e("Application is not Authorized or Galnofen is not ready.");
        throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready.");
      }

      AppStateModule.getModule().unset(ownerName, keyName);
    }
    catch (Exception e)
    {
      throw new AppStateException(e);
    }

  }

}
