package com.core.cbx.trigger;

/**
 * The abstract queue processor, currently, it didn't have process chain, so it
 * doesn't provide process chain now.
 * 
 */
public abstract class AbstractQueueProcessor implements QueueProcessor
{
	/**
	 * Guard against reentry by the same thread; other threads are already held off by the
	 * synchronized method.
	 */
	private boolean processing = false;

	private boolean stop = false;

	private boolean stopped = false;

	private final String queueToken;

	private String name;

	/**
	 * Constructor
	 * 
	 * @param queueToken
	 *            String
	 * 
	 */
	public AbstractQueueProcessor(String queueToken)
	{
		this.queueToken = queueToken;
	}

	/**
	 * @see QueueProcessor#process()
	 * 
	 */
	public synchronized void process()
	{
		if (processing)
		{
			return;
		}
		// The flag is reset even if processQueue throws, so later calls still process.
		processing = true;
		try
		{
			processQueue();
		}
		finally
		{
			processing = false;
		}
	}

	/**
	 * @see QueueProcessor#stop()
	 * 
	 */
	public void stop()
	{
		// Only requests a stop; subclasses poll isStop() and call setStopped() once they have
		// actually halted.
		stop = true;
	}

	protected boolean isStop()
	{
		return this.stop;
	}

	/**
	 * Marks this processor as stopped.
	 */
	protected void setStopped()
	{
		stopped = true;
	}

	/**
	 * @see QueueProcessor#isStopped()
	 * 
	 */
	public boolean isStopped()
	{
		return this.stopped;
	}

	/**
	 * @see #getName()
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @see QueueProcessor#getName()
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * To be implemented by sub-class, abstracted process method
	 */
	protected abstract void processQueue();

	/**
	 * To get queue token
	 * 
	 * @return String
	 */
	protected String getQueueToken()
	{
		return this.queueToken;
	}

}
