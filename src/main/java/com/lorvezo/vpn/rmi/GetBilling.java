/*
 * Posts a billing query for the current VPN session to the platform web servers and turns the
 * encrypted XML reply into a GetBillingResp. The list overload tries the servers in order and
 * stops at the first host whose single-host call succeeds. That call builds the form from Settings
 * values, posts it, decrypts the body with DesBase64 and uses this same object as the SAX handler.
 * Parsing writes straight into the result and elements fields, so one instance should run only one
 * request at a time.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;
import com.lorvezo.vpn.utils.DateUtil;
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
 * 获取流量计费信息的扩展工具类.
 */
public class GetBilling extends DefaultHandler {
    public SAXParserFactory factory = SAXParserFactory.newInstance();

    /**
     * Stack of open element names, recreated before each parse. startElement pushes and endElement
     * pops, so it holds the path to the current tag.
     */
    public List<String> elements = null;

    /**
     * Set to null at the start of every call and again on any exception, and created only when a
     * reply decrypts to non-empty text, so a non-null value means the last call returned true.
     */
    public GetBillingResp result = null;

    /**
     * 获取平台的检查信息.
     *
     * @param isStarted  是否开启VPN
     * @param session    会话标识
     * @param remoteHost vpn服务器地址
     * @return 成功后返回true，否则返回false.
     */
    public boolean doSubmit(boolean isStarted, String session, String remoteHost) {
        return doSubmit(Settings.Variable.webServer, isStarted, session, remoteHost);
    }

    /**
     * Tries each server in list order and returns true on the first success, leaving result filled
     * from that server; a null or empty list returns false without sending anything.
     */
    public boolean doSubmit(List<WebServer> servers, boolean isStarted, String session, String remoteHost) {
        if (servers == null) return false;
        if (servers.size() < 1) return false;

        for (WebServer s : servers) {
            if (doSubmit(s.getUrl(), isStarted, session, remoteHost)) return true;
        }

        return false;
    }

    /**
     * 获取平台的检查信息.
     *
     * @param host       平台的服务器地址
     * @param isStarted  是否开启VPN
     * @param session    会话标识
     * @param remoteHost vpn服务器地址
     * @return 成功后返回true，否则返回false.
     */
    public boolean doSubmit(String host, boolean isStarted, String session, String remoteHost) {
        // Cleared first so a failed call never leaves the previous reply visible through
        // getResult.
        result = null;
        boolean rc = false;
        Response response = null;
        // A started tunnel must report which VPN server it is on; without that address no request
        // is sent.
        if (isStarted && StringUtil.isEmpty(remoteHost)) {
            return false;
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("domain", Tools.toString(Settings.Variable.appDomain));
        builder.add("version", Tools.toString(Settings.Variable.appVersion));
        builder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        builder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        builder.add("terminal", Tools.toString(Settings.Variable.terminal));
        builder.add("language", Tools.toString(Settings.Variable.language));
        builder.add("account", Tools.toString(Settings.Variable.account));
        builder.add("password", Tools.toString(Settings.Variable.password));
        builder.add("clientIp", Tools.toString(Settings.Variable.publicIp));
        builder.add("protocol", Tools.toString(Settings.Constant.vpnProtocol));
        // remoteIp and session are added only when present, so a stopped client may omit both.
        if (StringUtil.notEmpty(remoteHost)) {
            builder.add("remoteIp", remoteHost);
        }
        if (StringUtil.notEmpty(session)) {
            builder.add("session", session);
        }
        builder.add("rands", Tools.toString(System.currentTimeMillis()));
        builder.add("connected", (isStarted) ? "1" : "0");
        try {
            FormBody fb = builder.build();

            Request.Builder rb = new Request.Builder();
            rb.post(fb);
            rb.url(host + "/Win/1.0/GetBilling");

            response = HttpClient.execute(rb.build());
            // A non-2xx status falls through with rc false and result null.
            if (response.isSuccessful()) {
                String str = response.body().string();
                str = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, str);
                // An empty decrypted body also counts as failure; result and elements are created
                // only after this check, just before parsing fills them.
                if (StringUtil.notEmpty(str)) {
                    elements = new ArrayList<String>();
                    result = new GetBillingResp();
                    factory.newSAXParser().parse(new InputSource(new StringReader(str)), this);
                    rc = true;
                }
            }
        } catch (Exception e) {
            // Any error while sending, decrypting or parsing discards a partly filled result.
            result = null;
            LogUtil.e(e);
        } finally {
            // Runs on every path, including when execute threw and response is still null.
            HttpClient.close(response);
        }

        return rc;
    }

    /**
     * 返回提交结果.
     *
     * @return 返回提交结果.
     */
    public GetBillingResp getResult() {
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
        // Pushed before any check so that endElement's pop stays matched for every tag, not just
        // root.
        elements.add(qName);

        // Only the root tag's attributes are read. Names match without regard to case, unknown
        // names are skipped, and a missing attribute keeps GetBillingResp's default.
        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String n = attributes.getQName(i);
                String v = attributes.getValue(i);

                if (n.equalsIgnoreCase("result")) {
                    result.result = Tools.toInt(v);
                } else if (n.equalsIgnoreCase("timeZone")) {
                    result.timeZone = Tools.toInt(v);
                } else if (n.equalsIgnoreCase("serverTime")) {
                    // serverTime arrives as UTC text in yyyy-MM-dd HH:mm:ss form, and DateUtil
                    // stores it as a local Date.
                    java.util.Date s = DateUtil.utcToLocal(v, "yyyy-MM-dd HH:mm:ss");
                    result.serverTime = s;
                } else if (n.equalsIgnoreCase("traffic")) {
                    result.traffic = Tools.toDouble(v);
                } else if (n.equalsIgnoreCase("duration")) {
                    result.duration = Tools.toLong(v);
                } else if (n.equalsIgnoreCase("bridgeTime")) {
                    result.bridgeTime = Tools.toLong(v);
                } else if (n.equalsIgnoreCase("billingType")) {
                    result.billingType = Tools.toInt(v);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Removes the last pushed name; SAX pairs each end with its start, so the list is empty
        // again once root closes.
        elements.remove(elements.size() - 1);
    }
}
