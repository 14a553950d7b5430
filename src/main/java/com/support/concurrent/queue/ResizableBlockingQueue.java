/*
 * Enforces the bound itself: the implicit superclass constructor leaves the list unbounded, so the
 * volatile capacity field is the only limit. offer and remainingCapacity read it fresh on each
 * call, and setCapacity changes it without locking.
 */
package com.support.concurrent.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bounded blocking queue whose capacity can be changed while it is in use. offer (what
 * ThreadPoolExecutor uses) refuses an element once the queue holds capacity elements; a queue
 * that holds more than a lowered capacity keeps them and refuses new ones until it drains.
 */
public class ResizableBlockingQueue<E> extends LinkedBlockingQueue<E> {
	private volatile int capacity;

	public ResizableBlockingQueue(int capacity) {
		this.capacity = capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public int remainingCapacity() {
		return Math.max(0, capacity - size());
	}

	@Override
	public synchronized boolean offer(E e) {
		// Because offer is synchronized, two offers can never both pass the size check when the
		// queue holds capacity minus one.
		return size() < capacity && super.offer(e);
	}
}
