/*
 * Asks a web server to run its GetPassword action for an account and phone number. It posts a form
 * of app and device fields plus those two values. Servers are tried in list order until one gives
 * a successful HTTP reply whose body decrypts to non-empty text. That text is parsed as XML with
 * this object as the SAX handler, and the root element's result attribute becomes the value
 * returned by getResult. Every call overwrites that shared field.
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

public class GetPassword extends DefaultHandler {

    /**
     * One factory is kept per instance and has its features set again before every parse.
     */
    public SAXParserFactory factory = SAXParserFactory.newInstance();

    /**
     * Stack of open element names, pushed in startElement and popped in endElement; a new list is
     * made before each parse.
     */
    public List<String> elements = null;

    /**
     * Server result code; -1 when no reply was parsed, the request failed, or the root carried no
     * result attribute.
     */
    public int result;

    public boolean doSubmit(String account, String phoneNum) {
        // Uses the configured server list held in Variable.webServer.
        return doSubmit(Variable.webServer, account, phoneNum);
    }

    public boolean doSubmit(List<WebServer> webServers, String account, String phoneNum) {

        if (webServers == null || webServers.size() < 1)
            return false;

        // Stops at the first server whose call returns true. True only means a reply was decoded
        // and parsed, not that result shows success, so a parsed failure code also ends the loop.
        for (WebServer ws : webServers) {
            if (doSubmit(ws.getUrl(), account, phoneNum))
                return true;
        }
        return false;
    }

    public boolean doSubmit(String url, String account, String phoneNum) {

        // Reset first so a value left from an earlier call or server is never returned after this
        // one fails.
        result = -1;

        if (StringUtil.isEmpty(url))
            return false;

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(url);
        stringBuffer.append("/Win/1.0/GetPassword");

        FormBody.Builder bodyBuilder = new FormBody.Builder();

        bodyBuilder.add("domain", Tools.toString(Variable.appDomain));
        bodyBuilder.add("version", Tools.toString(Variable.appVersion));
        bodyBuilder.add("deviceId", Tools.toString(Variable.deviceId));
        bodyBuilder.add("platform", Tools.toString(Constant.appPlatform));
        bodyBuilder.add("terminal", Tools.toString(Variable.terminal));
        bodyBuilder.add("language", Tools.toString(Variable.language));
        bodyBuilder.add("account", Tools.toString(account));
        bodyBuilder.add("phoneNum", Tools.toString(phoneNum));

        boolean res = false;
        Response response = null;

        try {

            FormBody bodyForm = bodyBuilder.build();

            Request.Builder builder = new Request.Builder();

            builder.post(bodyForm);
            builder.url(stringBuffer.toString());

            Request request = builder.build();

            response = HttpClient.execute(request);
            // A non-2xx reply skips parsing and returns false with result still -1.
            if (response.isSuccessful()) {
                String cryData = response.body().string();
                // The body must be decrypted with the shared key before it reads as XML; an empty
                // outcome counts as failure.
                String xmlData = DesBase64.decrypt(Variable.CRYPT_KEY, cryData);

                if (StringUtil.notEmpty(xmlData)) {
                    this.elements = new ArrayList<String>();
                    // Keep external entities out of the parsed response
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.newSAXParser().parse(new InputSource(new StringReader(xmlData)), this);
                    // Set only after the parse completes; a SAX error jumps to the catch and
                    // leaves res false.
                    res = true;
                }
            }
        } catch (Exception ex) {
            result = -1;
            LogUtil.e(ex);
        } finally {
            // Runs on success and failure alike, handing the response, possibly null, to
            // HttpClient.close even when parsing throws.
            HttpClient.close(response);
        }

        return res;
    }

    public int getResult() {
        return this.result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // qName is pushed so the list mirrors the nesting: inside <root><item> it holds [root,
        // item].
        this.elements.add(qName);

        // Only attributes of an element named root, in any letter case, are read; other elements
        // are tracked but ignored.
        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {

                String pName = attributes.getQName(i);
                String value = attributes.getValue(i);

                if (pName.equalsIgnoreCase("result")) {
                    // If result appears more than once, the last value wins.
                    this.result = Tools.toInt(value);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Pops the element opened most recently; balanced start and end events keep the list from
        // being empty here.
        this.elements.remove(this.elements.size() - 1);
    }
}
