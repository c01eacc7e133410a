/*
 * Posts a MakeV2ray request for remoteIp, and optionally bridgeIp, together with the app, device,
 * login session and client address held in shared Variable state. The decrypted XML reply is
 * parsed with this object as SAX handler. startElement copies root attributes into a fresh
 * MakeV2RayResp, characters gathers the root's text into its data buffer, and endElement replaces
 * that text with its Base64-decoded form once root closes. Servers are tried in order, and the
 * first parsed reply ends the loop whatever its result code.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings.Constant;
import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.MakeV2RayResp;
import com.lorvezo.vpn.utils.Base64;
import com.lorvezo.vpn.utils.DateUtil;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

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

public class MakeV2Ray extends DefaultHandler {

    public SAXParserFactory factory = SAXParserFactory.newInstance();

    /**
     * Open-element stack; characters reads its top to tell whether text belongs directly to root.
     */
    public List<String> elements = null;

    /**
     * Null until a reply is being parsed, and set back to null on any exception.
     */
    public MakeV2RayResp result = null;

    public boolean doSubmit(String remoteIp, String bridgeIp) {
        return doSubmit(Variable.webServer, remoteIp, bridgeIp);
    }

    public boolean doSubmit(List<WebServer> webServers, String remoteIp, String bridgeIp) {

        if (webServers == null || webServers.size() < 1)
            return false;

        for (WebServer ws : webServers) {
            // The first server that returns a decoded reply wins; the server's own status is in
            // getResult().result.
            if (doSubmit(ws.getUrl(), remoteIp, bridgeIp))
                return true;
        }
        return false;
    }

    public boolean doSubmit(String url, String remoteIp, String bridgeIp) {

        result = null;

        // Both url and remoteIp must be non-empty; bridgeIp may be empty or null.
        if (StringUtil.isEmpty(url, remoteIp))
            return false;

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(url);
        stringBuffer.append("/Win/1.0/MakeV2ray");

        FormBody.Builder bodyBuilder = new FormBody.Builder();

        bodyBuilder.add("domain", Tools.toString(Variable.appDomain));
        bodyBuilder.add("version", Tools.toString(Variable.appVersion));
        bodyBuilder.add("deviceId", Tools.toString(Variable.deviceId));
        bodyBuilder.add("platform", Tools.toString(Constant.appPlatform));
        bodyBuilder.add("terminal", Tools.toString(Variable.terminal));
        bodyBuilder.add("language", Tools.toString(Variable.language));
        bodyBuilder.add("account", Tools.toString(Variable.account));
        bodyBuilder.add("password", Tools.toString(Variable.password));
        bodyBuilder.add("session", Tools.toString(Variable.session));
        bodyBuilder.add("isoCode", Tools.toString(Variable.isoCode));
        bodyBuilder.add("clientIp", Tools.toString(Variable.publicIp));
        bodyBuilder.add("obscure", Tools.toString(Variable.obscure));

        bodyBuilder.add("remoteIp", Tools.toString(remoteIp));
        // An empty bridgeIp is left out of the form entirely rather than sent as a blank field.
        if (StringUtil.notEmpty(bridgeIp))
            bodyBuilder.add("bridgeIp", Tools.toString(bridgeIp));

        boolean res = false;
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
                    this.elements = new ArrayList<String>();
                    // Must exist before parsing starts, since startElement, characters and
                    // endElement write into it without null checks.
                    this.result = new MakeV2RayResp();
                    // Keep external entities out of the parsed response
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.newSAXParser().parse(new InputSource(new StringReader(xmlData)), this);
                    // True even when the result attribute reports a failure; that code is left in
                    // result.result.
                    res = true;
                }
            }
        } catch (Exception ex) {
            // Drops any partly filled response, so a parse error does not expose half-read fields.
            result = null;
            LogUtil.e(ex);
        } finally {
            HttpClient.close(response);
        }

        return res;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        this.elements.add(qName);

        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {

                String pName = attributes.getQName(i);
                String value = attributes.getValue(i);

                // Attribute names match without regard to case; names not listed here are ignored.
                if (pName.equalsIgnoreCase("result")) {
                    result.result = Tools.toInt(value);
                } else if (pName.equalsIgnoreCase("timeZone")) {
                    result.timeZone = Tools.toInt(value);
                } else if (pName.equalsIgnoreCase("serverTime")) {
                    // serverTime arrives in UTC and is stored as local time via
                    // DateUtil.utcToLocal with this pattern.
                    result.serverTime = DateUtil.utcToLocal(value, "yyyy-MM-dd HH:mm:ss");
                } else if (pName.equalsIgnoreCase("app")) {
                    result.app = value;
                } else if (pName.equalsIgnoreCase("session")) {
                    result.session = value;
                } else if (pName.equalsIgnoreCase("remoteIp")) {
                    result.remoteIp = value;
                } else if (pName.equalsIgnoreCase("remotePort")) {
                    result.remotePort = Tools.toInt(value);
                } else if (pName.equalsIgnoreCase("bridgeIp")) {
                    result.bridgeIp = value;
                } else if (pName.equalsIgnoreCase("bridgePort")) {
                    result.bridgePort = Tools.toInt(value);
                }
            }
        }
    }

    public MakeV2RayResp getResult() {
        return result;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // the root's text may come in several pieces: decode it once it is whole
        if ("root".equalsIgnoreCase(name)) {
            String c = result.data.toString();
            result.data.setLength(0);
            // new String(byte[]) uses the platform default charset. Example: 'aG' and 'k='
            // arriving in two characters calls build 'aGk=', which decodes to 'hi'.
            result.data.append(new String(Base64.decode(c)));
        }
        // Popped after the root check so the stack still matches the document for later events.
        this.elements.remove(this.elements.size() - 1);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // Only text whose innermost open element is root is kept; inside a child of root the child
        // is on top and its text is skipped.
        String tag = elements.get(elements.size() - 1);
        if ("root".equalsIgnoreCase(tag)) {
            result.data.append(ch, start, length);
        }
    }
}
