/*
 * Fetches the purchasable packages, their kinds, private hosts and payment channels from the
 * platform web servers, and turns the encrypted XML reply into a PackageResp. The no-argument
 * doSubmit tries each configured server in order until one call succeeds with a result. The host
 * overload builds the URL and form, posts it, decrypts the body and parses it with this object as
 * the SAX handler. Each kind, package, host or channel tag becomes one new entity, appended in
 * document order to the matching list in result, while elements tracks the open tags. Since result
 * and elements are instance fields, one instance should serve one request at a time.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PackageKind;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.entity.PrivateHost;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.PackageResp;
import com.lorvezo.vpn.utils.Base64;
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
 * 获取套餐列表的工具类.
 */
public class GetPackage extends DefaultHandler {
    public SAXParserFactory factory = SAXParserFactory.newInstance();

    public List<String> elements = null;

    /**
     * Set to null at the start of each call and on any exception, and created only when a reply
     * decrypts to non-empty text, so a non-null value means the last call returned true.
     */
    public PackageResp result = null;

    /**
     * 获取套餐列表的检查信息.
     *
     * @return 成功后返回true，否则返回false.
     */
    public boolean doSubmit() {
        // A null or empty server list returns false before any request.
        List<WebServer> webServer = Settings.Variable.webServer;
        if (webServer == null) return false;
        if (webServer.size() < 1) return false;

        for (WebServer s : Settings.Variable.webServer) {
            // Stops at the first server whose call succeeds; result then holds that server's
            // lists.
            if (doSubmit(s.getUrl()) && result != null) return true;
        }

        return false;
    }

    /**
     * 获取套餐列表的检查信息.
     *
     * @param host 套餐接口的服务器地址
     * @return 成功后返回true，否则返回false.
     */
    public boolean doSubmit(String host) {
        // Cleared first so a failed call cannot expose lists from an earlier one.
        result = null;
        boolean rc = false;
        if (StringUtil.isEmpty(host)) {
            return false;
        }
        StringBuffer url = new StringBuffer(host);
        // One trailing slash is dropped, so "abc/" and "abc" both give "abc/AOS/1.0/GetPackage".
        if (host.endsWith("/")) url.deleteCharAt(url.length() - 1);
        url.append("/AOS/1.0/GetPackage");

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("domain", Tools.toString(Settings.Variable.appDomain));
        builder.add("version", Tools.toString(Settings.Variable.appVersion));
        builder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        builder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        builder.add("terminal", Tools.toString(Settings.Variable.terminal));
        builder.add("language", Tools.toString(Settings.Variable.language));
        builder.add("account", Tools.toString(Settings.Variable.account));
        // isoCode and clientIp come from Settings, so the server sees whatever values were stored
        // there before this call.
        builder.add("isoCode", Tools.toString(Settings.Variable.isoCode));
        builder.add("clientIp", Tools.toString(Settings.Variable.publicIp));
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
                // Empty decrypted text counts as failure; the new PackageResp is created only
                // after this check, right before parsing fills it.
                if (StringUtil.notEmpty(str)) {
                    elements = new ArrayList<String>();
                    result = new PackageResp();
                    factory.newSAXParser().parse(new InputSource(new StringReader(str)), this);
                    rc = true;
                }
            }
        } catch (Exception e) {
            // A parse error midway discards whatever entities were already added.
            result = null;
            LogUtil.e(e);
        } finally {
            HttpClient.close(response);
        }

        return rc;
    }

    /**
     * 返回平台检查的结果.
     *
     * @return 返回平台检查的结果.
     */
    public PackageResp getResult() {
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
        // Pushed first for every tag so the pop in endElement stays balanced.
        elements.add(qName);

        // Tag names are compared without regard to case and without regard to nesting, so a
        // package tag at any depth is collected. Unlisted attributes are ignored, and missing ones
        // keep the entity's default.
        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String n = attributes.getQName(i);
                String v = attributes.getValue(i);

                if (n.equalsIgnoreCase("result")) {
                    // The root result code is read as a long here.
                    result.result = Tools.toLong(v);
                }
            }
        } else if (qName.equalsIgnoreCase("kind")) {
            PackageKind kind = new PackageKind();
            for (int i = 0; i < attributes.getLength(); i++) {
                String n = attributes.getQName(i);
                String v = attributes.getValue(i);

                if (n.equalsIgnoreCase("id")) {
                    // Kind ids are read as bytes, the same type used for each package's kind
                    // attribute.
                    kind.setId(Tools.toByte(v));
                } else if (n.equalsIgnoreCase("name")) {
                    kind.setName(Tools.toString(v));
                } else if (n.equalsIgnoreCase("ishot")) {
                    kind.setHot(Tools.toBool(v));
                }
            }
            // Added after all attributes are read, so a kind tag with no attributes still yields
            // an entry with defaults, and duplicate tags produce duplicate entries.
            result.kinds.add(kind);
        } else if (qName.equalsIgnoreCase("package")) {
            PackageItem item = new PackageItem();
            for (int i = 0; i < attributes.getLength(); i++) {
                String n = attributes.getQName(i);
                String v = attributes.getValue(i);

                if (n.equalsIgnoreCase("id")) {
                    item.setId(Tools.toString(v));
                } else if (n.equalsIgnoreCase("kind")) {
                    item.setKind(Tools.toByte(v));
                } else if (n.equalsIgnoreCase("purchase")) {
                    item.setPurchase(Tools.toString(v));
                } else if (n.equalsIgnoreCase("subscribe")) {
                    item.setSubscribe(Tools.toString(v));
                } else if (n.equalsIgnoreCase("quantity")) {
                    item.setQuantity(Tools.toLong(v));
                } else if (n.equalsIgnoreCase("units")) {
                    item.setUnits(Tools.toInt(v));
                } else if (n.equalsIgnoreCase("hotFlag")) {
                    item.setHotFlag(Tools.toBool(v));
                } else if (n.equalsIgnoreCase("name")) {
                    item.setName(Tools.toString(v));
                } else if (n.equalsIgnoreCase("description")) {
                    item.setDesc(Tools.toString(v));
                } else if (n.equalsIgnoreCase("price")) {
                    // Price is parsed as a double, and its currency arrives in a separate
                    // attribute.
                    item.setPrice(Tools.toDouble(v));
                } else if (n.equalsIgnoreCase("validUnit")) {
                    item.setValidUnit(Tools.toByte(v));
                } else if (n.equalsIgnoreCase("validValue")) {
                    item.setValidValue(Tools.toLong(v));
                } else if (n.equalsIgnoreCase("currency")) {
                    // Currency is trimmed so padding in the attribute is not carried into the
                    // stored code.
                    item.setCurrency(Tools.toString(v).trim());
                }
            }
            result.items.add(item);
        } else if (qName.equalsIgnoreCase("host")) {
            // Each host tag describes one private host, with a price per billing period and a
            // priority.
            PrivateHost host = new PrivateHost();
            for (int i = 0; i < attributes.getLength(); i++) {
                String n = attributes.getQName(i);
                String v = attributes.getValue(i);

                if (n.equalsIgnoreCase("id")) {
                    host.setId(Tools.toString(v));
                } else if (n.equalsIgnoreCase("location")) {
                    host.setLocation(Tools.toString(v));
                } else if (n.equalsIgnoreCase("isoCode")) {
                    host.setIsoCode(Tools.toString(v));
                } else if (n.equalsIgnoreCase("monthly")) {
                    // monthly, quarterly, semiannually and yearly are each parsed as a double
                    // price.
                    host.setMonthly(Tools.toDouble(v));
                } else if (n.equalsIgnoreCase("quarterly")) {
                    host.setQuarterly(Tools.toDouble(v));
                } else if (n.equalsIgnoreCase("semiannually")) {
                    host.setSemiannually(Tools.toDouble(v));
                } else if (n.equalsIgnoreCase("yearly")) {
                    host.setYearly(Tools.toDouble(v));
                } else if (n.equalsIgnoreCase("priority")) {
                    host.setPriority(Tools.toInt(v));
                } else if (n.equalsIgnoreCase("currency")) {
                    host.setCurrency(Tools.toString(v).trim());
                } else if (n.equalsIgnoreCase("desc")) {
                    host.setDesc(Tools.toString(v));
                }
            }
            result.hosts.add(host);
        } else if (qName.equalsIgnoreCase("channel")) {
            PayChannel channel = new PayChannel();
            for (int i = 0; i < attributes.getLength(); i++) {
                String n = attributes.getQName(i);
                String v = attributes.getValue(i);

                if (n.equalsIgnoreCase("id")) {
                    channel.setId(Tools.toString(v));
                } else if (n.equalsIgnoreCase("payName")) {
                    channel.setPayName(Tools.toString(v));
                } else if (n.equalsIgnoreCase("payCode")) {
                    channel.setPayCode(Tools.toString(v));
                } else if (n.equalsIgnoreCase("imgName")) {
                    channel.setImgName(Tools.toString(v));
                } else if (n.equalsIgnoreCase("isoCode")) {
                    channel.setIsoCode(Tools.toString(v));
                } else if (n.equalsIgnoreCase("gateway")) {
                    channel.setGateway(Tools.toString(v));
                } else if (n.equalsIgnoreCase("config")) {
                    // config arrives as Base64; it is decoded to bytes and then turned into a
                    // String using the platform default charset.
                    if (v != null) {
                        channel.setConfig(new String(Base64.decode(v)));
                    }
                }
            }
            // Each channel is added even when some of its attributes are missing.
            result.channels.add(channel);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Pops the name pushed by the matching startElement, so the stack is empty again when root
        // closes.
        elements.remove(elements.size() - 1);
    }
}
