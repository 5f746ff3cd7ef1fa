/*
 * Owns one static actor system and hands out cached actors and timers from it. start() builds the
 * system with coordinated shutdown, the shutdown hook and exit-on-fatal-error turned off, so
 * stopping or failing actors never ends the JVM. Actors are cached by class and then by name, so
 * repeated lookups return the same ActorRef. Every method other than start() uses the static
 * system, which stays null until start() runs.
 */
package org.selnorel.core.plugin.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Cancellable;
import akka.actor.Props;

import com.typesafe.config.ConfigFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.selnorel.core.lang.AbstractPlugin;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class AkkaPlugin extends AbstractPlugin {
    /**
     * Static, so it is shared by every plugin instance, and the latest start() replaces it.
     */
    static ActorSystem system = null;
    volatile static boolean start = false;

    /**
     * Outer key is the actor class and inner key is the actor name. Both levels are concurrent
     * maps, so lookups from many threads are allowed.
     */
    private Map<Class, Map<Serializable, ActorRef>> actors = new ConcurrentHashMap<>();

    @Override
    public boolean start() {
        Map config = new HashMap();
        config.put("akka.coordinated-shutdown.terminate-actor-system", "off");
        // Akka 2.6 refuses terminate-actor-system=off while terminate() still runs coordinated shutdown.
        config.put("akka.coordinated-shutdown.run-by-actor-system-terminate", "off");
        // No JVM shutdown hook is registered, so the system ends only through stop().
        config.put("akka.coordinated-shutdown.run-by-jvm-shutdown-hook", "off");
        config.put("akka.cluster.run-coordinated-shutdown-when-down", "off");
        // A fatal error inside an actor does not call System.exit.
        config.put("akka.jvm-exit-on-fatal-error", "off");
        system = ActorSystem.create("LocalSystem", ConfigFactory.parseMap(config));
        start = true;
        return true;
    }

    @Override
    public boolean stop() {
        try {
            // Blocks for up to three minutes. On timeout or interrupt the trace is printed, start
            // stays true, and the method still returns true.
            Await.ready(system.terminate(), Duration.create(3L, TimeUnit.MINUTES));
            start = false;
        } catch (InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }
        return true;
    }

    public ActorRef getActor(Serializable actorName, Class actorCalss, Object... objects) {
        Map<Serializable, ActorRef> groupActors = actors.computeIfAbsent(actorCalss, x -> new ConcurrentHashMap<>());
        // ConcurrentHashMap.computeIfAbsent creates the actor at most once per class and name. The
        // constructor arguments in objects are used only on that first call, and later calls get
        // the existing actor whatever they pass.
        return groupActors.computeIfAbsent(actorName, x -> system.actorOf(Props.create(actorCalss, objects), actorName.toString()));
    }

    /**
     * The class name is the actor name, so actors of different classes get distinct Akka names.
     */
    public ActorRef getActor(Class actorClass, Object... objects) {
        return getActor(actorClass.getName(), actorClass, objects);
    }

    public Cancellable scheduleOnce(ActorRef actorRef, long milliseconds, Runnable msg) {
        // The Runnable itself is the message, sent with no sender, so the target actor must handle
        // Runnable messages.
        return system.scheduler().scheduleOnce(Duration.create(milliseconds, TimeUnit.MILLISECONDS), actorRef, msg, system.dispatcher(), ActorRef.noSender());
    }

    public Cancellable schedule(ActorRef actorRef, long initialDelay, long interval, Runnable msg) {
        // For example, initialDelay 1000 and interval 5000 deliver the message after 1 s and then
        // every 5 s until cancelled.
        return system.scheduler().schedule(Duration.create(initialDelay, TimeUnit.MILLISECONDS), Duration.create(interval, TimeUnit.MILLISECONDS), actorRef, msg, system.dispatcher(), ActorRef.noSender());
    }
}
