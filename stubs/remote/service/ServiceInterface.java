/*
 * Stand-in for the service interface of another program, which that program publishes and this
 * app binds to (bluetooth.BluetoothHelper). Only the member this app calls is here:
 * Stub.asInterface, which turns the bound IBinder into the interface, as an AIDL stub does.
 */
package remote.service;

import android.os.IBinder;
import android.os.IInterface;

public interface ServiceInterface extends IInterface {

    /**
     * Unlike a generated AIDL Stub, no constructor here calls attachInterface, so asInterface
     * finds a local instance only if a subclass attaches itself.
     */
    abstract class Stub extends android.os.Binder implements ServiceInterface {

        public static final String DESCRIPTOR = "remote.service.ServiceInterface";

        /**
         * The local object when the binder lives in this process, else a proxy that holds the
         * remote binder. Null for a null binder.
         */
        public static ServiceInterface asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ServiceInterface) {
                return (ServiceInterface) local;
            }
            return new ServiceInterface() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
