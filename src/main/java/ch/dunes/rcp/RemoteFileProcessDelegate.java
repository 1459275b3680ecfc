package ch.dunes.rcp;

public interface RemoteFileProcessDelegate {
    /**
     * Process will start.
     * @param process The process
     */
    void willStart(RemoteFileProcess process);

    /**
     * Process did start.
     * @param process The process
     */
    void didStart(RemoteFileProcess process);

    /**
     * Process did stop with a error
     * @param process The process
     * @param error The exception
     */
    void didStop(RemoteFileProcess process, Exception error);

    /**
     * Process did finish.
     * @param process The process
     */
    void didFinish(RemoteFileProcess process);

    /**
     * Process abort.
     * @param process The process
     * @param message The message from process
     */
    void didAbort(RemoteFileProcess process, String message);
}
