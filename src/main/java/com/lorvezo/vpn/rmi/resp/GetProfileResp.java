/*
 * Profile reply with a result code, a support site and lists of web domains, mail servers and web
 * servers.
 */
package com.lorvezo.vpn.rmi.resp;

import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;

import java.util.ArrayList;
import java.util.List;

public class GetProfileResp {
    public int result;
    public String supportSite;
    /**
     * The lists start empty, so readers can iterate them even when the reply has none. The getters
     * return these same lists, not copies, so changes through a getter change the reply.
     */
    public List<WebDomain> webDomain = new ArrayList<>();
    public List<MailServer> mailServer = new ArrayList<>();
    public List<WebServer> webServer = new ArrayList<>();

    public void setResult(int result) {
        this.result = result;
    }

    public void setSupportSite(String supportSite) {
        this.supportSite = supportSite;
    }

    public List<WebDomain> getWebDomain() {
        return webDomain;
    }

    public List<MailServer> getMailServer() {
        return mailServer;
    }

    public List<WebServer> getWebServer() {
        return webServer;
    }
}
