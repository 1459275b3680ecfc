package ch.dunes.rcp.local;

import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.RemoteFileProcess;
import ch.dunes.rcp.RemoteFileProcessDelegate;

/**
 * Base for local tasks run on their own thread: initialize, then executeCommand, then endProcess,
 * reporting each step to an optional delegate. Status values are 0 waiting, 1 running, 2 finished,
 * -1 error, -2 aborted.
 */
public abstract class LocalFileProcess implements RemoteFileProcess, Runnable {
	
	//general info
	private long size = 0;
	private long current = 0;
	// 0: waiting to start
	private int status = STATUS_INIT;

	//delegate
	private RemoteFileProcessDelegate delegate = null;

	//internal process thread & sync info
	private Thread mainThread = null;
	private long startTime = -1;
	private long endTime = -1;
	protected int waitTime = 0;
	/**
	 * Written by abort and read by the worker thread without synchronization.
	 */
	protected boolean threadContinue = true;
	private String abortCode = null;

	// the process id
	private String id = null;
	
	// reflect if we must delete the files on the local file system when the 
	// process is aborted
	private boolean shouldDeleteFiles = false;
	
	
	
	/**
	 * Constructor
	 */
	public LocalFileProcess() {
	}

	/**
	 *	We call the delegate to say that we will start the process and
	 *	then we start the internal thread and the run of the process.
	 *
	 */
	public synchronized void start(String id,  RemoteFileProcessDelegate d) throws RCPException {
		delegate = d;

		this.id = id;
		
		// A null abortCode is how run tells a normal finish from an abort, so it must be cleared
		// before each start.
		abortCode = null;
		// The delegate hears willStart on the caller's thread, before the worker exists.
		doWillStart();
		mainThread = new Thread(this, "Local Process");
		// Reset before the thread starts so an abort from an earlier run does not stop this one.
		threadContinue = true;
		mainThread.start();
	}
	
	/**
	 *	Marks the process as aborted (status -2) and asks the running thread to stop.
	 */
	public synchronized void abort(String code, boolean deleteFile) throws RCPException {
		status = STATUS_ABORT;
		abortCode = code;
		if(abortCode == null) {
			// A null code becomes "" so run still sees an abort through a non-null abortCode.
			abortCode = "";
		}
		threadContinue = false;
		shouldDeleteFiles = deleteFile;
	}
	
	/**
	 * If we need to delete the files that we're still transfering.
	 * If the transfer is not finished (canceled), we
	 * must remove the not finished file on our side.
	 */
	protected abstract void deleteOnAbort();
	
	
	/**
	 *	To avoid hungry process, we wait for some time, when we tranfer data
	 *	Default value is waitTime = 0
	 *	
	 *	@param v the new number of Thread.yields to execute after transfering some data
	 */
	public void setWaitTime(int v) {
		waitTime = v;
	}

	/****************************************************************************************
	* Delegate methos calls
	*****************************************************************************************/

	/**
	 *	When this method is called, we didn't start to run the process
	 *	
	 */
	private void doWillStart() {
		if (delegate != null) {
			delegate.willStart(this);
		}
	}

	/**
	 *	Call this method when the process is about to call the running method
	 *
	 */
	private void doDidStart() {
		// 1: running
		setStatus(STATUS_RUNNING);
		if(delegate != null) {
			delegate.didStart(this);
		}
	}
	
	/**
	 *	Call this method when the process has finished 
	 *
	 */
	private void doDidFinish() {
		// 2: finished
		setStatus(STATUS_FINISHED);
		if(delegate != null) {
			delegate.didFinish(this);
		}
	}

	/**
	 *	Call this method when the process has been aborted.
	 *
	 */
	private void doDidAbort() {
		// -2: aborted
		setStatus(STATUS_ABORT);
		if(delegate != null) {
			delegate.didAbort(this, abortCode);
		}
	}

	/**
	 *	This method is called when an error has happened
	 *
	 * @param error		the error, cannot be null
	 */
	private void doError(Exception error) {
		// -1: error
		setStatus(STATUS_ERROR);
		if(delegate != null) {
			delegate.didStop(this, error);
		}
	}

	/****************************************************************************************
	* Getters and setters that can be used to change inherited attributes
	*****************************************************************************************/

	/**
	 *	Returns the size of the file process.
	 * 
	 * @return long 	the size in bytes
	 */
	public long getSize() {
		return this.size;
	}
	
	/**
	 *	This method is to be called inside setup of the process when we know
	 *	the size of the process (how many bytes we will transfer)
	 *
	 * @param s			the size to do
	 */
	protected void setSize(long s) {
		this.size = s;
	}
	
	/**
	 *	Returns the current position of the file process. Used to
	 *	know if we already transfered some bytes and if we are getting closed to
	 * 	end of process or not.
	 * 
	 * @return long 	the current position
	 */
	public long getCurrent() {
		return this.current;
	}
	
	/**
	 *	This method is to be called inside the running loop of the process to 
	 * 	indicate its position
	 *
	 * @param c			the current position
	 */
	protected void setCurrent(long c) {
		this.current = c;
	}
	
	/**
	 *	This method is to be called inside the running loop of the process to 
	 * 	indicate increase its position
	 *
	 * @param val		the difference to transfer
	 */
	protected void increaseCurrent(long val) {
		this.current = this.current + val;
	}
	
	/**
	 *	Interface method to know to know what the process is actually doing
	 *
	 * @return	int 	the status code of the process
	 */
	public int getStatus() {
		return this.status;
	}
	
	/**
	 *	This method is to be called by the process to indicate the the status 
	 * 	of the process had been changed
	 *
	 */
	private void setStatus(int s) {
		this.status = s;
	}

	
	/****************************************************************************************
	* Thread realisation of the run method
	*****************************************************************************************/
	
	
	// this method is internal and will encapsulate the process-wise task
	public void run() {
		//run until a command has been executed and all it's data transfered
		try {
			// initialize runs on the worker thread, so its failures reach the delegate through
			// didStop rather than being thrown from start.
			initialize();
			doDidStart();
			startTime = System.currentTimeMillis();
			// An abort that arrives during initialize skips the work but still goes through
			// endProcess and the abort callback.
			if(threadContinue) {
				executeCommand();
			}
			endTime = System.currentTimeMillis();
		} catch (Exception ex) {
			//we failed to transfer everything
			doError(ex);
			// On error endProcess is not called here; a process closes what it opened before it throws.
			endTime = System.currentTimeMillis();
			return;
		}
		
		//do real job and internal cleanup
		endProcess();
		
		try {
			// An abort that arrives after executeCommand has finished is still reported as an
			// abort.
			if(abortCode != null) {
				doDidAbort();
				if(shouldDeleteFiles) {
					//delete the remaining file
					deleteOnAbort();
				}
			} else {
				doDidFinish();
			}
		} catch(Exception ex) {
		}
	}
	

	/**
	 *	This is to be called at the end of the transfer of a fixed number of
	 *	bytes. If the wait time inside this thread is configured, then we wait
	 *	for this amount of time.
	 *
	 */
	protected void doWait() {
		if(waitTime > 0) {
			// Only yields the thread waitTime times; it does not sleep for a fixed time.
			for(int i=0; i<waitTime; i++) {
				Thread.yield();
			}
		}
	}
	
	/**
	 *	Is the thread running ?
	 *
	 */
	public boolean isRunning() {
		// not error (-1), finished (2) or aborted (-2)
		return (status != STATUS_ERROR) & (status != STATUS_FINISHED) & (status != STATUS_ABORT);
	}

	
	/**
	 *	Method to return the time used, in milliseconds, in all calls before endProcess() 
	 *	method, running thread included.
	 *	
	 * @return	long 	Running time, in ms
	 */
	public long getRunningTime() {
		// While running, the time is measured up to now; before start it is 0.
		long end = endTime != -1?endTime:System.currentTimeMillis();
		long start = startTime != -1?startTime:end;
		return end - start;
	}
	
	
	public double getCurrentSpeed() {
		long offset = getRunningTime(); 
		if(offset<=0) {
			return 0;
		}
		// Treats current as bytes and gives bits per second: 1000 bytes in 500 ms gives
		// 1000*8000/500 = 16000.
		return (double)(current * 8000) / offset;
	}



	public String getProcessID() {
		return this.id;
	}

	public void setProcessId(String id) {
		this.id = id;
	}


	/****************************************************************************************
	* To be implemented by the Local Processes
	*****************************************************************************************/

	// Here the process checks its resources and sets its size.
	// * If it fails, then it should throw an exception
	public abstract void initialize() throws RCPException;
	
	
	// Here the process does all the work it's supposed to do.
	// * If it fails, then it should throw an exception
	// * The process should work with size to prevent overwhelming
	public abstract void executeCommand() throws RCPException;

	// This process is called by the main class when the process has finished
	// * This should close all streams and files.
	// * It is not called when initialize() or executeCommand() throws an exception.
	public abstract void endProcess();
}
