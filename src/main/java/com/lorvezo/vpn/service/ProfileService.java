/*
 * Fetches a profile holding web servers, web domains, mail servers and a support site, and stores
 * it. getFromWeb asks each web server in turn until one answers, and getFromGithub downloads the
 * file named by the PROFILE_URL app metadata, decodes it with DesBase64 and the shared key, then
 * parses it. save puts an accepted profile into SQLite and the shared Variable fields and stamps
 * the time, and convert turns domains into web servers.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.parser.ProfileParser;
import com.lorvezo.vpn.rmi.GetProfile;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class ProfileService {

    public static ProfileService instance;

    public synchronized static ProfileService getInstance() {
        if (instance == null)
            instance = new ProfileService();

        return instance;
    }

    public GetProfileResp getFromWeb(List<WebServer> webServer) {
        if (webServer == null) return null;
        for (WebServer server : webServer) {
            GetProfile profile = new GetProfile();
            // A failed submit moves on to the next server; a null list, an empty one or all
            // failures give null.
            if (profile.doSubmit(server.getUrl())) {
                return profile.getResult();
            }
        }
        return null;
    }

    public List<WebServer> convert(List<WebDomain> webDomain) {
        List<WebServer> list = new ArrayList<>();
        if (webDomain == null) return list;
        for (WebDomain domain : webDomain) {
            WebServer server = new WebServer(domain.getUrl());
            // Ports are copied only when the URL does not start with http.
            if (!domain.url.startsWith("http")) {
                server.setHttpPort(domain.getHttpPort());
                server.setHttpsPort(domain.getHttpsPort());
            }
            list.add(server);
        }
        return list;
    }

    public GetProfileResp getFromGithub() {
        String url = AppUtil.getMetaData(Variable.context, "PROFILE_URL");
        if (StringUtil.isEmpty(url)) return null;
        Response response = null;
        try {
            response = HttpClient.execute(new Request.Builder().url(url).build());
            // A non-2xx reply gives null; any thrown error, including a failed decode or parse, is
            // logged and gives null.
            if (response.isSuccessful()) {
                String xml = DesBase64.decrypt(Variable.CRYPT_KEY, response.body().string());
                return new ProfileParser().doParser(xml);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            HttpClient.close(response);
        }
        return null;
    }

    public boolean save(GetProfileResp resp) {
        // A missing profile or a non-zero result code changes nothing stored.
        if (resp == null || resp.result != 0) {
            return false;
        }
        Variable.sqLite.saveWebServer(resp.getWebServer());
        Variable.sqLite.saveWebDomain(resp.getWebDomain());
        Variable.sqLite.saveMailServer(resp.getMailServer());
        Variable.webServer = resp.getWebServer();
        Variable.webDomain = resp.getWebDomain();
        Variable.mailServer = resp.getMailServer();
        // An empty support site keeps the current one.
        if (StringUtil.notEmpty(resp.supportSite)) {
            Variable.supportSite = resp.supportSite;
        }
        Variable.config.setDate("GetProfileTime", new Date());
        return true;
    }
}
