package ch.dunes.rcp;

public interface RemoteFileProcess {
    /**
     * Negative status values mark ended-with-problem states: ABORT is -2 and ERROR is -1.
     */
    public final static int STATUS_INIT = 0;

    public final static int STATUS_RUNNING = 1;

    public final static int STATUS_FINISHED = 2;

    public final static int STATUS_ABORT = -2;

    public final static int STATUS_ERROR = -1;

    public final static String STATE_INIT = "file.state.init";

    public final static String STATE_RUNNING = "file.state.running";

    public final static String STATE_FINISHED = "file.state.finished";

    public final static String STATE_ABORT = "file.state.aborted";

    public final static String STATE_ERROR = "file.state.error";

    /**
     * Return the number of bytes for the process
     * @return The number of bytes [ <code>long</code> ]
     */
    public long getSize();

    /**
     * Return the number of bytes already transfered
     * @return The number of bytes [ <code>long</code> ]
     */
    public long getCurrent();
    
    /**
     * Return the status of the process
     * @return The <code>STATUS_XXX</code>
     */
    public int getStatus();

    /**
     * Return the running time
     * @return The time in milliseconds [ <code>long</code> ]
     */
    public long getRunningTime();
    
    /**
     * Return the current speed
     * @return The speed [ <code>double</code> ]
     */
    public double getCurrentSpeed();

    /**
     * @return <code>true</code> if the process is running
     */
    public boolean isRunning();

    /**
     * Start the process
     *  
     * @param processId
     *            The internal id of process
     * @param delegate
     *            The delegate for the process
     * @throws RCPException
     */
    public void start(String processId, RemoteFileProcessDelegate delegate) throws RCPException;

    /**
     * Abort a process
     * 
     * @param msg
     *            The message
     * @param exception
     *            Abort after exception
     * @throws RCPException
     */
    public void abort(String msg, boolean exception) throws RCPException;

    /**
     * Return the process id
     * @return The process id [ <code>String</code> ]
     */
    public String getProcessID();
}
