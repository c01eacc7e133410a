/*
 * Checks for an app upgrade. doSubmit() tries each configured web server, and doSubmit(String)
 * posts the app and device fields plus isoCode, decrypts the reply and SAX-parses it with this
 * object as handler. startElement copies the root element's result, url, force and version
 * attributes into an UpgradeResp through its setters, and getResult returns it, while endElement
 * only pops the tag stack. Unlike the password and payment requests, no account is sent.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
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

public class Upgrade extends DefaultHandler {

    public SAXParserFactory factory = SAXParserFactory.newInstance();
    public List<String> elements = null;
    /**
     * Null until a reply is parsed, and reset to null at the start of each request and on any
     * failure.
     */
    public UpgradeResp result = null;

    /**
     * Returns true at the first server whose reply was decrypted and parsed. Returns false if the
     * list is null or empty or every server fails.
     */
    public boolean doSubmit(){
        if(Settings.Variable.webServer == null) return false;
        if(Settings.Variable.webServer.size() < 1) return false;
        for(WebServer ws : Settings.Variable.webServer){
            if(doSubmit(ws.getUrl())){
                if(result != null){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean doSubmit(String webServer){
        boolean success = false;
        // Reset first so a failed call cannot leave the previous server's answer in place.
        this.result  = null;
        StringBuffer url = new StringBuffer();
        Response response = null;

        url.append(webServer).append("/Win/1.0/Upgrade");

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("domain", Tools.toString(Settings.Variable.appDomain));
        formBuilder.add("version" ,Tools.toString(Settings.Variable.appVersion));
        formBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBuilder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        formBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBuilder.add("language", Tools.toString(Settings.Variable.language));
        formBuilder.add("isoCode", Tools.toString(Settings.Variable.isoCode));

        try{
            FormBody formBody = formBuilder.build();
            Request.Builder build = new Request.Builder();
            build.post(formBody);
            build.url(url.toString());
            response = HttpClient.execute(build.build());

            // A non-success status or an empty decrypted body keeps success false and result null,
            // so the next server is tried.
            if(response.isSuccessful()){
                String httpResp = response.body().string();
                httpResp = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, httpResp); //解密
                if(StringUtil.notEmpty(httpResp)){
                    this.elements = new ArrayList<String>();
                    // Created before parse because the callbacks write into it. Attributes absent
                    // from the root element leave those fields as the new UpgradeResp set them.
                    this.result = new UpgradeResp();
                    javax.xml.parsers.SAXParser parser = factory.newSAXParser();
                    InputSource input = new InputSource();
                    input.setCharacterStream(new StringReader(httpResp));
                    parser.parse(input, this);
                    success = true;
                }
            }
        }catch(Exception e){
            // Any exception, including a malformed reply partway through parsing, drops the
            // partial result.
            this.result = null;
            LogUtil.e(e);
        }finally {
            HttpClient.close(response);
        }
        return success;
    }

    public UpgradeResp getResult(){
        return this.result;
    }

    /**
     * An empty source rather than null keeps the parser from opening the systemId itself.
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
                    this.result.setResult(Tools.toInt(value));
                }else if(attrName.equalsIgnoreCase("url")){
                    this.result.setUrl(Tools.toString(value));
                }else if(attrName.equalsIgnoreCase("force")){
                    this.result.setForce(Tools.toBool(value));
                }else if(attrName.equalsIgnoreCase("version")){
                    this.result.setVersion(Tools.toDouble(value));
                }
            }

        }

    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Pops the tag pushed in startElement so the stack stays in step with the open elements.
        this.elements.remove(this.elements.size() - 1);
    }
}
