/*
 * Remote callback that a client exports to learn that a source object was updated or deleted.
 */
package ch.dunes.util.remotenotification;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

public interface IRmiListener extends EventListener, Remote
{
    public void updateEvent(Object source) throws RemoteException;

    public void deleteEvent(Object source) throws RemoteException;
}
