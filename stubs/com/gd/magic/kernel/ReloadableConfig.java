package com.gd.magic.kernel;

import java.io.File;

/**
 * Stand-in for the Magic framework: a configuration file loaded again when it changed.
 */
public abstract class ReloadableConfig {

	long lastLoaded = -1;

	public abstract File getConfigFile();

	public abstract void loadConf();

	public synchronized void loadIfNeeded() {
		File file = getConfigFile();
		if (file != null && file.lastModified() != lastLoaded) {
			lastLoaded = file.lastModified();
			loadConf();
		}
	}
}
