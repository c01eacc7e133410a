// Stand-in for the V2Ray engine's gomobile binding (AndroidLibV2rayLite): config check and engine factory.
package libv2ray;

import org.json.JSONObject;

public abstract class Libv2ray {

    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet supportSet) {
        return new V2RayPoint(supportSet);
    }

    public static void testConfig(String config) throws Exception {
        JSONObject json = new JSONObject(config);
        if (json.optJSONArray("inbounds") == null || json.optJSONArray("outbounds") == null) {
            throw new Exception("config has no inbounds or outbounds");
        }
    }
}
