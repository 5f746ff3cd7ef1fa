/*
 * Calls blocking code from a Quasar fiber. The fiber runs a MyRunnable that logs, hands a callable
 * to FiberAsync.runBlocking on a single-thread executor, and logs again once that callable
 * returns.
 */
package org.selnorel.core.actor;

import cn.hutool.core.lang.Console;
import cn.hutool.core.thread.ThreadUtil;

import co.paralleluniverse.common.util.CheckedCallable;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.FiberAsync;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.strands.SuspendableRunnable;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;

public class ActorDemo {

	public static void main(String[] args) {
        ExecutorService executorService = ThreadUtil.newSingleExecutor();
        
        // The intersection cast makes the lambda both a SuspendableRunnable, as the Fiber
        // constructor needs, and Serializable.
        Fiber fiber = new Fiber((SuspendableRunnable & Serializable) () -> {
            run(new MyRunnable() {
                @Override
                public void run() throws InterruptedException, SuspendExecution {
                	Console.log("11111111111111111");
                	// runBlocking suspends this fiber while the callable runs on the executor
                	// thread, so the second message is logged only after the callable's output.
                	FiberAsync.runBlocking(executorService, new CheckedCallable<Void, RuntimeException>() {
                		
                		@Override
                		public Void call() throws RuntimeException {
                			Console.log("xxxxxxxxxxxxxxxxxxxxxxxxx");
                			return null;
                		}
                	});
                	Console.log("222222222222222");
                }
            });
        });
        fiber.start();
	}

	public static void run(MyRunnable runnable) throws InterruptedException, SuspendExecution {
		runnable.run();
	}
}
