/*
 * Wraps android.util.Log in per-class loggers that tag every line GALNOFEN and prefix it with the
 * caller's simple class name and, in most methods, the thread id. One static level is shared by
 * all instances, and a method emits only when that level's enum position is at or after its own.
 * LogLevelChangeHandler resets that level each time environment variables are loaded or updated.
 * Every method catches any exception from formatting or logging, reports it through Log.d and
 * returns 0; otherwise it returns whatever Log returned.
 */
package galnofen.android.util;

import android.util.Log;

import java.util.HashMap;

import galnofen.android.Constants.LogLevel;
import galnofen.android.Galnofen;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;

import org.json.JSONObject;

public class Logger {


    private String clsName;
    private String tag;
    /**
     * Shared by all instances, so a level change made through any handler affects every Logger; it
     * stays Error until a callback supplies a valid debugLogLevel.
     */
    private static LogLevel logLevel = LogLevel.Error;

    /**
     * Chunk length for v(String): a longer message is logged in pieces of at most this many
     * characters.
     */
    private static final int LOGMSGSIZE = 4000;

    public Logger(Class pCls) {
        clsName = pCls.getSimpleName();
        tag = "GALNOFEN";
    }

    /**
     * A non-static inner class, so creating one needs an enclosing Logger; both callbacks reread
     * the whole envars JSON from the Galnofen singleton and apply it through setDubugLogLevel.
     */
    public class LogLevelChangeHandler implements EnvarsLifecycleCallback {
		@Override
		public void onEnvarsLoaded() {
			onEnvarsChange();
		}

		@Override
		public void onEnvarsUpdate() {
			onEnvarsChange();
		}
		
		private void onEnvarsChange() {
			setDubugLogLevel(Galnofen.getInstance().getGalnofenServices().getEnvars().getEnvars());
		}
    }

    /**
     * Returns a new instance on every call; nothing is cached.
     */
    public static Logger getLogger(Class pCls) {
        return new Logger(pCls);
    }

    private String getTag() {
        return this.tag;
    }

    /**
     * Reads galnofen.debugLogLevel, which must match a key below exactly, in upper case. Null
     * envars, a missing entry or an unknown name keep the current level.
     */
    private void setDubugLogLevel(JSONObject jObj) {
    	HashMap<String, LogLevel> levels = new HashMap<String, LogLevel>();
    	levels.put("ERROR", LogLevel.Error);
    	levels.put("WARNING", LogLevel.Warning);
    	levels.put("INFO", LogLevel.Info);
    	levels.put("DEBUG", LogLevel.Debug);
    	levels.put("TRACE", LogLevel.Trace);
    	String levelString = null;
    	if (jObj != null) {
    		JSONObject galnofenObj = jObj.optJSONObject("galnofen");
    		if (galnofenObj != null) {
    			levelString = galnofenObj.optString("debugLogLevel", null);
    		}
    		if (levelString != null) {
    			LogLevel level = levels.get(levelString);
    			if (level != null) {
    				setLogLevel(level);
    			}
    		}
    	}
    }

    /**
     * Writes are serialized on the class lock, while the logging methods read the field without
     * locking.
     */
    private static synchronized void setLogLevel(LogLevel pLogLevel) {
    	logLevel = pLogLevel;
    }

    public int d(String pMsg) {
        int rtn = 0;
        try {
            // compareTo follows enum declaration order, so this prints only when the shared level
            // is declared at or after Debug.
            if (logLevel.compareTo(LogLevel.Debug) >= 0)
                rtn = Log.d(tag,
                        "CLASS:" + clsName 
                        +" THREADID:" + Thread.currentThread().getId()
                        + " " + pMsg);
        } catch (Exception e) {
            // Failures are reported with Log.d whatever the current level.
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    /**
     * pMsg is passed as the argument to %s, so percent signs in it print literally. A call d(msg,
     * throwable) resolves here rather than to the varargs overload.
     */
    public int d(String pMsg, Throwable pThrow) {
    	int rtn = 0;
    	try {
    		if (logLevel.compareTo(LogLevel.Debug) >= 0)
    			rtn = Log.d(tag,
    					String.format("CLASS:" + clsName 
    							+ " THREADID:" + Thread.currentThread().getId() 
    							+ "  %s \n", pMsg), pThrow);
    	} catch (Exception e) {
    		Log.d(tag, e.getMessage(), e);
    	}
    	return rtn;
    }

    /**
     * pMsg is spliced into the format string, so any % in it is a directive; a mismatch with pObjs
     * throws, and the catch reports it and returns 0.
     */
    public int d(String pMsg, Object... pObjs) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(LogLevel.Debug) >= 0)
                rtn = Log.d(tag,
                        String.format("CLASS:" + clsName 
                        	+ " THREADID:" + Thread.currentThread().getId()
                        	+ " " + pMsg, pObjs));
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    /**
     * Logs only the prefix, and Log appends the Throwable's stack trace.
     */
    public int d(Throwable pThrow) {
    	int rtn = 0;
    	try {
    		if (logLevel.compareTo(LogLevel.Debug) >= 0)
    			rtn = Log.d(tag, String.format(
    					"CLASS:" + clsName 
    						+ " THREADID:" + Thread.currentThread().getId() 
    						+ " "), pThrow);
    	} catch (Exception e) {
    		Log.d(tag, e.getMessage(), e);
    	}
    	return rtn;
    }

    public int e(String pMsg) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(
            		LogLevel.Error) >= 0) {
                rtn = Log.e(tag, "CLASS:" + clsName + " THREADID:" + Thread.currentThread().getId()+ " " + pMsg);
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    /**
     * This prefix has a space after CLASS: and no thread id; printStackTrace also sends the trace
     * to System.err.
     */
    public int e(String pMsg, Throwable pThrow) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(
            		LogLevel.Error) >= 0) {
                rtn = Log.e(tag, String.format("CLASS: " + clsName + " %s \n", pMsg), pThrow);
                pThrow.printStackTrace();
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    /**
     * Formats without a thread id and appends a newline; the i and w varargs overloads build their
     * lines the same way.
     */
    public int e(String pMsg, Object... pObjs) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(
            		LogLevel.Error) >= 0) {
                rtn = Log.e(tag, String.format("CLASS:" + clsName + " " + pMsg + "\n", pObjs));
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    public int e(Throwable pThrow) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(
            		LogLevel.Error) >= 0) {
                rtn = Log.e(tag, "CLASS:" + clsName + " ", pThrow);
                pThrow.printStackTrace();
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    public int i(String pMsg) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(
            		LogLevel.Info) >= 0) {
                rtn = Log.i(tag, "CLASS:" + clsName + " THREADID:" + Thread.currentThread().getId() + " " + pMsg);
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    public int i(String pMsg, Object... pObjs) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(
            		LogLevel.Info) >= 0) {
                rtn = Log.i(tag, String.format("CLASS:" + clsName + " " + pMsg + "\n", pObjs));
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    /**
     * Example with 9000 characters: the first 4000 go out with the prefix, then the method
     * recurses on a newline plus the remaining 5000 (5001 characters), which logs 4000 more and
     * recurses on a newline plus 1001. Each piece carries its own prefix, and a null pMsg throws
     * at length() and lands in the catch.
     */
    public int v(String pMsg) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(
            		LogLevel.Trace) >= 0) {
                if (pMsg.length() > LOGMSGSIZE) {
                    Log.v(tag, "CLASS:" + clsName 
                    		+ " THREADID:" + Thread.currentThread().getId() 
                    		+ " " + pMsg.substring(0, LOGMSGSIZE));
                    // rtn stays 0 in this branch; the recursive call's return value is not kept.
                    this.v("\n" + pMsg.substring(LOGMSGSIZE));
                } else {
                    rtn = Log.v(tag, "CLASS:" + clsName 
                    		+ " THREADID:" + Thread.currentThread().getId() 
                    		+ " " + pMsg);
                }
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    /**
     * Formats first without a prefix, then hands the result to v(String) for the prefix and
     * splitting; the level is checked in both methods.
     */
    public int v(String pMsg, Object... pObjs) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(
            		LogLevel.Trace) >= 0) {
                rtn = this.v(String.format(pMsg, pObjs));
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    public int w(String pMsg) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(
            		LogLevel.Warning) >= 0) {
                rtn = Log.w(tag, "CLASS:" + clsName + " THREADID:" + Thread.currentThread().getId() + " " + pMsg);
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    public int w(String pMsg, Object... pObjs) {
        int rtn = 0;
        try {
            if (logLevel.compareTo(
            		LogLevel.Warning) >= 0) {
                rtn = Log.w(tag, String.format("CLASS:" + clsName + " " + pMsg + "\n", pObjs));
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        return rtn;
    }

    public int w(Throwable pThrow) {
    	int rtn = 0;
    	try {
    		if (logLevel.compareTo(
    				LogLevel.Warning) >= 0) {
    			rtn = Log.w(tag, String.format("CLASS:" + clsName + "\n"), pThrow);
    		}
    	} catch (Exception e) {
    		Log.d(tag, e.getMessage(), e);
    	}
    	return rtn;
    }

}
