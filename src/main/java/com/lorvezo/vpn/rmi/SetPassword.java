/*
 * Changes the account password. doSubmit(oldpwd, newpwd) tries each configured web server until
 * one returns a usable reply, and the per-server overload posts the account with both passwords,
 * decrypts the reply and SAX-parses it with this object as handler. startElement reads the root
 * element's result attribute into result, which getResult returns. A true return only means a
 * reply was parsed, so callers check getResult for the server's code.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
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

public class SetPassword extends DefaultHandler {
    public SAXParserFactory factory = SAXParserFactory.newInstance();
    public List<String> elements = null;
    /**
     * -1 means no code was read. It is set before each request and after any failure, and it stays
     * -1 when the reply's root element has no result attribute.
     */
    public int result = -1;


    /**
     * Stops at the first server that answered with a parseable reply, whatever code that reply
     * carried. Returns false when no server is configured or none answered.
     */
    public boolean doSubmit(String oldpwd, String newpwd){
        if(Settings.Variable.webServer == null) return false;
        if(Settings.Variable.webServer.size() < 1) return false;
        for(WebServer ws : Settings.Variable.webServer){
            if(doSubmit(ws.getUrl(), oldpwd, newpwd)){
                return true;
            }
        }

        return false;
    }

    public boolean doSubmit(String webServer, String oldpwd, String newpwd){
        boolean success = false;
        this.result = -1;

        // Returns before any request is made when StringUtil.isEmpty reports the account or the
        // passwords empty; result then stays -1.
        if(StringUtil.isEmpty(
                Settings.Variable.account,
                oldpwd, newpwd)) return false;

        StringBuffer url = new StringBuffer();
        Response response = null;

        url.append(webServer).append("/Win/1.0/SetPassword");

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("domain", Tools.toString(Settings.Variable.appDomain));
        formBuilder.add("version" ,Tools.toString(Settings.Variable.appVersion));
        formBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBuilder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        formBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBuilder.add("language", Tools.toString(Settings.Variable.language));
        formBuilder.add("account", Tools.toString(Settings.Variable.account));
        formBuilder.add("oldpwd", Tools.toString(oldpwd));
        formBuilder.add("newpwd", Tools.toString(newpwd));

        try{
            FormBody formBody = formBuilder.build();
            Request.Builder build = new Request.Builder();
            build.post(formBody);
            build.url(url.toString());
            response = HttpClient.execute(build.build());

            // A non-success HTTP status or an empty decrypted body leaves success false and result
            // -1, so the next server is tried.
            if(response.isSuccessful()){
                String httpResp = response.body().string();
                httpResp = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, httpResp); //解密
                if(StringUtil.notEmpty(httpResp)){
                    // Recreated because startElement pushes every tag name into it. This class
                    // does not override endElement, so nothing is popped.
                    this.elements = new ArrayList<String>();

                    javax.xml.parsers.SAXParser parser = factory.newSAXParser();
                    InputSource input = new InputSource();
                    input.setCharacterStream(new StringReader(httpResp));
                    parser.parse(input, this);
                    success = true;
                }
            }
        }catch(Exception e){
            // A parse error after the root element was read would leave a code in result, so it is
            // reset to -1 here.
            this.result = -1;
            LogUtil.e(e);
        }finally {
            HttpClient.close(response);
        }
        return success;
    }

    public int getResult(){
        return this.result;
    }

    /**
     * An empty source, unlike null, stops the parser from opening the systemId on its own.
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

        // Only the root element matters here; other elements and attributes are ignored.
        if(qName.equalsIgnoreCase("root")){
            String attrName = null;
            for(int i=0; i<attributes.getLength(); i++ ){
                attrName = attributes.getQName(i);
                String value = attributes.getValue(i);
                if(attrName.equalsIgnoreCase("result")){
                    this.result = Tools.toInt(value);
                }
            }

        }

    }
}
