/*
 * Defines a Binder callback that reports a device scan's lifecycle across processes: start, each
 * found device with its signal strength, progress, and end. Stub is the receiving side and unpacks
 * each call in onTransact before invoking itself. Proxy2, handed out by asInterface for a binder
 * in another process, writes the arguments and blocks until the receiver returns. Both sides
 * depend on matching transaction codes and argument order.
 */
package ralviza;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SearchCallBack extends IInterface {
    public void onDeviceFound(String deviceName, int rssi)
            throws RemoteException;

    public void onSearchProgress(int progress) throws RemoteException;

    public void onSearchStart() throws RemoteException;

    public void onSearchEnd() throws RemoteException;

    public static abstract class Stub extends Binder implements
			SearchCallBack {
        /**
         * Token checked by enforceInterface on every call; it must match the string the sending
         * side writes.
         */
        private static final String DESCRIPTOR = "com.evdenor.light.service.listener.SearchCallBack";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and the receiver dispatches on them alone,
         * so both sides must use the same numbering.
         */
        static final int TRANSACTION_onDeviceFound = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onSearchProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onSearchStart = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onSearchEnd = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

        /**
         * Null gives null; a binder in this process yields the Stub itself with no marshalling;
         * anything else is wrapped in a Proxy2.
         */
        public static SearchCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = (IInterface) obj
                    .queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof SearchCallBack) {
                return (SearchCallBack) iin;
            }
            return new Proxy2(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Framework descriptor query, answered without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDeviceFound: {
                    data.enforceInterface(DESCRIPTOR);
                    // Name is read before rssi, matching the order Proxy2 writes them.
                    String deviceName = data.readString();
                    int rssi = data.readInt();
                    this.onDeviceFound(deviceName, rssi);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onSearchProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int progress = data.readInt();
                    this.onSearchProgress(progress);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onSearchStart: {
                    // Start and end carry no arguments, but the token is still checked.
                    data.enforceInterface(DESCRIPTOR);
                    this.onSearchStart();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onSearchEnd: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onSearchEnd();
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

        /**
         * Every method obtains two pooled Parcels, writes the token and arguments, makes a
         * blocking two-way transact, rethrows any exception the receiver recorded, and recycles
         * both Parcels in finally.
         */
        static class Proxy2 implements SearchCallBack {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDeviceFound(String deviceName, int rssi)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceName);
                    _data.writeInt(rssi);
                    // Flag 0 waits for the receiver, so a slow onDeviceFound delays the sender's
                    // next report.
                    remote.transact(Stub.TRANSACTION_onDeviceFound, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
            public void onSearchProgress(int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(progress);
                    remote.transact(Stub.TRANSACTION_onSearchProgress, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
            public void onSearchStart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_onSearchStart, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
            public void onSearchEnd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_onSearchEnd, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
