package galnofen.android;

/**
 * <p>
 * SDK Exception
 * </p>
 */
public class GalnofenException extends Exception {
    /**
     * Constructor of GalnofenException
     * @param message error message
     */
    public GalnofenException(String message) {
        super(message);
    }
    /**
    * Constructor of GalnofenException
    * @param message error message
    * @param throwable original throwable
    */
    public GalnofenException(String message, Throwable throwable) {
        super(message, throwable);
        setEncapsulatedException(throwable);
    }
    /**
     * Constructor of GalnofenException
     * @param throwable original throwable
     */
    public GalnofenException(Throwable throwable) {
        super(throwable);
        setEncapsulatedException(throwable);
    }
    public Throwable encapsulatedException;
    /**
     * Flattens nesting: wrapping a GalnofenException that already wraps something stores that inner
     * throwable. So new GalnofenException(new GalnofenException(io)) encapsulates io, while one
     * wrapping nothing is stored itself.
     */
    private void setEncapsulatedException(Throwable e) {
    	if(e instanceof GalnofenException) {
    		GalnofenException me = (GalnofenException) e;
    		if(!me.hasEncapsulatedException()) {
    			encapsulatedException = me;
    		} else {
    			encapsulatedException = me.getEncapsulatedException();
    		}
    	} else {
    		encapsulatedException = e;
    	}
    }
    @Override
    public Throwable getCause() {
    	// Returns the encapsulated throwable's own cause, not the throwable itself. With nothing
    	// wrapped, it falls back to the standard cause.
    	return (hasEncapsulatedException()) ? 
    			encapsulatedException.getCause(): 
    			super.getCause();
    }
    public Throwable getEncapsulatedException() {
    	return encapsulatedException;
    }
    public boolean hasEncapsulatedException()  {
    	return getEncapsulatedException()!=null;
    }
    @Override
    public String toString() {
        // Shows the wrapped throwable's text instead of this exception's message.
        return (hasEncapsulatedException()) ? 
        		encapsulatedException.toString(): 
        		super.toString();
    }
}
