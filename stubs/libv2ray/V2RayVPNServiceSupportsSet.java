// Stand-in for the V2Ray engine's gomobile binding (AndroidLibV2rayLite): the app's side of the tunnel.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    long onEmitStatus(long l, String s);

    long protect(long fd);

    long prepare();

    long sendFd();

    long setup(String parameters);

    long shutdown();
}
