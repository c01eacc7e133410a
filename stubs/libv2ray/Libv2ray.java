// Stand-in for the V2Ray engine's gomobile binding (AndroidLibV2rayLite): config check and engine factory.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Libv2ray {

    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet supportSet) {
        return new V2RayPoint(supportSet);
    }

    /**
     * Checks only for inbounds and outbounds; the engine parses the whole config.
     */
    public static void testConfig(String config) throws Exception {
        JSONObject json = new JSONObject(config);
        JSONArray inbounds = json.optJSONArray("inbounds"), outbounds = json.optJSONArray("outbounds");
        if (inbounds == null || inbounds.length() == 0 || outbounds == null || outbounds.length() == 0) {
            throw new Exception("config has no inbounds or outbounds");
        }
    }
}
