/*
 * Email login request. It posts the shared device fields plus email and password to the
 * AOS/1.0/UserLogin path of the given base URL, decrypts the reply with CRYPT_KEY, and parses the
 * XML with the SAX callbacks this class inherits, filling a fresh UserLoginResp in result.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.rmi.resp.UserLoginResp;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.StringReader;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;

/**
 * 邮箱登录: 与手机登录相同的应答, 提交邮箱账号
 */
public class UserLogin extends PhoneLogin {

    @Override
    public boolean doSubmit(String apiUrl, String email, String password) {
        // Cleared first so that every failed path, including empty arguments, leaves result null.
        result = null;
        if (StringUtil.isEmpty(apiUrl, email, password)) return false;

        StringBuilder sbURL = new StringBuilder(apiUrl);
        // One trailing slash is dropped, so both base/ and base end up as base/AOS/1.0/UserLogin.
        if (apiUrl.endsWith("/")) sbURL.deleteCharAt(sbURL.length()-1);
        sbURL.append("/AOS/1.0/UserLogin");

        Response response = null;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("domain", Tools.toString(Settings.Variable.appDomain));
        builder.add("version", Tools.toString(Settings.Variable.appVersion));
        builder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        builder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        builder.add("terminal", Tools.toString(Settings.Variable.terminal));
        builder.add("language", Tools.toString(Settings.Variable.language));
        builder.add("account", Tools.toString(email));
        builder.add("password", Tools.toString(password));

        try {
            Request request = new Request.Builder().post(builder.build()).url(sbURL.toString()).build();
            response = HttpClient.execute(request);
            if (response.isSuccessful()) {
                String xml = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, response.body().string());

                if (StringUtil.notEmpty(xml)) {
                    // The element stack and the result object are created just before parsing
                    // because the inherited callbacks write into them.
                    elements = new ArrayList<String>();
                    result = new UserLoginResp();
                    factory.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
                    // True means a non-empty body was parsed, not that the login was accepted;
                    // callers read the code held in result.
                    return true;
                }
            }
        } catch (Exception e) {
            result = null;
            LogUtil.e(e);
        } finally {
            // Runs on every path, including when execute threw and response is still null.
            HttpClient.close(response);
        }

        return false;
    }
}
