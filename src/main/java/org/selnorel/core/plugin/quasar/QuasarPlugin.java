/*
 * Plugin with no state whose start and stop do nothing and return false.
 */
package org.selnorel.core.plugin.quasar;

import org.selnorel.core.lang.AbstractPlugin;

public class QuasarPlugin extends AbstractPlugin {

	public QuasarPlugin(){
		
	}
	
	@Override
	public boolean start() {
		return false;
	}

	@Override
	public boolean stop() {
		return false;
	}

}
