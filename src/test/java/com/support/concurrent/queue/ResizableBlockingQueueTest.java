/*
 * Checks that a ThreadPoolExecutor rejects work when both its ResizableBlockingQueue and its
 * threads are full, and accepts queued work again after setCapacity raises the bound. Every task
 * waits on one latch, so no thread frees up until the end.
 */
package com.support.concurrent.queue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ResizableBlockingQueueTest {
    @Test
    public void poolRejectsAtCapacityAndTakesMoreOnceResized() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        Runnable blocked = new Runnable() {
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        ResizableBlockingQueue<Runnable> queue = new ResizableBlockingQueue<Runnable>(4);
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 3, 30, TimeUnit.SECONDS, queue);
        // Two tasks start the core threads, four fill the queue, and the seventh, finding it full,
        // starts the third and last thread.
        for (int i = 0; i < 7; i++) pool.execute(blocked);
        assertEquals(4, queue.size());
        assertEquals(0, queue.remainingCapacity());
        try {
            pool.execute(blocked);
            fail("a full queue takes no more");
        } catch (RejectedExecutionException expected) {
        }
        // After the rise to 8 the next task is queued, leaving 5 queued and 8 − 5 = 3 free.
        queue.setCapacity(8);
        pool.execute(blocked);
        assertEquals(5, queue.size());
        assertEquals(3, queue.remainingCapacity());
        release.countDown();
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }
}
