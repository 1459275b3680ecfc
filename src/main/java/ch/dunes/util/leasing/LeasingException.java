package ch.dunes.util.leasing;

/**
 * Exception thrown by leasable
 * handle all standard exception constructors.
 */
public class LeasingException extends Exception
{
	
	private Throwable root = null;

    // /////////////////////////////////////////////////////
    // ///////////////// constructors
    // /////////////////////////////////////////////////////
    /**
     * Constructor for LeasingException.
     */
    public LeasingException()
    {
        // Every constructor ends in the two-argument one, so root is always set from there.
        this("No message", null);
    }

    /**
     * Constructor for LeasingException.
     * 
     * @param s
     *            the message
     */
    public LeasingException(String s)
    {
        this(s, null);
    }

    /**
     * Constructor for LeasingException.
     * 
     * @param s
     *            the message
     * @param t
     *            the root cause, can be null
     */
    public LeasingException(String s, Throwable t)
    {
        super(s);
        // The cause is kept in this field rather than passed to super, which is why getCause() is
        // overridden to return it.
        root = t;
    }

    /**
     * retrieve the root cause exception (maybe null)
     */
    @Override
	public Throwable getCause()
    {
        return root;
    }

}
