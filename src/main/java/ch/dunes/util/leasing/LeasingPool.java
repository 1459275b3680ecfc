package ch.dunes.util.leasing;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Object that implement the Leasing Principle for a set of objetcs. Objects can
 * be added and removed, and a keeper will release them if they are not touch
 * after a given periode. Object to lease must implement Leasable
 * 
 */
public class LeasingPool implements Runnable
{
    // /////////////////////////////////////////////////////
    // /////////////////// constants
    // /////////////////////////////////////////////////////
    /**
     * Time in ms between each try to check if a Leased object must be released.
     * 1/10 second (i.e 100 ms)
     */
    private static final long KEEPER_SLEEP = 100; // 1/10 second

    // /////////////////////////////////////////////////////
    // /////////////////// attributes
    // /////////////////////////////////////////////////////
    /**
     * Handles all leasing information
     */
    private Vector pool = new Vector(100); // initial size to avoid frequent
                                            // grow

    private long defaultPeriode = 1000 * 60; // in ms = 1 minute

    /**
     * The keeper thread holds a reference to this pool through the Runnable, so it runs until
     * stopKeeper() is called.
     */
    private Thread keeperThread = null;
    private boolean keeperRunning = false;
    private String threadName = "Leasing Pool Keeper Thread";

    // /////////////////////////////////////////////////////
    // ///////////////// Constructors
    // /////////////////////////////////////////////////////
    /**
     * Build a leasing pool with given default periode. Keeper start immediatly
     * 
     * @param defaultPeriode
     *            is the default (way of speaking) leasing periode
     */
    public LeasingPool(long defaultPeriode)
    {
        // The keeper starts inside the constructor, so the thread may run before a subclass
        // constructor has finished.
        this.defaultPeriode = defaultPeriode;
        startKeeper();
    }

    /**
     * specialized Constructor that starts the T_Keeper for Leasing
     * 
     * @param defaultPeriode
     *            is the default (way of speaking) leasing periode
     * @param name
     *            is the name for the keeper thread (for easy debug)
     */
    public LeasingPool(long defaultPeriode, String name)
    {
        this.defaultPeriode = defaultPeriode;
        this.threadName = name;
        startKeeper();
    }

    /**
     * Called called at destroy.
     */
    @Override
	public void finalize()
    {
        // Throws IllegalStateException when the keeper has already stopped, for example after
        // being interrupted.
        stopKeeper();
    }

    // /////////////////////////////////////////////////////
    // /////////////////// private methods
    // /////////////////////////////////////////////////////
    /**
     * Start the Keeper thread that will control all leasing Must be called in
     * constructor
     */
    synchronized private void startKeeper()
    {
        if (keeperRunning)
            throw new IllegalStateException("Keeper already running !");
        keeperRunning = true;
        // create a Thread
        keeperThread = new Thread(this, threadName);
        keeperThread.start();
    }

    /**
     * Stop the keeper thread.
     */
    synchronized private void stopKeeper()
    {
        if (!keeperRunning)
            throw new IllegalStateException("Keeper not running !");
        keeperRunning = false;
        // The interrupt breaks the keeper out of its sleep; run() also sees keeperRunning false on
        // its next check.
        keeperThread.interrupt();
        // ensure stopped
        while (keeperThread.isAlive())
        {
            try
            {
                wait(KEEPER_SLEEP);
            }
            catch (InterruptedException e)
            {
                // $JL-EXC$ not useful
            }
        }
    }

    /**
     * Check the pool to detect if a leased object must be released, and
     * release the first one found.
     * @return true if an entry was released.
     */
    synchronized private boolean _checkPool()
    {
        // Entries are checked in insertion order, and at most one is released per call.
        for (int t = 0; t < pool.size(); t++)
        {
            LeasingInfo li = (LeasingInfo) pool.get(t);
            if (li.mustRelease())
            {
                // release
                pool.remove(li);
                try
                {
                    release(li.leasable);
                }
                catch (RuntimeException e)
                {
                    // $JL-EXC$ a failing release must not end the keeper
                }
                // re-execute all
                return true;// return to loop on the loop
            }
        }
        return false;
    }

    /**
     * convient method for calling leasable. Centralize treatment in case
     * exception must be thrown in the future Should NOT be called directly.
     * 
     * @param l
     *            Object to release
     */
    private void release(Leasable l)
    {
        if (l == null)
            throw new NullPointerException("Cannot release 'null'");
        l.release();
    }

    // /////////////////////////////////////////////////////
    // /////////////////// runnable interface
    // /////////////////////////////////////////////////////
    /**
     * Thread that control all leasing
     */
    @Override
    public void run()
        {
        // Each pass holds the lock only inside _checkPool, so callers can work on the pool between
        // checks.
        keeperRunning = true;
        // in this loop the unlease for Leasable must be controlled at a regular
        // time
        while (keeperRunning)
        {
            if (!_checkPool())
            {
                // if no task was done (no lease released) wait
                try
                {
                    Thread.sleep(KEEPER_SLEEP);
                }
                catch (InterruptedException e)
                {
                    // The interrupt from stopKeeper() ends up here and ends the loop.
                    keeperRunning = false;
                }
            }
        }
    }

    // /////////////////////////////////////////////////////
    // /////////////////// reading methods
    // /////////////////////////////////////////////////////
    /**
     * test if a given leasable object is already in the pool. No touch here! If
     * objects is leased with reference, don't forget to use hasReference( ref )
     * instead.
     * 
     * @param l
     *            object to search for.
     * @return true if object exists in the pool
     */
    synchronized public boolean hasLease(Leasable l)
    {
        if (l == null)
        {
            throw new NullPointerException("Leasable must be non null !");
        }

        LeasingInfo li = getInfo(l);
        if (li != null)
        {
            return true;
        }

        return false;
    }

    /**
     * test if a given leasable object is already in the pool and updates its
     * 'touch'
     * 
     * @param l
     *            object to search for.
     * @return true if object exists in the pool
     */
    synchronized public boolean hasLeaseAndTouch(Leasable l)
    {
        if (l == null)
        {
            throw new NullPointerException("Leasable must be non null !");
        }

        LeasingInfo li = getInfo(l);
        if (li != null)
        {
            li.touch();
            return true;
        }

        return false;
    }

    /**
     * retrieve the info associated to the given Leasable object
     * 
     * @param l
     *            the leasable object to search
     * @return null if object is not found.
     */
    synchronized private LeasingInfo getInfo(Leasable l)
    {
        if (l == null)
            return null; // not in pool !

        for (int t = 0; t < pool.size(); t++)
        {
            LeasingInfo li = (LeasingInfo) pool.get(t);
            // Matching uses equals(), so two equal Leasable objects count as the same lease.
            if (l.equals(li.leasable))
            {
                return li;
            }
        }

        // not found, or not in pool
        return null;
    }

    // /////////////////////////////////////////////////////
    // /////////////////// leasing methods
    // /////////////////////////////////////////////////////
    /**
     * tests if a given reference is already in the pool. No touch.
     * 
     * @param ref
     *            is the reference to search for.
     * @return true if reference exists in the pool
     */
    synchronized public boolean hasReference(Object ref)
    {
        // Returns false for null, unlike getInfoByRef which throws; this lets lease() accept a
        // null reference.
        if (ref == null)
            return false;

        LeasingInfo li = getInfoByRef(ref);
        if (li != null)
        {
            return true;
        }

        return false;
    }

    /**
     * tests if a given reference is already in the pool and updates its
     * 'touch'.
     * 
     * @param ref
     *            is the reference to search for.
     * @return true if reference exists in the pool, element is touch
     */
    synchronized public boolean hasReferenceAndTouch(Object ref)
    {
        if (ref == null)
            return false;

        LeasingInfo li = getInfoByRef(ref);
        if (li != null)
        {
            li.touch();
            return true;
        }

        return false;
    }

    /**
     * retrieve the info associated to the given object reference
     * 
     * @param ref
     *            is a non null object to search
     * @return the associated leasing info or <i>null</i> if not found.
     */
    synchronized private LeasingInfo getInfoByRef(Object ref)
    {
        // get, remove, touchReference and forceReleaseReference all pass ref in directly, so a
        // null ref there gives this NullPointerException.
        if (ref == null)
            throw new NullPointerException("Cannot fid leasable with null reference !");
        for (int t = 0; t < pool.size(); t++)
        {
            LeasingInfo li = (LeasingInfo) pool.get(t);
            if (ref.equals(li.reference))
            {
                return li;
            }
        }

        // not found, or not in pool
        return null;
    }

    /**
     * Retrieve all keys used in the pool. All Reference keys are returned !
     * 
     * @return all the keys of this leasing pool.
     */
    public Enumeration keys()
    {
        // $JL-ENUM$ feature class
        return new Enumeration()
        {
            int count = 0;

            // $JL-ENUM$ feature class
            @Override
            public boolean hasMoreElements()
            {
                // Read without the lock: entries removed by the keeper between hasMoreElements and
                // nextElement end in NoSuchElementException, and a removal shifts indices so an
                // element can be skipped.
                return count < pool.size();
            }

            @Override
            public Object nextElement()
            {
                // by the way make sure it's thread-safe relative to the leasing
                // pool
                synchronized (LeasingPool.this)
                {
                    if (count < pool.size())
                    {
                        // A lease added without a reference comes back as null here.
                        return ((LeasingInfo) pool.get(count++)).reference;
                    }
                }
                throw new NoSuchElementException("LeasingPool Enumeration");
            }
        };
    }

    // /////////////////////////////////////////////////////
    // /////////////////// Hash Map (attached on Reference)
    // /////////////////////////////////////////////////////
    /**
     * Method to handle leasing objects as if they were Hashtable. It is not
     * exactly a hashtable as nothing can be created or updated, due to leasing
     * problem. Only put(), get() and remove() are supported. Default values for
     * leasing are used (no touch when get()).
     * 
     * retrieve the object handle by this object
     * 
     * @param ref
     *            is the associated reference for the object.
     * @return the associated LeasableObject. If not found, null is returned.
     */
    synchronized public Leasable get(Object ref)
    {
        // Looking up does not touch, so an entry read only through get() still expires after its
        // period.
        LeasingInfo li = getInfoByRef(ref);
        if (li != null)
        {
            return li.leasable;
        }

        return null;
    }

    /**
     * Remove the given reference from the leasing pool. No more leasble object
     * not touch are released. The object found is returned
     * 
     * @param ref
     *            the reference to remove
     * @return NULL is returned if not found and the object is returned. The
     *         object is not released !
     */
    synchronized public Leasable remove(Object ref)
    {
        LeasingInfo li = getInfoByRef(ref);
        if (li != null)
        {
            Leasable ret = li.leasable;
            // The entry leaves the pool without release() being called; the caller owns the object
            // from here on.
            pool.remove(li);
            return ret;
        }
        return null;
    }

    /**
     * Add an object with given reference at the default leasing periode. Method
     * for thread that needs HashTable. IMPORTANT thread need to renew (touch)
     * this leasing. Otherwise they will lose corresponding leasable objects !
     * 
     * @param ref
     *            reference for the new leasable object.
     * @param l
     *            object to lease, with given reference, with default periode.
     * @exception LeasingException
     *                is thrown when ref or 'Leasable' already in use !
     */
    synchronized public void put(Object ref, Leasable l)
        throws LeasingException
    {
        lease(l, defaultPeriode, ref);
    }

    // /////////////////////////////////////////////////////
    // /////////////////// PUBLIC METHODS
    // /////////////////////////////////////////////////////
    /**
     * add a object to manage under leasing.
     * 
     * @param l
     *            object to manage with leasing.
     * @param p
     *            periode for leasing.
     * @param ref
     *            is the reference to search for this object. Can be null
     * @exception LeasingException
     *                is thrown when object or reference already in use.
     */
    synchronized public void lease(Leasable l, long p, Object ref)
        throws LeasingException
    {
        // Both checks run under the same lock as the add, so a duplicate cannot get in between; a
        // null ref never counts as used, so many leases can have no reference.
        if (hasLease(l))
        {
            throw new LeasingException("Already leased");
        }
        if (hasReference(ref))
        {
            throw new LeasingException("Reference already in use: " + ref);
        }
        // The entry's timer starts here: period p in ms from now, for example p=60000 means
        // release about one minute later unless touched.
        pool.add(new LeasingInfo(l, p, ref));
    }

    /**
     * Object is leased with default leasing periode
     * 
     * @param l
     *            to lease.
     * @param ref
     *            is the associated reference to search for this object
     */
    synchronized public void lease(Leasable l, Object ref)
        throws LeasingException
    {
        lease(l, defaultPeriode, ref);
    }

    /**
     * Object is leased with default leasing periode and no reference
     * 
     * @param l
     *            is the object to lease.
     */
    synchronized public void lease(Leasable l)
        throws LeasingException
    {
        lease(l, defaultPeriode, null);
    }

    /**
     * remove a specific object from the managed list.
     * 
     * @param l
     *            element to unlease
     * @exception LeasingException
     *                is thrown if leasable object not found
     */
    synchronized public void unLease(Leasable l)
        throws LeasingException
    {
        LeasingInfo li = getInfo(l);
        if (li != null)
        {
            pool.remove(li);
            return;
        }
        throw new LeasingException("Not yet in leasing or leasing lost");
    }

    /**
     * touch a specific object to modify the associated leasing timer.
     * 
     * @param l
     *            l element to touch
     * @exception LeasingException
     *                is thrown if element is not found.
     */
    synchronized public void touch(Leasable l)
        throws LeasingException
    {
        LeasingInfo li = getInfo(l);
        if (li == null)
        {
            throw new LeasingException("Not yet in leasing or leasing lost");
        }
        li.touch();
    }

    /**
     * touch a specific object (with reference) to modify the associated leasing
     * timer.
     * 
     * @param ref
     *            ref element to touch
     * @exception LeasingException
     *                is thrown if element is not found.
     */
    synchronized public void touchReference(Object ref)
        throws LeasingException
    {
        LeasingInfo li = getInfoByRef(ref);
        if (li == null)
        {
            throw new LeasingException("Not yet in leasing or leasing lost");
        }
        li.touch();
    }

    /**
     * release given object. No more in pool.
     * 
     * @param l
     *            to release.
     * @exception LeasingException
     *                declared for API compatibility.
     */
    synchronized public void forceRelease(Leasable l)
        throws LeasingException
    {
        LeasingInfo li = getInfo(l);
        if (li != null)
        {
            pool.remove(li);
        }
        // release() is called even when l was not in the pool, and throws NullPointerException for
        // null.
        release(l);
    }

    /**
     * release given object by a reference. No more in pool.
     * 
     * @param ref
     *            to release.
     * @exception LeasingException
     *                is thrown when ref is not in pool or lost.
     */
    synchronized public void forceReleaseReference(Object ref)
        throws LeasingException
    {
        LeasingInfo li = getInfoByRef(ref);
        if (li == null)
        {
            throw new LeasingException("Not yet in leasing or leasing lost");
        }
        pool.remove(li);
        release(li.leasable);
    }

    // /////////////////////////////////////////////////////
    // /////////////////// subclass
    // /////////////////////////////////////////////////////
    /**
     * map between LeasingPool and element to manage.
     */
    private class LeasingInfo
    {
        public LeasingInfo(Leasable l, long p, Object ref)
        {
            leasable = l;
            periode = p;
            reference = ref;
            touch();
        }

        /**
         * given help for touch. Call at creation and when object is touched.
         */
        public void touch()
        {
            // A touch resets the whole period from now and does not add to what is left;
            // wall-clock jumps move the expiry too.
            nextRelease = System.currentTimeMillis() + periode;
        }

        /**
         * time in ms for release
         */
        private long nextRelease = 0;

        /**
         * periode in ms (laeasing periode)
         */
        private long periode = 0;

        /**
         * the leasable object
         */
        private Leasable leasable = null;

        /**
         * the associated reference, can be null
         */
        private Object reference = null;

        /**
         * when should I release this
         * @return value (use currentTime)
         */
        public boolean mustRelease()
        {
            // Expiry is checked at most about every KEEPER_SLEEP (100 ms), so release can come up
            // to that late.
            return nextRelease <= System.currentTimeMillis();
        }
    }
}
