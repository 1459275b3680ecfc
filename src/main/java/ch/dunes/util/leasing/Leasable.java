package ch.dunes.util.leasing;

/**
 * Object that must be leased should implement this interface.
 * 
 */
public interface Leasable
{
    /**
     * release this leasable object!!! Will be call by the keeper !
     */
    public void release();
}
