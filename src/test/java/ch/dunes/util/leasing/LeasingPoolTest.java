/*
 * Tests LeasingPool, which holds named leases of Leasable objects and runs a keeper thread that
 * releases leases that stop being touched. Each test gets its own pool, whose keeper thread
 * carries a name unique to the test instance so that stopKeeper can find it. Resource counts its
 * release through a latch, so a count of 0 means release was called.
 */
package ch.dunes.util.leasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class LeasingPoolTest {

	/**
	 * The identity hash keeps keeper names apart between test instances, so the lookup in
	 * stopKeeper finds this pool's thread.
	 */
	private final String keeperName = "keeper " + System.identityHashCode(this);
	private final LeasingPool pool = new LeasingPool(60000, keeperName);

	static class Resource implements Leasable {
		final CountDownLatch released = new CountDownLatch(1);

		@Override
		public void release() {
			released.countDown();
		}
	}

	/** Stops the pool at the moment its keeper, awake between two checks, waits for the pool's lock. */
	@After
	public void stopKeeper() throws Exception {
		final Thread keeper = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals(keeperName)).findFirst().get();
		Thread stopper = new Thread(() -> {
			synchronized (pool) {
				// Holding the pool's monitor while spinning means BLOCKED can only come from the
				// keeper waiting for this lock, so finalize runs while the keeper is between
				// checks.
				while (keeper.getState() != Thread.State.BLOCKED) {
					Thread.onSpinWait();
				}
				pool.finalize();
			}
		});
		// Daemon, so a stop that hangs cannot keep the JVM alive after the five-second join gives
		// up.
		stopper.setDaemon(true);
		stopper.start();
		stopper.join(5000);
		assertFalse("stop hangs", stopper.isAlive());
		assertFalse(keeper.isAlive());
	}

	@Test
	public void theKeeperReleasesAnExpiredLease() throws Exception {
		Resource expiring = new Resource();
		Resource touched = new Resource();
		// A release that throws does not end the keeper.
		pool.lease(() -> {
			throw new IllegalStateException("release fails");
		}, 100, "failing");
		pool.lease(expiring, 200, "expiring");
		pool.lease(touched, 1000, "touched");
		// Touching every 100 ms for about 1.2 s keeps the 1000 ms lease alive while the 200 ms one
		// expires.
		for (int i = 0; i < 12; i++) {
			Thread.sleep(100);
			pool.touchReference("touched");
		}
		assertTrue(expiring.released.await(5, TimeUnit.SECONDS));
		assertFalse(pool.hasReference("expiring"));
		assertTrue(pool.hasLeaseAndTouch(touched));
		assertEquals(1, touched.released.getCount());
		assertEquals(Collections.singletonList("touched"), Collections.list(pool.keys()));
	}

	@Test
	public void leaseLookUpAndGiveBack() throws Exception {
		Resource first = new Resource();
		Resource second = new Resource();
		pool.put("first", first);
		pool.lease(second);
		assertSame(first, pool.get("first"));
		assertTrue(pool.hasLease(second));
		try {
			// The same object cannot be leased under a second name, and a taken name cannot be
			// reused for another object.
			pool.lease(first, "other");
			fail();
		} catch (LeasingException expected) {
		}
		try {
			pool.lease(new Resource(), "first");
			fail();
		} catch (LeasingException expected) {
		}

		pool.touch(second);
		pool.unLease(second);
		assertFalse(pool.hasLease(second));
		try {
			pool.touch(second);
			fail();
		} catch (LeasingException expected) {
		}
		// remove hands the object back without calling its release, so the count stays at 1.
		assertSame(first, pool.remove("first"));
		assertNull(pool.get("first"));
		assertEquals(1, first.released.getCount());

		pool.lease(first, "first");
		pool.forceReleaseReference("first");
		assertEquals(0, first.released.getCount());
		assertFalse(pool.hasLease(first));
		// forceRelease still calls release on an object whose lease was already given back, while
		// forceReleaseReference on a name that no longer exists throws.
		pool.forceRelease(second);
		assertEquals(0, second.released.getCount());
		try {
			pool.forceReleaseReference("first");
			fail();
		} catch (LeasingException expected) {
		}
	}
}
