/*
 * Quasar server actor whose ICallable calls and IRunnable casts go to the given handler.
 */
package org.selnorel.core.actor;

import co.paralleluniverse.actors.behaviors.ServerActor;
import co.paralleluniverse.actors.behaviors.ServerHandler;

public class GameActor extends ServerActor<ICallable, Object, IRunnable> {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public GameActor(ServerHandler server) {
		super(server);
	}
}
