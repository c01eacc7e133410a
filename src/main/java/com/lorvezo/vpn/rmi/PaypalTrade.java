/*
 * Requests a PayPal order for a package from the configured web servers and parses the decrypted
 * XML reply into a PaypalTradeResp holding order id, amount, currency, merchant name and policy
 * links. The two-argument doSubmit passes the global server list to the list overload, which tries
 * each URL in order through the per-server doSubmit until one succeeds. The per-server call posts
 * the form, decrypts the body and SAX-parses it with this object as the handler. resp and elements
 * are therefore created before parse is called, because the callbacks write into both.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.PaypalTradeResp;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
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

public class PaypalTrade extends DefaultHandler {

    /**
     * Reset to null at the start of each attempt and on any exception, so after a failed call
     * getResult returns null.
     */
    public PaypalTradeResp resp;
    public SAXParserFactory factory = SAXParserFactory.newInstance();
    public List<String> elements = null;

    public boolean doSubmit(String packageId, String channel) {
        return doSubmit(Settings.Variable.webServer, packageId, channel);
    }

    /**
     * Lets callers supply their own server list; a null or empty list returns false without
     * sending any request.
     */
    public boolean doSubmit(List<WebServer> webServerList, String packageId, String channel) {
        if(webServerList != null && webServerList.size() >= 1) {
            for(WebServer webServer : webServerList) {
                if(doSubmit(webServer.getUrl(), packageId, channel)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean doSubmit(String serverUrl, String packageId, String channel) {
        boolean flag = false;
        resp = null;
        String account = Settings.Variable.account;
        // A missing server URL, package id, channel or global account returns false with no
        // request sent.
        if(StringUtil.isEmpty(serverUrl, packageId, account, channel)) return flag;

        StringBuilder buffer = new StringBuilder(serverUrl);
        // Removes one trailing slash, so host/ becomes host/IOS/1.0/PaypalTrade.
        if(serverUrl.endsWith("/")) buffer.deleteCharAt(buffer.length() - 1);
        buffer.append("/IOS/1.0/PaypalTrade");
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("domain", Tools.toString(Settings.Variable.appDomain));
        builder.add("version", Tools.toString(Settings.Variable.appVersion));
        builder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        builder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        builder.add("terminal", Tools.toString(Settings.Variable.terminal));
        builder.add("language", Tools.toString(Settings.Variable.language));
        builder.add("account", Tools.toString(account));
        builder.add("packageId", Tools.toString(packageId));
        builder.add("channel", Tools.toString(channel));
        Response response = null;
        try {
            FormBody body = builder.build();
            Request.Builder request = new Request.Builder();
            request.post(body);
            request.url(buffer.toString());
            response = HttpClient.execute(request.build());
            if(response.isSuccessful()) {
                String ret = response.body().string();
                String xml = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, ret);
                // An empty decrypted payload leaves flag false, so the list loop falls through to
                // the next server.
                if(!StringUtil.isEmpty(xml)) {
                    resp = new PaypalTradeResp();
                    elements = new ArrayList<String>();
                    factory.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
                    // True means a reply was parsed, not that the order was accepted; resp.result
                    // carries the server's verdict.
                    flag = true;
                }
            }
        } catch(Exception e) {
            // Any failure in the request, decryption or parse discards a partly filled resp, so
            // callers never see half-read fields.
            resp = null;
        } finally {
            HttpClient.close(response);
        }
        return flag;
    }

    public PaypalTradeResp getResult() {
        return resp;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        // external entities are never loaded
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        elements.add(localName);
        // Only root elements, matched case-insensitively, are read; each known attribute fills one
        // resp field and unknown ones are ignored.
        if (qName.equalsIgnoreCase("root")) {
            for(int i = 0; i < attributes.getLength(); i++) {
                String field = attributes.getQName(i);
                String value = attributes.getValue(i);
                if(field.equalsIgnoreCase("result")) {
                    // result and amount are converted to numbers through Tools; every other field
                    // keeps the raw attribute text.
                    resp.result = Tools.toLong(value);
                } else if(field.equalsIgnoreCase("orderId")) {
                    resp.orderId = value;
                } else if(field.equalsIgnoreCase("privacyPolicyUrl")) {
                    resp.privacyPolicyUrl = value;
                } else if(field.equalsIgnoreCase("userAgreementUrl")) {
                    resp.userAgreementUrl = value;
                } else if(field.equalsIgnoreCase("merchantName")) {
                    resp.merchantName = value;
                } else if(field.equalsIgnoreCase("amount")) {
                    resp.amount = Tools.toDouble(value);
                } else if(field.equalsIgnoreCase("currency")) {
                    resp.currency = value;
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Pops the name pushed by the matching startElement, keeping elements equal to the path of
        // open elements.
        elements.remove(elements.size() - 1);
    }

}
