/*
 * Fetches the app profile from one web server by posting app and device fields to url plus
 * InterfaceUrl. It decrypts the reply and hands the XML to ProfileParser. The parsed response is
 * kept in result, and the boolean return says only whether that object is non-null.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings.Constant;
import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.parser.ProfileParser;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.helpers.DefaultHandler;

public class GetProfile extends DefaultHandler {

    /**
     * Path appended to the caller's base url; it is static and public, so a change applies to
     * every instance.
     */
    public static String InterfaceUrl = "/Win/1.0/GetProfile";
    public GetProfileResp result = null;

    /**
     * Unlike the sibling requests, url is not checked for emptiness here. If the built address is
     * rejected by the request builder, the exception reaches the catch and the call returns false.
     */
    public boolean doSubmit(String url) {

        // Cleared up front so a failed call never leaves an earlier profile visible through
        // getResult.
        result = null;

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(url);
        stringBuffer.append(InterfaceUrl);

        FormBody.Builder bodyBuilder = new FormBody.Builder();

        bodyBuilder.add("domain", Tools.toString(Variable.appDomain));
        bodyBuilder.add("version", Tools.toString(Variable.appVersion));
        bodyBuilder.add("deviceId", Tools.toString(Variable.deviceId));
        bodyBuilder.add("platform", Tools.toString(Constant.appPlatform));
        bodyBuilder.add("terminal", Tools.toString(Variable.terminal));
        bodyBuilder.add("language", Tools.toString(Variable.language));

        Response response = null;

        try {

            FormBody bodyForm = bodyBuilder.build();

            Request.Builder builder = new Request.Builder();

            builder.post(bodyForm);
            builder.url(stringBuffer.toString());

            Request request = builder.build();

            response = HttpClient.execute(request);
            if (response.isSuccessful()) {
                String cryData = response.body().string();
                String xmlData = DesBase64.decrypt(Variable.CRYPT_KEY, cryData);

                if (StringUtil.notEmpty(xmlData)) {
                    // If the parser returns null, the call is reported as failed even though the
                    // HTTP exchange succeeded.
                    result = new ProfileParser().doParser(xmlData);
                }
            }
        } catch (Exception ex) {
            result = null;
            LogUtil.e(ex);
        } finally {
            HttpClient.close(response);
        }

        return result == null ? false : true;
    }

    public GetProfileResp getResult() {
        return this.result;
    }
}
