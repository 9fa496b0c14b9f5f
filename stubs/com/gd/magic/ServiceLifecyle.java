package com.gd.magic;

/**
 * Stand-in for the Magic framework: a service that MagicFactory starts when it creates it.
 */
public interface ServiceLifecyle {

	public void onCreate();

	public void onShutdown();
}
