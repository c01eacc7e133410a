/*
 * Queries web servers through the GetReview endpoint, trying each entry of Variable.webServer in
 * order until one reply is decrypted and parsed. The request carries app, device, channel and
 * package fields but no language or account. Parsing runs with this object as SAX handler, which
 * copies the root element's result attribute into resp for getResult.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings.Constant;
import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.entity.WebServer;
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

public class GetReview extends DefaultHandler {

    /**
     * Kept for the object's lifetime; its features are applied again before each parse.
     */
    public SAXParserFactory factory = SAXParserFactory.newInstance();
    /**
     * Stack of open element names, rebuilt per parse and kept balanced by startElement and
     * endElement.
     */
    public List<String> elements = null;

    /**
     * -1 means no parsed result: it starts that way, is reset at each call, and is restored on any
     * exception.
     */
    public int resp = -1;

    public boolean doSubmit() {

        if (Variable.webServer == null)
            return false;

        if (Variable.webServer.size() < 1)
            return false;

        for (WebServer ws : Variable.webServer) {
            // Stops at the first server whose reply parses, whatever resp it carries. A server
            // that throws, answers with a non-2xx status or yields an empty body lets the loop
            // move on.
            if (doSubmit(ws.getUrl()))
                return true;
        }
        return false;
    }

    public boolean doSubmit(String url) {

        // Cleared so a failure here cannot report the code from a previous server.
        resp = -1;

        if (StringUtil.isEmpty(url))
            return false;

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(url);
        // This request uses a different path prefix from the other calls in this package.
        stringBuffer.append("/IOS/1.0/GetReview");

        FormBody.Builder bodyBuilder = new FormBody.Builder();

        bodyBuilder.add("domain", Tools.toString(Variable.appDomain));
        bodyBuilder.add("version", Tools.toString(Variable.appVersion));
        bodyBuilder.add("deviceId", Tools.toString(Variable.deviceId));
        bodyBuilder.add("platform", Tools.toString(Constant.appPlatform));
        bodyBuilder.add("channel", Tools.toString(Variable.appChannel));
        bodyBuilder.add("terminal", Tools.toString(Variable.terminal));
        bodyBuilder.add("package", Tools.toString(Variable.appPackage));

        boolean res = false;
        Response response = null;

        try {

            FormBody bodyForm = bodyBuilder.build();

            Request.Builder builder = new Request.Builder();

            builder.post(bodyForm);
            builder.url(stringBuffer.toString());

            Request request = builder.build();

            response = HttpClient.execute(request);

            // A non-2xx status returns false without touching resp.
            if (response.isSuccessful()) {
                String cryData = response.body().string();
                String xmlData = DesBase64.decrypt(Variable.CRYPT_KEY, cryData);

                // An empty decrypt result skips parsing and the call fails.
                if (!StringUtil.isEmpty(xmlData)) {
                    this.elements = new ArrayList<String>();
                    // Keep external entities out of the parsed response
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.newSAXParser().parse(new InputSource(new StringReader(xmlData)), this);
                    res = true;
                }
            }
        } catch (Exception ex) {
            // Network, decryption and malformed-document errors all end here. resp goes back to -1
            // even if root was already read before the parser failed.
            resp = -1;
            LogUtil.e(ex);
        } finally {
            HttpClient.close(response);
        }

        return res;
    }

    public int getResult() {
        return this.resp;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // localName is pushed here; endElement pops only by position, so the stored string does
        // not affect the stack depth.
        this.elements.add(localName);

        // The root check itself uses qName, compared without regard to case.
        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {

                String pName = attributes.getQName(i);
                String value = attributes.getValue(i);

                if (pName.equalsIgnoreCase("result")) {
                    // What a missing or non-numeric value becomes is decided by Tools.toInt.
                    this.resp = Tools.toInt(value);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        this.elements.remove(this.elements.size() - 1);
    }
}
