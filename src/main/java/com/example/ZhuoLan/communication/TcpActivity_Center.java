/*
 * Holds three single-method callback types: one takes a received message string, one the
 * IOException of a disconnect, and one takes no argument on connecting.
 */
package com.example.ZhuoLan.communication;

import java.io.IOException;

/**
 * Callbacks that TcpActivety's client connection reports through.
 */
public class TcpActivity_Center {

    public interface OnReceiveCallbackBlock {
        void callback(String message);
    }

    public interface OnServerDisconnectedCallbackBlock {
        void callback(IOException e);
    }

    public interface OnServerConnectedCallbackBlock {
        void callback();
    }
}
