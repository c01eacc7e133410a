/*
 * Registers a phone number with an authcode by posting it, along with app, device and country-code
 * settings, to each configured web server until one returns a reply that decrypts and parses. The
 * decrypted XML's root attributes are copied into a UserLoginResp, which has the same shape as the
 * login reply. The instance acts as its own SAX handler, so doSubmit prepares resp and elements
 * before the parser calls startElement and endElement back on it. Per-call state sits in public
 * fields that each attempt overwrites.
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
 * <?xml version="1.0" encoding="UTF-8"?>
 *
 * <root result="0" session="..." lastLogin="..." stopdate="..." yourip="..."
 * account="..." password="..." vpnAccount="..." vpnPassword="..." phoneNum="..." isocode="..." telcode="..." />
 */
public class PhoneRegist extends DefaultHandler {

    // 设置工厂
    public SAXParserFactory factory = null;
    // 设置节点
    public List<String> elements = null;

    /**
     * Filled from the root element of the decrypted reply. It is null before the first call and
     * after any failed attempt.
     */
    public UserLoginResp resp = null;

    /**
     * A single factory is made here and reused to build a new parser on each attempt.
     */
    public PhoneRegist() {
        factory = SAXParserFactory.newInstance();
    }

    /**
     * Uses the shared server list held in Settings.Variable.
     */
    public boolean doSubmit(String phoneNum, String authcode) {
        return doSubmit(Settings.Variable.webServer, phoneNum, authcode);
    }

    /**
     * Returns true at the first server whose reply parses, and later servers are not contacted. A
     * null or empty list returns false without sending anything.
     */
    public boolean doSubmit(List<WebServer> webServers, String phoneNum, String authcode) {
        if (webServers == null) return false;
        if (webServers.size() < 1) return false;

        for (WebServer ws : webServers) {
            if (doSubmit(ws.getUrl(), phoneNum, authcode) == true) return true;
        }

        return false;
    }

    public boolean doSubmit(String webServer, String phoneNum, String authcode) {
        // Reset so that a false return never exposes a previous attempt's response.
        resp = null;
        if (StringUtil.isEmpty(webServer, phoneNum, authcode)) return false;

        StringBuffer url = new StringBuffer(webServer);
        // One trailing slash is removed, so base/ and base both give base/AOS/1.0/PhoneRegist.
        if (webServer.endsWith("/")) url.deleteCharAt(url.length()-1);
        url.append("/AOS/1.0/PhoneRegist");

        Response response = null;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("domain", Tools.toString(Settings.Variable.appDomain));
        builder.add("version", Tools.toString(Settings.Variable.appVersion));
        builder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        builder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        builder.add("terminal", Tools.toString(Settings.Variable.terminal));
        builder.add("language", Tools.toString(Settings.Variable.language));
        // The country codes come from Settings.Variable rather than from the caller. They travel
        // with the phone number and authcode.
        builder.add("isoCode", Tools.toString(Settings.Variable.isoCode));
        builder.add("telCode", Tools.toString(Settings.Variable.telCode));
        builder.add("phoneNum", Tools.toString(phoneNum));
        builder.add("authcode", Tools.toString(authcode));

        try {
            FormBody postData = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(postData);
            requestBuilder.url(url.toString());

            Request request = requestBuilder.build();
            response = HttpClient.execute(request);
            // A non-success status skips parsing and ends in a false return with resp still null.
            if (response.isSuccessful()) {
                String text = response.body().string();
                // The body is decrypted with the shared key first. An empty result is treated as
                // no usable reply.
                String xml = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, text);

                if (!StringUtil.isEmpty(xml)) {
                    // Both must be created before parse, because startElement writes into resp and
                    // pushes onto elements.
                    this.resp = new UserLoginResp();
                    elements = new ArrayList<String>();

                    SAXParser saxParser = factory.newSAXParser();

                    InputSource source = new InputSource(new StringReader(xml));
                    saxParser.parse(source, this);

                    // True only means the reply parsed; the server's own outcome is in
                    // resp.result.
                    return true;
                }
            }
        } catch (Exception e) {
            // Any network, decryption or parse error drops the partly filled response.
            this.resp = null;
            LogUtil.e(e);
        } finally {
            HttpClient.close(response);
        }

        return false;
    }

    public UserLoginResp getResult() {
        return resp;
    }

    // 忽略外部实体，不读取外部资源
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        return new InputSource(new StringReader(""));
    }

    // 开始节点
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Pushes onto the stack of open elements, which endElement pops, so nesting stays
        // balanced.
        elements.add(localName);
        // Only the root element's attributes are read, matched ignoring case. managedWeb is read
        // even though the sample above omits it, and absent attributes leave their fields
        // untouched.
        if (qName.equalsIgnoreCase("root")) {

            for (int i = 0; i < attributes.getLength(); i++) {
                String attr = attributes.getQName(i);
                String value = attributes.getValue(i);
                if (attr.equalsIgnoreCase("result")) {
                    this.resp.result = Tools.toInt(value);

                } else if (attr.equalsIgnoreCase("session")) {
                    this.resp.session = value;
                } else if (attr.equalsIgnoreCase("lastLogin")) {
                    this.resp.lastLogin = Tools.toDate(value);
                } else if (attr.equalsIgnoreCase("stopdate")) {
                    this.resp.stopDate = Tools.toDate(value);
                } else if (attr.equalsIgnoreCase("yourip")) {
                    this.resp.yourip = value;

                } else if (attr.equalsIgnoreCase("account")) {
                    this.resp.account = value;
                } else if (attr.equalsIgnoreCase("password")) {
                    this.resp.password = value;

                } else if (attr.equalsIgnoreCase("vpnAccount")) {
                    this.resp.vpnAccount = value;
                } else if (attr.equalsIgnoreCase("vpnPassword")) {
                    this.resp.vpnPassword = value;

                } else if (attr.equalsIgnoreCase("phoneNum")) {
                    this.resp.phoneNum = value;
                } else if (attr.equalsIgnoreCase("isocode")) {
                    this.resp.isoCode = value;
                } else if (attr.equalsIgnoreCase("telcode")) {
                    this.resp.telCode = value;

                } else if (attr.equalsIgnoreCase("managedWeb")) {
                    this.resp.managedWeb = Tools.toBool(value);
                }
            }
        }
    }

    // 结束节点
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Pops the entry pushed by the matching startElement.
        elements.remove(elements.size() - 1);
    }
}
