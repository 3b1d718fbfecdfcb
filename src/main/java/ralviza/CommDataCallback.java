/*
 * Defines a Binder callback through which one process pushes message-keyed data, status codes,
 * errors and completion signals to another. A receiver subclasses Stub, whose onTransact reads
 * each incoming Parcel and calls the matching method on itself. A sender gets a Proxy2 from
 * asInterface; each of its calls writes an interface token plus the arguments, then blocks in
 * transact until the receiver replies. Both sides must agree on the transaction codes and on the
 * order in which arguments are written and read, because a Parcel carries bare values with no
 * field names.
 */
package ralviza;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CommDataCallback extends IInterface {
    public void onStringData(int msgId, int freq, String data)
            throws RemoteException;

    public void onIntData(int msgId, int len, int data) throws RemoteException;

    public void onStatus(int status) throws RemoteException;

    public void onLongData(int msgId, long data) throws RemoteException;

    public void onStringResult(int msgId, String data)
            throws RemoteException;

    public void onIntResult(int msgId, int data) throws RemoteException;

    public void onError(int sn) throws RemoteException;

    public void onFinish(int msgId) throws RemoteException;

    /**
     * Receiving side: a concrete subclass supplies the eight callback bodies and is handed to the
     * sender as an IBinder.
     */
    public static abstract class Stub extends Binder implements
			CommDataCallback {
        /**
         * Interface token written first in every request and checked by enforceInterface; sender
         * and receiver must use the same string or every call fails that check.
         */
        private static final String DESCRIPTOR = "com.evdenor.light.service.listener.CommDataCallback";
        /**
         * Codes are positional offsets from FIRST_CALL_TRANSACTION and are the only thing that
         * selects a method on the receiving side, so renumbering or inserting one changes what a
         * peer using the previous numbering invokes.
         */
        static final int TRANSACTION_onStringData = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onIntData = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onLongData = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onStringResult = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onIntResult = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onFinish = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface, when called in
			// the same process, returns it directly.
			this.attachInterface(this, DESCRIPTOR);
		}

        /**
         * Returns null for a null binder, the object itself when the binder belongs to this
         * process, and otherwise a Proxy2 that marshals each call across the process boundary.
         */
        public static CommDataCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = (IInterface) obj
                    .queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof CommDataCallback) {
                return (CommDataCallback) iin;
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
                // Answers the framework's descriptor query without a token check, so a caller can
                // learn which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStringData: {
                    // Throws a SecurityException if the request was not written with this
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy2 write order exactly: msgId, freq, then the
                    // string; swapping the two ints would silently exchange their values.
                    int msgId = data.readInt();
                    int freq = data.readInt();
                    String data1 = data.readString();
                    this.onStringData(msgId, freq, data1);
					// Marks a normal return so the proxy's readException finds nothing to rethrow.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onIntData: {
                    data.enforceInterface(DESCRIPTOR);
                    int msgId = data.readInt();
                    int len = data.readInt();
                    int data1 = data.readInt();
                    this.onIntData(msgId, len, data1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = data.readInt();
                    this.onStatus(status);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onLongData: {
                    data.enforceInterface(DESCRIPTOR);
                    int msgId = data.readInt();
                    // A long occupies eight bytes in the Parcel, so it must be read with readLong
                    // to stay aligned with what Proxy2 wrote.
                    long data1 = data.readLong();
                    this.onLongData(msgId, data1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onStringResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int msgId = data.readInt();
                    String data1 = data.readString();
                    this.onStringResult(msgId, data1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onIntResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int msgId = data.readInt();
                    int data1 = data.readInt();
                    this.onIntResult(msgId, data1);
					reply.writeNoException();
					return true;
				}
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    int sn = data.readInt();
                    this.onError(sn);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFinish: {
                    data.enforceInterface(DESCRIPTOR);
                    int msgId = data.readInt();
                    this.onFinish(msgId);
                    reply.writeNoException();
                    return true;
                }
			}
			// Codes not handled above, such as other framework-defined ones, fall back to Binder's
			// default handling.
			return super.onTransact(code, data, reply, flags);
		}

        /**
         * Sending side for a binder that lives in another process; every method follows the same
         * obtain, write, transact, readException, recycle sequence.
         */
        static class Proxy2 implements CommDataCallback {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStringData(int msgId, int freq, String data)
                    throws RemoteException {
                // Both Parcels come from a shared pool and are returned in the finally block even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(msgId);
                    _data.writeInt(freq);
                    _data.writeString(data);
                    // Flag 0 makes this a two-way call: the thread blocks until the receiver's
                    // onTransact returns, so a slow callback stalls the sender.
                    remote.transact(Stub.TRANSACTION_onStringData, _data, _reply, 0);
					// Rethrows an exception the receiver recorded in the reply, so failures inside
					// the callback surface to the sender.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
            public void onIntData(int msgId, int len, int data)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(msgId);
                    _data.writeInt(len);
                    _data.writeInt(data);
                    // Arguments go in as msgId, len, data, the same order the Stub reads them.
                    remote.transact(Stub.TRANSACTION_onIntData, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
            public void onStatus(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    remote.transact(Stub.TRANSACTION_onStatus, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
            public void onLongData(int msgId, long data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(msgId);
                    // Written as a long to match readLong on the receiving side.
                    _data.writeLong(data);
                    remote.transact(Stub.TRANSACTION_onLongData, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
            public void onStringResult(int msgId, String data)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(msgId);
                    _data.writeString(data);
                    remote.transact(Stub.TRANSACTION_onStringResult, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
            public void onIntResult(int msgId, int data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(msgId);
                    _data.writeInt(data);
                    remote.transact(Stub.TRANSACTION_onIntResult, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
            public void onError(int sn) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sn);
                    // Only the single int argument travels with this call.
                    remote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

            @Override
            public void onFinish(int msgId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(msgId);
                    // Same two-way pattern as the others; the finish signal carries only the
                    // message id.
                    remote.transact(Stub.TRANSACTION_onFinish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
			}
		}
	}
}
