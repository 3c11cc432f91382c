/*
 * Declares the billing calls a client can make on the store's service, and carries them across
 * processes as Binder transactions. A client gets an object from Stub.asInterface. The Proxy
 * writes the interface token and the arguments into a Parcel and sends them under a fixed
 * transaction code. Stub.onTransact reads them back in the same order, calls the service's own
 * method and writes the result into the reply. Each Bundle is sent as an int flag (1 present, 0
 * null) followed by its contents, so both sides must write and read that flag in step.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The in-app billing service interface (version 3) that the store app exposes, as the aidl tool
 * would generate it: the interface, its Stub for the service side and a Proxy for the client side.
 */
public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
    {
        /**
         * Written first into every request and checked by enforceInterface on the service side, so
         * a Parcel meant for another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /**
         * FIRST_CALL_TRANSACTION is 1, so the five calls use codes 1 to 5 in the order shown. The
         * Stub and Proxy of both processes must agree on these numbers, or a request runs the
         * wrong method.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it when the client is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service runs in this process, else a proxy to the remote one.
         */
        public static IInAppBillingService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            // A hit means the service lives in this process, so calls go to it directly without
            // parceling.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // Otherwise every call is marshalled through the Binder to the other process.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                // The system's query for the interface name is answered with the descriptor,
                // without calling any service method.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isBillingSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the int and the two strings are
                    // read in the order the Proxy wrote them: apiVersion, packageName, then type.
                    int result = isBillingSupported(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSkuDetails: {
                    data.enforceInterface(DESCRIPTOR);
                    int apiVersion = data.readInt();
                    String packageName = data.readString();
                    String type = data.readString();
                    // A 0 flag means the client passed null, and nothing more was written for the
                    // Bundle.
                    Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    writeBundle(reply, getSkuDetails(apiVersion, packageName, type, skus));
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                    writeBundle(reply, result);
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
                    writeBundle(reply, result);
                    return true;
                }
                case TRANSACTION_consumePurchase: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = consumePurchase(data.readInt(), data.readString(), data.readString());
                    // The no-exception header must come before the result, since the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            // Any other code falls back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Writes the reply as readBundle expects it: the no-exception header, then 1 and the
         * Bundle, or 0 alone for a null result.
         */
        private static void writeBundle(Parcel reply, Bundle bundle)
        {
            reply.writeNoException();
            if (bundle != null) {
                reply.writeInt(1);
                bundle.writeToParcel(reply, 0);
            }
            else {
                reply.writeInt(0);
            }
        }

        /**
         * Client side of a remote service; each method fills a Parcel in the exact order its
         * onTransact case reads it.
         */
        private static class Proxy implements IInAppBillingService
        {
            private final IBinder _remote;

            Proxy(IBinder remote)
            {
                _remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return _remote;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
            {
                // Both Parcels come from the pool and go back to it in the finally block, even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Must be written first; the service's enforceInterface checks it before any
                    // argument is read.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Flags 0 make this a two-way call, so the reply is filled when transact
                    // returns.
                    _remote.transact(TRANSACTION_isBillingSupported, data, reply, 0);
                    // Throws here if the service wrote an exception instead of the no-exception
                    // header; otherwise the int result follows.
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Mirrors the null check in onTransact: 1 then the Bundle, or 0 alone for
                    // null.
                    if (skusBundle != null) {
                        data.writeInt(1);
                        skusBundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    _remote.transact(TRANSACTION_getSkuDetails, data, reply, 0);
                    return readBundle(reply);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    data.writeString(developerPayload);
                    _remote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
                    return readBundle(reply);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    data.writeString(continuationToken);
                    _remote.transact(TRANSACTION_getPurchases, data, reply, 0);
                    return readBundle(reply);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(purchaseToken);
                    _remote.transact(TRANSACTION_consumePurchase, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The reply holds the exception header first, then a flag; a flag of 0 gives null, as
             * writeBundle wrote for a null result.
             */
            private static Bundle readBundle(Parcel reply)
            {
                reply.readException();
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            }
        }
    }
}
