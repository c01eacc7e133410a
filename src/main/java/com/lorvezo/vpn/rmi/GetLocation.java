/*
 * Asks the platform web servers which public address and country this device appears from, and
 * turns the encrypted XML reply into a GetLocationResp. The no-argument doSubmit tries each
 * configured server in order until one call both succeeds and leaves a result. The host overload
 * builds the URL and form, posts it, decrypts the body and parses it with this object as the SAX
 * handler. Parsing writes into the shared result and elements fields, so one instance should
 * handle one request at a time.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.GetLocationResp;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 获取本机IP的工具类.
 */
public class GetLocation extends DefaultHandler {
    public SAXParserFactory factory = SAXParserFactory.newInstance();

    public List<String> elements = null;

    public GetLocationResp result = null;

    /**
     * 获取平台的检查信息.
     *
     * @return 成功后返回true，否则返回false.
     */
    public boolean doSubmit() {
        // A null or empty server list returns false with no request.
        if (Settings.Variable.webServer == null) return false;
        if (Settings.Variable.webServer.size() < 1) return false;

        for (WebServer s : Settings.Variable.webServer) {
            // The first server that answers wins, and later servers are not contacted.
            if (doSubmit(s.getUrl()) && result != null) return true;
        }

        return false;
    }

    /**
     * 获取平台的检查信息.
     *
     * @param host 平台的服务器地址.
     * @return 成功后返回true，否则返回false.
     */
    public boolean doSubmit(String host) {
        // Cleared up front so getResult never shows the previous call's reply after a failure.
        result = null;
        boolean rc = false;
        if (StringUtil.isEmpty(host)) {
            return false;
        }
        StringBuffer url = new StringBuffer(host);
        // At most one trailing slash is dropped before the path is added; for example, host "abc/"
        // gives "abc/Win/1.0/GetLocation".
        if (host.endsWith("/")) url.deleteCharAt(url.length() - 1);
        url.append("/Win/1.0/GetLocation");

        // Only app and device identity fields are sent, with no account data.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("domain", Tools.toString(Settings.Variable.appDomain));
        builder.add("version", Tools.toString(Settings.Variable.appVersion));
        builder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        builder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        builder.add("terminal", Tools.toString(Settings.Variable.terminal));
        builder.add("language", Tools.toString(Settings.Variable.language));
        Response response = null;
        try {
            FormBody fb = builder.build();

            Request.Builder rb = new Request.Builder();
            rb.post(fb);
            rb.url(url.toString());

            response = HttpClient.execute(rb.build());
            if (response.isSuccessful()) {
                String str = response.body().string();
                str = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, str);
                // An empty decrypted body counts as failure, and result stays null.
                if (StringUtil.notEmpty(str)) {
                    elements = new ArrayList<String>();
                    result = new GetLocationResp();
                    factory.newSAXParser().parse(new InputSource(new StringReader(str)), this);
                    rc = true;
                }
            }
        } catch (Exception e) {
            // Any send, decrypt or parse error drops a partly filled result and makes the call
            // return false.
            result = null;
            LogUtil.e(e);
        } finally {
            HttpClient.close(response);
        }

        return rc;
    }

    /**
     * 返回提交结果.
     *
     * @return 返回提交结果.
     */
    public GetLocationResp getResult() {
        return result;
    }

    /**
     * 不加载外部实体，防止XXE.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        elements.add(qName);

        // Only the root tag carries data. Attribute names match without regard to case, and
        // unknown ones are ignored.
        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String n = attributes.getQName(i);
                String v = attributes.getValue(i);

                if (n.equalsIgnoreCase("result")) {
                    result.result = Tools.toInt(v);
                } else if (n.equalsIgnoreCase("yourip")) {
                    // yourip, isocode and telcode are all stored as strings through
                    // Tools.toString.
                    result.yourIp = Tools.toString(v);
                } else if (n.equalsIgnoreCase("isocode")) {
                    result.isoCode = Tools.toString(v);
                } else if (n.equalsIgnoreCase("telcode")) {
                    result.telCode = Tools.toString(v);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Pops the name pushed by the matching startElement.
        elements.remove(elements.size() - 1);
    }
}
