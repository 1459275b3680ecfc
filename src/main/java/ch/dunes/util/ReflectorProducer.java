package ch.dunes.util;

import java.util.Vector;

/**
 * Bounded FIFO of reflective invocation requests, shared by producers and consumers under this
 * object's monitor.
 */
public class ReflectorProducer
{
	public static class InvokeParameters
	{
		private Object target;
		private String method;
		private Class[] types;
		private Object[] args;

		public InvokeParameters(Object target, String method, Class[] types, Object[] args)
		{
			this.target = target;
			this.method = method;
			this.types = types;
			this.args = args;
		}

		public Object getTarget()
		{
			return target;
		}

		public void setTarget(Object target)
		{
			this.target = target;
		}

		public String getMethod()
		{
			return method;
		}

		public void setMethod(String method)
		{
			this.method = method;
		}

		public Class[] getTypes()
		{
			return types;
		}

		public void setTypes(Class[] types)
		{
			this.types = types;
		}

		public Object[] getArgs()
		{
			return args;
		}

		public void setArgs(Object[] args)
		{
			this.args = args;
		}

	}

	protected int maxQueue;

	protected int waitTimeout;

	protected Vector<InvokeParameters> messages;

	public ReflectorProducer(int maxQueue, int waitTimeout)
	{
		this.maxQueue = maxQueue;
		this.waitTimeout = waitTimeout;
		this.messages = new Vector<InvokeParameters>();
	}

	/**
	 * When full and wait is true, it blocks, re-checking after each timeout, until space frees up.
	 * When wait is false, it drops the oldest entries and returns false.
	 */
	public synchronized boolean putMessage(InvokeParameters message, boolean wait) throws InterruptedException
	{
		boolean ok = true;

		while (this.messages.size() == this.maxQueue)
		{
			if (wait)
			{
				this.wait(this.waitTimeout);
			}
			else
			{
				ok = false;
				this.messages.removeElementAt(0);
			}
		}
		this.messages.addElement(message);
		// wake all waiters: a single one may be another producer rather than a consumer.
		this.notifyAll();
		return ok;
	}

	/**
	 * Blocks until a message is available, then removes and returns the oldest one.
	 */
	public synchronized InvokeParameters getMessage() throws InterruptedException
	{
		// wake the producers that may be waiting for room in the queue (a single wakeup may reach
		// another consumer)
		this.notifyAll();

		while (this.messages.size() == 0)
		{
			this.wait(); // no messages yet
		}

		InvokeParameters message = this.messages.firstElement();
		// Removes by equals from the front. Because the element was the first one, the head is
		// what gets removed.
		this.messages.removeElement(message); // remove copied message from queue
		return message;
	}
}
