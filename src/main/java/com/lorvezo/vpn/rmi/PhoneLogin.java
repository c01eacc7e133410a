/*
 * Sends a phone-number-and-password login to the configured web servers and turns the reply into a
 * UserLoginResp. Each attempt posts app and device settings plus the credentials, decrypts the
 * reply body with DesBase64, and parses the XML with SAX. The instance is both the request sender
 * and its own SAX handler: doSubmit must create result and elements before parse, because the
 * parser calls startElement and endElement back on this same object.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.UserLoginResp;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each doSubmit overwrites the public fields, so two calls running at once on one instance would
 * share them, and getResult shows only the latest attempt.
 */
public class PhoneLogin extends DefaultHandler {

    // 设置工厂
    public SAXParserFactory factory = SAXParserFactory.newInstance();

    // 设置节点
    public List<String> elements = null;

    // 最终要生成的对象
    public UserLoginResp result;

    public PhoneLogin() {
        super();
    }

    /**
     * Tries each configured server in list order and stops at the first whose reply parses,
     * skipping servers that fail. Returns false when the list is null or empty, or when no server
     * answers with decryptable XML.
     */
    public boolean doSubmit(String phoneNum, String password) {
        if (Settings.Variable.webServer==null ) return false;
        if (Settings.Variable.webServer.size() < 1) return false;

        for (WebServer webServer : Settings.Variable.webServer) {
            if (doSubmit(webServer.getUrl(), phoneNum, password) == false) continue;
            if (result != null) return true;
        }

        return false;
    }

    public boolean doSubmit(String apiUrl, String phoneNum, String password) {
        // Cleared first so that a false return never leaves an earlier response visible through
        // getResult.
        result = null;
        if (StringUtil.isEmpty(apiUrl, phoneNum, password)) return false;

        StringBuilder sbURL = new StringBuilder(apiUrl);
        // Only one trailing slash is dropped, so both base/ and base become
        // base/AOS/1.0/PhoneLogin.
        if (apiUrl.endsWith("/")) sbURL.deleteCharAt(sbURL.length()-1);
        sbURL.append("/AOS/1.0/PhoneLogin");

        Response response = null;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("domain", Tools.toString(Settings.Variable.appDomain));
        builder.add("version", Tools.toString(Settings.Variable.appVersion));
        builder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        builder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        builder.add("terminal", Tools.toString(Settings.Variable.terminal));
        builder.add("language", Tools.toString(Settings.Variable.language));
        builder.add("phoneNum", Tools.toString(phoneNum));
        builder.add("password", Tools.toString(password));

        try {
            FormBody postData = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(postData);
            requestBuilder.url(sbURL.toString());

            Request request = requestBuilder.build();
            response = HttpClient.execute(request);
            // A non-success status falls through to return false with result still null.
            if (response.isSuccessful()) {
                String text = response.body().string();
                // The body is ciphertext and is decrypted with the shared key before parsing. An
                // empty decryption counts as a failed attempt.
                String xml = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, text);

                if (StringUtil.notEmpty(xml)) {
                    // Both must exist before parse, since startElement writes into them as soon as
                    // the root is read.
                    elements = new ArrayList<String>();
                    result = new UserLoginResp();

                    SAXParser parser = factory.newSAXParser();

                    InputSource source = new InputSource(new StringReader(xml));
                    parser.parse(source, this);

                    // True means the reply parsed, not that the login was accepted; callers read
                    // result.result for the server's verdict.
                    return true;
                }
            }
        } catch (Exception e) {
            // Any network, decryption or XML error discards the half-filled response, so a partial
            // reply never reaches getResult.
            result = null;
            LogUtil.e(e);
        } finally {
            HttpClient.close(response);
        }

        return false;
    }

    public UserLoginResp getResult() {
        return result;
    }

    // 忽略外部实体，不读取外部资源
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        return new InputSource(new StringReader(""));
    }

    // 开始节点
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // elements is a stack of open element names, pushed here and popped in endElement, so its
        // size is the current nesting depth.
        elements.add(name);
        // Only the root's attributes are read. Names are compared ignoring case, unknown ones are
        // skipped, and an attribute missing from the reply leaves that field as new
        // UserLoginResp() set it.
        if (name.equalsIgnoreCase("root")) {

            for (int i = 0; i < attributes.getLength(); i++) {
                String attr = attributes.getQName(i);
                String value = attributes.getValue(i);
                if (attr.equalsIgnoreCase("result")) {
                    this.result.result = Tools.toInt(value);

                } else if (attr.equalsIgnoreCase("session")) {
                    this.result.session = value;
                } else if (attr.equalsIgnoreCase("lastLogin")) {
                    this.result.lastLogin = Tools.toDate(value);
                } else if (attr.equalsIgnoreCase("stopdate")) {
                    this.result.stopDate = Tools.toDate(value);
                } else if (attr.equalsIgnoreCase("yourip")) {
                    this.result.yourip = value;

                } else if (attr.equalsIgnoreCase("account")) {
                    this.result.account = value;
                } else if (attr.equalsIgnoreCase("password")) {
                    this.result.password = value;

                } else if (attr.equalsIgnoreCase("vpnAccount")) {
                    this.result.vpnAccount = value;
                } else if (attr.equalsIgnoreCase("vpnPassword")) {
                    this.result.vpnPassword = value;

                } else if (attr.equalsIgnoreCase("phoneNum")) {
                    this.result.phoneNum = value;
                } else if (attr.equalsIgnoreCase("isocode")) {
                    this.result.isoCode = value;
                } else if (attr.equalsIgnoreCase("telcode")) {
                    this.result.telCode = value;

                } else if (attr.equalsIgnoreCase("managedWeb")) {
                    this.result.managedWeb = Tools.toBool(value);
                }
            }
        }
    }

    // 结束节点
    @Override
    public void endElement(String namespaceURI, String localName, String name) throws SAXException {
        // Pops the name pushed by the matching startElement.
        elements.remove(elements.size() - 1);
    }
}
