/*
 * Serializable type offering setters for a name, a byte id and a hot flag.
 */
package com.lorvezo.vpn.entity;

import java.io.Serializable;

public class PackageKind implements Serializable {
    public void setName(String name) {}

    public void setId(byte id) {}

    public void setHot(boolean hot) {}
}
