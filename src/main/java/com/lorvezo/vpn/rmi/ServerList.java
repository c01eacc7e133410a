/*
 * Fetches the server and node list. doSubmit() tries each configured web server in turn, and
 * doSubmit(String) posts the app and device fields, decrypts the reply with DesBase64 and runs a
 * SAX parse with this object as the handler. The parse callbacks build a ServiceListResp in
 * result: startElement reads the root attributes and opens a server or node, and endElement files
 * each finished node into the current server and each finished server into the private, traffic or
 * public slot. Parse state lives in the instance fields, so an instance can run only one parse at
 * a time, and getResult reflects only the last doSubmit call.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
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

public class ServerList extends DefaultHandler {

    public SAXParserFactory factory = SAXParserFactory.newInstance();
    /**
     * Stack of open tag names. startElement pushes onto it and endElement pops from it, and it is
     * recreated before each parse.
     */
    public List<String> elements = null;
    public ServiceListResp result = null;

    /**
     * The server element being read. A node start tag reads its code, name and type, and
     * endElement adds the finished node to this server's list.
     */
    public ServiceListResp.Server server = null;
    public NodeBase node = null;
    /**
     * Each node start tag takes the next value as its index, which is stored on the public node.
     * This counter and serverIndex, which counts private, traffic and server start tags, are not
     * reset by doSubmit, so they keep counting across calls on the same instance.
     */
    public int nodeIndex = 0;
    public int serverIndex = 0;


    /**
     * Tries each configured web server in list order and stops at the first whose request yields a
     * parsed result. Returns false when the list is null or empty, or when every server fails.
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
        // Cleared first, so a failed or empty reply leaves getResult null rather than the previous
        // call's list.
        result  = null;
        StringBuffer url = new StringBuffer();
        Response response = null;

        url.append(webServer).append("/Win/1.0/ServerList");

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("domain", Tools.toString(Settings.Variable.appDomain));
        formBuilder.add("version" ,Tools.toString(Settings.Variable.appVersion));
        formBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBuilder.add("platform", Tools.toString(Settings.Constant.appPlatform));
        formBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBuilder.add("language", Tools.toString(Settings.Variable.language));
        // The account field is sent only when an account is set; otherwise the form simply lacks
        // it.
        if(StringUtil.notEmpty(Settings.Variable.account)){
            formBuilder.add("account", Tools.toString(Settings.Variable.account));
        }

        try{
            FormBody formBody = formBuilder.build();
            Request.Builder build = new Request.Builder();
            build.post(formBody);
            build.url(url.toString());
            // The two numbers are passed to HttpClient.execute. The other requests in this package
            // use the overload without them.
            response = HttpClient.execute(build.build(), 30, 60);

            if(response.isSuccessful()){
                String httpResp = response.body().string();
                httpResp = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, httpResp); //解密
                // An empty decrypted reply leaves success false and result null, so doSubmit()
                // moves on to the next server.
                if(StringUtil.notEmpty(httpResp)){
                    // Both are recreated before parsing because the callbacks below write into
                    // them. parse drives startElement and endElement synchronously, so result is
                    // complete when parse returns.
                    this.elements = new ArrayList<String>();
                    this.result = new ServiceListResp();
                    javax.xml.parsers.SAXParser parser = factory.newSAXParser();
                    InputSource input = new InputSource();
                    input.setCharacterStream(new StringReader(httpResp));
                    parser.parse(input, this);
                    success = true;
                }
            }
        }catch(Exception e){
            // Any failure, including a SAX error partway through, discards the partly built
            // result, so callers get null instead of a half-filled list.
            LogUtil.e(e);
            success = false;
            this.result = null;
        }finally {
            HttpClient.close(response);
        }
        return success;
    }

    public ServiceListResp getResult(){
        return this.result;
    }

    /**
     * Returning an empty source rather than null matters: with null, the parser would open the
     * systemId itself.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // external entities are never loaded
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // Pushed before any branch so that endElement, which always pops, keeps the stack balanced
        // for every element, known or not.
        this.elements.add(qName);

        // Tag and attribute names are matched case-insensitively throughout.
        if(qName.equalsIgnoreCase("root")){
            String attrName = null;
            for(int i=0; i<attributes.getLength(); i++ ){
                attrName = attributes.getQName(i);
                String value = attributes.getValue(i);
                if(attrName.equalsIgnoreCase("result")){
                    this.result.result = Tools.toInt(value);
                }else if(attrName.equalsIgnoreCase("route")){
                    this.result.routeVer = Tools.toInt(value);
                }else if(attrName.equalsIgnoreCase("isocode")){
                    this.result.isoCode = value;
                }
            }

        }else if(qName.equalsIgnoreCase("private")){

            // No attributes are read for private and traffic elements. Their type comes from the
            // tag, and their name and code stay unset.
            this.server = new ServiceListResp.Server();
            serverIndex++;
            this.server.type = ServiceListResp.ServerType.plivate;
        }else if(qName.equalsIgnoreCase("traffic")){

            this.server = new ServiceListResp.Server();
            serverIndex++;
            this.server.type = ServiceListResp.ServerType.traffic;

        }else if(qName.equalsIgnoreCase("server")){

            this.server = new ServiceListResp.Server();
            serverIndex ++;
            String attrName = null;
            for(int i=0; i<attributes.getLength(); i++ ){
                attrName = attributes.getQName(i);
                String value = attributes.getValue(i);

                if(attrName.equalsIgnoreCase("name")){

                    this.server.name = value;

                }else if(attrName.equalsIgnoreCase("type")){

                    // An unknown type such as "foo" drops the server. server becomes null and the
                    // loop stops, so its node children are skipped by the null check on the node
                    // branch and endElement returns early. Nothing from that element reaches
                    // result.
                    if("domestic".equalsIgnoreCase(value)){
                        this.server.type = ServiceListResp.ServerType.domestic;
                    }else if("overseas".equalsIgnoreCase(value)){
                        this.server.type = ServiceListResp.ServerType.overseas;
                    }else if("private".equalsIgnoreCase(value)){
                        this.server.type = ServiceListResp.ServerType.plivate;
                    }else{
                        this.server = null;
                        break;
                    }
                }else if(attrName.equalsIgnoreCase("code")){

                    this.server.code = value;

                }
            }

        }else if(qName.equalsIgnoreCase("node") && this.server != null){

            // Both node shapes are filled from the same attributes because the server type decides
            // which one is kept. node starts as the public one and inherits code, group (the
            // server name) and type from the current server.
            ServiceListResp.PublicNode publicNode = new ServiceListResp.PublicNode();
            ServiceListResp.PrivateNode privateNode = new ServiceListResp.PrivateNode();

            this.node = publicNode;
            // nodeIndex advances for every node, including nodes that end up private, so the
            // indexes on public nodes can skip numbers.
            this.node.index = nodeIndex++;
            this.node.code = this.server.code;
            this.node.group = this.server.name;
            this.node.type = this.server.type;
            // privateNode gets group and type but not the server's code, so its code comes only
            // from a node code attribute.
            privateNode.group = this.server.name;
            privateNode.type = this.server.type;

            String attrName = null;
            for(int i=0; i<attributes.getLength(); i++ ){
                attrName = attributes.getQName(i);
                String value = attributes.getValue(i);

                if(attrName.equalsIgnoreCase("ip")){

                    // Empty values are skipped so inherited fields stay in place. For example, an
                    // empty code attribute keeps the server's code on the public node.
                    if(StringUtil.notEmpty(value)){
                        privateNode.ipAddr = value;
                        this.node.ipAddr = value;
                    }

                }else if(attrName.equalsIgnoreCase("name")){

                    if(StringUtil.notEmpty(value)){
                        privateNode.name = value;
                        this.node.name = value;
                    }

                }else if(attrName.equalsIgnoreCase("comment")){

                    if(StringUtil.notEmpty(value)){
                        privateNode.comment = value;
                        this.node.comment = value;
                    }

                }else if(attrName.equalsIgnoreCase("expire")){

                    // expire is kept only on the private node. load, pingHost, pingPort and
                    // bridgeable go only to the public node, because node still points to
                    // publicNode during this loop.
                    privateNode.setExpire(Tools.toLong(value));

                }else if(attrName.equalsIgnoreCase("code")){

                    if(StringUtil.notEmpty(value)){
                        privateNode.code = value;
                        this.node.code = value;
                    }

                }else if(attrName.equalsIgnoreCase("load")){

                    this.node.load = Tools.toInt(value);

                }else if(attrName.equalsIgnoreCase("pingHost")){

                    if(StringUtil.notEmpty(value)){
                        publicNode.setPingHost(value);
                    }

                }else if(attrName.equalsIgnoreCase("pingPort")){

                    publicNode.setPingPort(Tools.toInt(value));

                }else if(attrName.equalsIgnoreCase("bridgeable")){

                    publicNode.setBridgeable(Tools.toBool(value));
                }
            }

            // For a plivate server the private node replaces the public one, so it carries no
            // index or load. For example, a node inside private with ip and expire becomes a
            // PrivateNode holding those two values plus group and type.
            if(this.server.type == ServiceListResp.ServerType.plivate){
                this.node = privateNode;
            }

        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // The pop comes before the null check so the stack stays balanced even while a dropped
        // server's children are being skipped.
        this.elements.remove(this.elements.size() - 1);

        if(this.server == null) return;

        // Appends the node opened by the matching start tag to the current server's node list.
        if("node".equalsIgnoreCase(qName)){

            this.server.node.add(this.node);

        }else if("private".equalsIgnoreCase(qName)){

            // Each private or traffic element replaces any earlier one, so only the last one in
            // the reply is kept.
            this.result.privateServer = this.server;

        }else if("traffic".equalsIgnoreCase(qName)){

            this.result.trafficServer = this.server;

        }else if("server".equalsIgnoreCase(qName)){

            // A server element whose type attribute was private also lands in privateServer,
            // replacing a private element read earlier. Any other server is appended to
            // publicServer in document order.
            if(this.server.type == ServiceListResp.ServerType.plivate){
                this.result.privateServer = this.server;
            }else{
                this.result.publicServer.add(this.server);
            }

        }

    }

}
