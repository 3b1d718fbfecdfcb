/*
 * Declares a ten-call remote interface and the Binder code that carries it across processes. Stub
 * is the serving side: asInterface gives callers the local object when the binder lives in their
 * process and otherwise wraps it in Proxy2, and onTransact decodes each incoming Parcel by
 * transaction code and calls the matching method. Proxy2 is the calling side: each method writes
 * the token and arguments, makes a blocking transact, rethrows any remote exception and reads the
 * result. Both sides must agree on the descriptor string, the transaction codes and the order of
 * values in each Parcel.
 */
package ralviza;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILightBlueService extends IInterface {

    boolean connect(String device) throws RemoteException;
    boolean disconnect(String device) throws RemoteException;

    void startScan() throws RemoteException;
    void stopScan() throws RemoteException;

    /**
     * Listeners cross processes as binders: Proxy2 sends callback.asBinder(), and onTransact turns
     * the received binder back into a SearchCallBack with SearchCallBack.Stub.asInterface.
     */
    void registerListener(SearchCallBack callback) throws RemoteException;
    void unregisterListener(SearchCallBack callback) throws RemoteException;

    boolean isReady() throws RemoteException;

    /**
     * The whole array, length first, is sent with writeIntArray and rebuilt on the serving side
     * with createIntArray.
     */
    boolean writeData(int[] data) throws RemoteException;

    int getState() throws RemoteException;

    void setStateCallback(CommDataCallback callback) throws RemoteException;

    /**
     * Subclasses supply the ten methods; an instance is the binder a service hands out, and remote
     * calls reach the subclass only through onTransact.
     */
    abstract class Stub extends Binder implements ILightBlueService {

        public Stub() {
            // Attaches this object under the descriptor so queryLocalInterface on this binder
            // returns it; without it, in-process callers would get a Proxy2 and go through Parcel
            // round trips.
            this.attachInterface(this, "com.evdenor.light.service.MyLightBlueService");
        }

        public static ILightBlueService asInterface(IBinder binder) {
            // A null binder yields null, not a proxy, so callers must check the result.
            if(binder == null) return null;

            // Non-null only when the binder is an object in this process attached under the same
            // descriptor; calls on it then run directly with no Parcel copying.
            IInterface p = binder.queryLocalInterface("com.evdenor.light.service.MyLightBlueService");
            if(p != null && p instanceof ILightBlueService)
                return (ILightBlueService)p;
            // Any other binder, normally from another process, is wrapped so each call goes
            // through transact.
            return new Proxy2(binder);
        }

        @Override public IBinder asBinder()             {       return this; }
        /**
         * Returns true for each code it handles; every case reads arguments in the order Proxy2
         * wrote them, calls the method, then writes the no-exception header before any result,
         * because Proxy2 reads them back in that order.
         */
        @Override public boolean onTransact(int code,
                                            Parcel data,
                                            Parcel reply,
                                            int flags) throws RemoteException {
            switch (code) {
                // Answers the Binder framework's descriptor query with the descriptor string; this
                // code needs no token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.evdenor.light.service.MyLightBlueService");
                    return true;
                }
                case TRANSACTION_connect: {
                    // Throws a SecurityException if the Parcel's leading token is not this
                    // descriptor, before any argument is read.
                    data.enforceInterface("com.evdenor.light.service.MyLightBlueService");
                    String arg0 = data.readString();
                    boolean ok = connect(arg0);
                    reply.writeNoException();
                    // Booleans travel as ints, true as 1 and false as 0; Proxy2 treats any
                    // non-zero value as true.
                    reply.writeInt(ok ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startScan: {
                    data.enforceInterface("com.evdenor.light.service.MyLightBlueService");
                    startScan();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface("com.evdenor.light.service.MyLightBlueService");
                    String arg0 = data.readString();
                    boolean ok = disconnect(arg0);
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopScan: {
                    data.enforceInterface("com.evdenor.light.service.MyLightBlueService");
                    stopScan();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerListener: {
                    data.enforceInterface("com.evdenor.light.service.MyLightBlueService");
                    // The listener arrives as a binder; asInterface turns it into a usable
                    // SearchCallBack, either the local object or a proxy.
                    SearchCallBack arg0 = SearchCallBack.Stub.asInterface(data.readStrongBinder());
                    registerListener(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterListener: {
                    data.enforceInterface("com.evdenor.light.service.MyLightBlueService");
                    SearchCallBack arg0 = SearchCallBack.Stub.asInterface(data.readStrongBinder());
                    unregisterListener(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isReady: {
                    data.enforceInterface("com.evdenor.light.service.MyLightBlueService");
                    boolean ok = isReady();
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    return true;
                }
                case TRANSACTION_writeData: {
                    data.enforceInterface("com.evdenor.light.service.MyLightBlueService");
                    // createIntArray reads the length and then that many ints; a length of -1,
                    // which writeIntArray writes for a null array, gives null.
                    int[] arg0 = data.createIntArray();
                    boolean ok = writeData(arg0);
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface("com.evdenor.light.service.MyLightBlueService");
                    int state = getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                }
                case TRANSACTION_setStateCallback: {
                    data.enforceInterface("com.evdenor.light.service.MyLightBlueService");
                    CommDataCallback arg0 = CommDataCallback.Stub.asInterface(data.readStrongBinder());
                    setStateCallback(arg0);
                    reply.writeNoException();
                    return true;
                }
                // Other codes go to Binder.onTransact, which handles framework codes and returns
                // false for unknown ones.
                default: return super.onTransact(code, data, reply, flags);
            }
        } // end of onTransact


        /**
         * Calling side for a binder in another process: it holds only that binder and turns each
         * method into one blocking transaction.
         */
        static final class Proxy2 implements ILightBlueService {

            private IBinder remote;

            Proxy2(IBinder b) { remote = b; }
            /**
             * Returns the remote binder, not this, so code passing the service on hands over the
             * real binder.
             */
            @Override public IBinder asBinder() { return remote; }

            @Override public boolean isReady() throws RemoteException {
                // Both Parcels come from the system pool and must be recycled; the finally block
                // does this even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evdenor.light.service.MyLightBlueService");
                    // Flag 0 makes the call two-way: this thread blocks until the service's
                    // onTransact has filled reply.
                    remote.transact(TRANSACTION_isReady, data, reply, 0);
                    // Rethrows an exception the serving side recorded in reply; otherwise it
                    // consumes the no-exception header so the next read gets the result.
                    reply.readException();
                    boolean ok = reply.readInt() != 0;
                    return ok;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public boolean connect(String device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evdenor.light.service.MyLightBlueService");
                    data.writeString(device);
                    remote.transact(TRANSACTION_connect, data, reply, 0);
                    reply.readException();
                    boolean ok = reply.readInt() != 0;
                    return ok;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void startScan() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evdenor.light.service.MyLightBlueService");
                    remote.transact(TRANSACTION_startScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public boolean disconnect(String device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evdenor.light.service.MyLightBlueService");
                    data.writeString(device);
                    remote.transact(TRANSACTION_disconnect, data, reply, 0);
                    reply.readException();
                    boolean ok = reply.readInt() != 0;
                    return ok;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void stopScan() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evdenor.light.service.MyLightBlueService");
                    remote.transact(TRANSACTION_stopScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void registerListener(SearchCallBack callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evdenor.light.service.MyLightBlueService");
                    // A null callback is sent as a null binder instead of failing here.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_registerListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void unregisterListener(SearchCallBack callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evdenor.light.service.MyLightBlueService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_unregisterListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public boolean writeData(int[] data1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evdenor.light.service.MyLightBlueService");
                    // The parameter is named data1 because data is the outgoing Parcel; the array
                    // goes right after the token, matching createIntArray on the serving side.
                    data.writeIntArray(data1);
                    remote.transact(TRANSACTION_writeData, data, reply, 0);
                    reply.readException();
                    boolean ok = reply.readInt() != 0;
                    return ok;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evdenor.light.service.MyLightBlueService");
                    remote.transact(TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    int state = reply.readInt();
                    return state;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void setStateCallback(CommDataCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evdenor.light.service.MyLightBlueService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_setStateCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        } // end of internal class
    }

    /**
     * Codes shared by Stub and Proxy2, running 1 to 10 from IBinder.FIRST_CALL_TRANSACTION, which
     * is 1; each must stay unique because onTransact picks the method by code alone, and they do
     * not follow declaration order (isReady is 1, connect 2).
     */
    static final int TRANSACTION_connect = 2;
    static final int TRANSACTION_disconnect = 4;
    static final int TRANSACTION_startScan = 3;
    static final int TRANSACTION_stopScan = 5;
    static final int TRANSACTION_registerListener = 6;
    static final int TRANSACTION_unregisterListener = 7;
    static final int TRANSACTION_isReady = 1;
    static final int TRANSACTION_writeData = 8;
    static final int TRANSACTION_getState = 9;
    static final int TRANSACTION_setStateCallback = 10;
}
