/*
 * Resolves a domain for one record type through dnsjava with a five-second timeout and returns
 * distinct addresses as strings; only A and AAAA records are read, so other types give an empty
 * array.
 */
package com.lorvezo.vpn.utils;

import android.os.Build;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class DnsUtil {

    public static String[] lookup(String domain, int type) {
        Set ipList = new HashSet();
        try {
            Lookup lookup = new Lookup(domain, type);
            SimpleResolver resolver = new SimpleResolver();
            // java.time exists only from Android O, so older builds use the overload taking whole
            // seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                resolver.setTimeout(Duration.ofSeconds(5));
            } else {
                resolver.setTimeout(5);
            }
            lookup.setResolver(resolver);
            Record[] res = lookup.run();
            // When run yields no records the caller gets null, not an empty array.
            if (res == null) {
                return null;
            }
            for (Record record : res) {
                switch (type) {
                    case Type.A:
                        ARecord aRecord = (ARecord) record;
                        ipList.add(aRecord.getAddress().getHostAddress());
                        break;
                    case Type.AAAA:
                        AAAARecord aaaaRecord = (AAAARecord) record;
                        ipList.add(aaaaRecord.getAddress().getHostAddress());
                        break;
                }
            }
        } catch (Exception e) {

        }
        // Swallowed exceptions return whatever was collected; the HashSet drops duplicates and
        // keeps no answer order.
        return (String[]) ipList.toArray(new String[]{});
    }
}
