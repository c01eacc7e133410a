/*
 * Country entry whose natural ordering sorts by the pinyin field, so pinyin must be non-null for
 * sorting.
 */
package com.lorvezo.vpn.entity;

public class CountryCode implements Comparable<CountryCode> {
    public String name;
    public String isoCode;
    public String telCode;
    public String pinyin;

    @Override
    public int compareTo(CountryCode obj) {
        return this.pinyin.compareTo(obj.pinyin);
    }
}
