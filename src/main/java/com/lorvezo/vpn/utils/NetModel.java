/*
 * Empty abstract type with no fields or methods of its own.
 */
package com.lorvezo.vpn.utils;

public abstract class NetModel {

}
