// Stand-in for the V2Ray engine's gomobile binding (AndroidLibV2rayLite): the app's side of the tunnel.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    long onEmitStatus(long l, String s);

    long protect(long l);

    long prepare();

    long sendFd();

    long setup(String s);

    long shutdown();
}
