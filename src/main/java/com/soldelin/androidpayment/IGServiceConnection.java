/*
 * Base for a connection to a service that subclasses open with connect, query with isConnected and
 * tear down with destroy. It holds one delegate, which is set and read only through the accessors
 * here, and declares a Delegate callback interface for lost, successful and failed connections.
 */
package com.soldelin.androidpayment;

@SuppressWarnings("unused")
public abstract class IGServiceConnection
{
    private IGServiceConnectionConnector delegate;

    public abstract void connect();

    public abstract boolean isConnected();

    public abstract void destroy();

    public IGServiceConnectionConnector getDelegate()
    {
        return delegate;
    }

    public void setDelegate(IGServiceConnectionConnector delegate)
    {
        this.delegate = delegate;
    }

    public interface Delegate
    {
        void didLostServiceConnection(IGServiceConnection connection);

        void didConnect(IGServiceConnection connection);

        void didFailedToConnect(IGServiceConnection connection, String error);
    }
}
