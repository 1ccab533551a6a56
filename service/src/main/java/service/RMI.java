/*
 * Remote operations a client can call on a peer: backup, restore, delete, reclaim space and state,
 * each returning a status text.
 */
package service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RMI extends Remote {

	public String backup(String file_path, int replication_degree) throws RemoteException ;
	public String restore(String file_path) throws RemoteException;
	public String delete(String file_path) throws RemoteException ;
	public String reclaim(long disk_space) throws RemoteException ;
	public String state() throws RemoteException ;
	
}
