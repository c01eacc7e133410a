/*
 * Pairs a success flag with an optional payload of type T; the one-argument constructor leaves
 * result null, and setResult returns the same object so it can be chained after construction.
 */
package com.lorvezo.vpn.entity;

public class BooleanResult<T> {
    public boolean succeed = false;
    public T result;

    public BooleanResult(boolean succeed) {
        super();
        this.succeed = succeed;
    }

    public BooleanResult(boolean succeed, T result) {
        super();
        this.succeed = succeed;
        this.result = result;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public T getResult() {
        return result;
    }

    public BooleanResult<T> setResult(T result) {
        this.result = result;
        return this;
    }
}
