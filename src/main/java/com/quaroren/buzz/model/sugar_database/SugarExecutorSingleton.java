/*
 * Hands out one shared, lazily created single-thread executor, so submitted tasks run one at a
 * time in submission order.
 */
package com.quaroren.buzz.model.sugar_database;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SugarExecutorSingleton {
	
	private ExecutorService executorService;
	
	private SugarExecutorSingleton() {}
	
	public static SugarExecutorSingleton instance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	private static class SingletonHolder
	{
		private static final SugarExecutorSingleton INSTANCE = new SugarExecutorSingleton();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one executor.
	 */
	public synchronized ExecutorService getExecutorService() 
	{
		if(executorService == null)
		{
			executorService = Executors.newSingleThreadExecutor();
		}
		return executorService;
	}

}
