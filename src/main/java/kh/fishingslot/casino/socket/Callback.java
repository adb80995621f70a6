/*
 * Single-method listener that SocketClient invokes with connection events, errors and received
 * frames.
 */
package kh.fishingslot.casino.socket;

public interface Callback<T> {
    void invoke(T data);
}
