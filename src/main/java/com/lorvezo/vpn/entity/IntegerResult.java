/*
 * Holds an integer status code with an optional payload; code starts at -1, each constructor
 * overwrites it, and the one-argument form leaves result null.
 */
package com.lorvezo.vpn.entity;

public class IntegerResult<T> {
    public int code = -1;
    public T result;

    public IntegerResult(int code) {
        super();
        this.code = code;
    }

    public IntegerResult(int code, T result) {
        super();
        this.code = code;
        this.result = result;
    }
}
