/*
 * RMI remote interface: runServ takes a request snapshot and returns the result.
 */
package ss.dev;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * @ClassName IDevRmiHandler
 * @Note:定义rmi的接口
 */
public interface IDevRmiHandler extends Remote{
    public DevRmiResultB runServ(RequestImpl ri) throws RemoteException;
}
