/*
 * Posts a purchase request to the StripeSource endpoint. doSubmit tries each configured web
 * server, and the per-server overload checks the inputs, posts the purchase fields, decrypts the
 * reply and SAX-parses it with this object as handler. startElement copies the root element's
 * result, data, url and native attributes into a StripeSourceResp, which getResult returns, and
 * endElement only keeps the tag stack in step.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.StripeSourceResp;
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

public class StripeSource extends DefaultHandler {
    public SAXParserFactory factory = SAXParserFactory.newInstance();
    public List<String> elements = null;
    /**
     * Filled during parsing. It is null when no reply was parsed or the last request failed.
     */
    public StripeSourceResp result = null;


    /**
     * sku, channel, kind, total and append are passed unchanged to each server. Returns true at
     * the first server whose reply was parsed into a result.
     */
    public boolean doSubmit(String sku, String channel, byte kind, int total, boolean append){
        if(Settings.Variable.webServer == null) return false;
        if(Settings.Variable.webServer.size() < 1) return false;
        for(WebServer ws : Settings.Variable.webServer){
            if(doSubmit(ws.getUrl(), sku, channel, kind, total, append)){
                if(result != null){
                    return true;
                }
            }
        }

        return false;
    }

    public boolean doSubmit(String webServer, String sku, String channel, byte kind, int total, boolean append){
        boolean success = false;
        this.result  = null;

        // total is clamped to at least 1 before sending, so 0 and -3 both go out as 1.
        if(total < 1){
            total = 1;
        }

        // A missing server URL, sku, account or channel, as judged by StringUtil.isEmpty, returns
        // false with no request sent and result null.
        if(StringUtil.isEmpty(
                webServer,
                sku,
                Settings.Variable.account,
                channel
        )) return false;

        StringBuilder url = new StringBuilder(webServer);
        // One trailing slash is dropped so the path joins cleanly: "host/" gives
        // "host/AOS/1.0/StripeSource" instead of a double slash.
        if(webServer.endsWith("/")) url.deleteCharAt(url.length() - 1);
        url.append("/AOS/1.0/StripeSource");
        Response response = null;


        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("domain", Tools.toString(Settings.Variable.appDomain));
        formBuilder.add("version" ,Tools.toString(Settings.Variable.appVersion));
        formBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBuilder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        formBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBuilder.add("language", Tools.toString(Settings.Variable.language));
        // kind 4 sends sku under vpsMarket; every other kind sends it as packageId.
        if(kind == 4){
            formBuilder.add("vpsMarket", Tools.toString(sku));
        }else{
            formBuilder.add("packageId", Tools.toString(sku));
        }
        formBuilder.add("account", Tools.toString(Settings.Variable.account));
        formBuilder.add("channel", Tools.toString(channel));
        formBuilder.add("total", Tools.toString(total));
        // The boolean travels as "1" or "0".
        formBuilder.add("append", append ? "1" : "0");

        try{
            FormBody formBody = formBuilder.build();
            Request.Builder build = new Request.Builder();
            build.post(formBody);
            build.url(url.toString());

            response = HttpClient.execute(build.build());

            // A non-success status or an empty decrypted body leaves result null, so the outer
            // loop moves on.
            if(response.isSuccessful()){
                String httpResp = response.body().string();
                httpResp = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, httpResp); //解密
                if(StringUtil.notEmpty(httpResp)){
                    this.elements = new ArrayList<String>();
                    // result must exist before parse because startElement writes straight into its
                    // fields.
                    this.result = new StripeSourceResp();
                    javax.xml.parsers.SAXParser parser = factory.newSAXParser();
                    InputSource input = new InputSource();
                    input.setCharacterStream(new StringReader(httpResp));
                    parser.parse(input, this);
                    success = true;
                }
            }
        }catch(Exception e){
            LogUtil.e(e);
            success = false;
            // Any failure discards the partly filled result.
            this.result = null;
        }finally {
            HttpClient.close(response);
        }
        return success;
    }

    public StripeSourceResp getResult(){
        return this.result;
    }

    /**
     * Returning an empty source, not null, keeps the parser from resolving the systemId itself.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // external entities are never loaded
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        this.elements.add(qName);

        if(qName.equalsIgnoreCase("root")){
            String attrName = null;
            for(int i=0; i<attributes.getLength(); i++ ){
                attrName = attributes.getQName(i);
                String value = attributes.getValue(i);
                if(attrName.equalsIgnoreCase("result")){
                    // result is read as a long here, unlike the int codes of the other requests.
                    // data and url are trimmed of surrounding whitespace.
                    this.result.result = Tools.toLong(value);
                }else if(attrName.equalsIgnoreCase("data")){
                    this.result.data = Tools.toString(value).trim();
                }else if(attrName.equalsIgnoreCase("url")){
                    this.result.url = Tools.toString(value).trim();
                }else if(attrName.equalsIgnoreCase("native")){
                    this.result.isNative = Tools.toBool(value);
                }
            }

        }

    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Pops the tag pushed by startElement so the stack mirrors the open elements.
        this.elements.remove(this.elements.size() - 1);
    }

}
