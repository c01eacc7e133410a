// Stand-in for the V2Ray engine's gomobile binding (AndroidLibV2rayLite): runs no proxy, only the engine's calls to the app and its counters.
package libv2ray;

import java.util.HashMap;
import java.util.Map;

public class V2RayPoint {
    V2RayVPNServiceSupportsSet supportSet;
    String packageName, configureFileContent, domainName;
    boolean enableLocalDNS, forwardIpv6, isRunning;
    long started;
    Map<String, Long> counters = new HashMap<>();

    V2RayPoint(V2RayVPNServiceSupportsSet supportSet) {
        this.supportSet = supportSet;
    }

    public void setPackageName(String s) {
        packageName = s;
    }

    public void setConfigureFileContent(String s) {
        configureFileContent = s;
    }

    public void setEnableLocalDNS(boolean b) {
        enableLocalDNS = b;
    }

    public void setForwardIpv6(boolean b) {
        forwardIpv6 = b;
    }

    public void setDomainName(String s) {
        domainName = s;
    }

    public synchronized boolean getIsRunning() {
        return isRunning;
    }

    public synchronized void runLoop() throws Exception {
        if (isRunning) {
            return;
        }
        Libv2ray.testConfig(configureFileContent);
        counters.clear();
        started = System.currentTimeMillis();
        isRunning = true;
        String arg = "m,1500 a,26.26.26.1,30 r,0.0.0.0,0";
        if (forwardIpv6) {
            arg += " a,da26:2626::1,126 r,::,0";
        }
        if (enableLocalDNS) {
            arg += " d,26.26.26.2";
        }
        supportSet.prepare();
        supportSet.setup(arg);
        supportSet.onEmitStatus(0, "Running");
    }

    public synchronized void stopLoop() throws Exception {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        supportSet.onEmitStatus(0, "Closed");
        supportSet.shutdown();
    }

    // bytes since the last query of this counter (reset on query, as the engine's); the stand-in counts 1 byte per ms running
    public synchronized long queryStats(String tag, String direct) {
        if (!isRunning) {
            return 0;
        }
        long now = System.currentTimeMillis();
        Long last = counters.put(tag + ">>>" + direct, now);
        return now - (last == null ? started : last);
    }
}
