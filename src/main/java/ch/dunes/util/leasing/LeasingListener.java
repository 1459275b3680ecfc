package ch.dunes.util.leasing;

/**
 * Interface use to be informed on leasing activity.
 * 
 */
public interface LeasingListener
{
    // for now nothing.
}
