/*
 * Remote interface for registering and unregistering IRmiListener callbacks and for posting update
 * or delete events about a source object, with every call able to throw RemoteException.
 */
package ch.dunes.util.remotenotification;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRmiNotificationCenter extends Remote
{
    public void addListener(IRmiListener listener) throws RemoteException;

    public void removeListener(IRmiListener listener) throws RemoteException;

    public void postUpdateEvent(Object source) throws RemoteException;

    public void postDeleteEvent(Object source) throws RemoteException;
}
