/*
 * Posts a trade request for a package and channel to a web server and parses the decrypted XML
 * reply into an AlipayTradeResp. The overloads without a server URL fall back to the configured
 * server list and try each server in turn until one call succeeds. The single-server doSubmit
 * builds the form from Settings.Variable values and decrypts the body with CRYPT_KEY. It then runs
 * a SAX parse with this object as handler, so startElement fills the resp field that getResult
 * returns. The resp and elements fields are reused on every call.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.AlipayTradeResp;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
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

/**
 *	支付宝充值
 */
public class AlipayTrade extends DefaultHandler {

	public SAXParserFactory	factory		= SAXParserFactory.newInstance();
	/**
	 * Stack of open element names: startElement pushes and endElement pops. It must be created
	 * before parsing, or the first push has no list to add to.
	 */
	public List<String>		elements	= null;
	public AlipayTradeResp	resp;

	public AlipayTrade() {

	}

	public boolean doSubmit(String packageId, String channel) {
		return doSubmit(Settings.Variable.webServer, packageId, channel);
	}

	/**
	 * Servers are tried in list order and the loop stops at the first true. For example, if the
	 * first of three servers fails and the second succeeds, the third is never contacted. A null
	 * or empty list yields false.
	 */
	public boolean doSubmit(List<WebServer> ls, String packageId, String channel) {

		if (ls == null || ls.size() < 1) return false;

		for (WebServer ws : ls) {
			if (doSubmit(ws.getUrl(), packageId, channel)) return true;
		}

		return false;
	}

	public boolean doSubmit(String webServer, String packageId, String channel) {
		// Cleared first, so a rejected or failed call leaves getResult returning null rather than
		// the previous reply.
		this.resp = null;
		if (StringUtil.isEmpty(webServer, packageId, Settings.Variable.account)) return false;

		String account = Settings.Variable.account;

		StringBuilder url = new StringBuilder(webServer);
		if (webServer.endsWith("/")) url.deleteCharAt(url.length() - 1);
		url.append("/AOS/1.0/AlipayTrade");

		FormBody.Builder bd = new FormBody.Builder();
		bd.add("domain", Tools.toString(Settings.Variable.appDomain));
		bd.add("version", Tools.toString(Settings.Variable.appVersion));
		bd.add("deviceId", Tools.toString(Settings.Variable.deviceId));
		bd.add("platform", Tools.toString(Settings.Constant.appPlatform));
		bd.add("account", Tools.toString(account));
		bd.add("channel", Tools.toString(channel));
		bd.add("packageId", Tools.toString(packageId));
		Response response = null;
		try {
			FormBody body = bd.build();
			Request.Builder builder = new Request.Builder();
			builder.post(body);
			builder.url(url.toString());
			response = HttpClient.execute(builder.build());

			if (response.isSuccessful()) {

				String outxml = response.body().string();
				outxml = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, outxml);
				if (StringUtil.isEmpty(outxml)) return false;

				// resp must exist before parsing because startElement writes into its fields.
				resp = new AlipayTradeResp();
				elements = new ArrayList<String>();
				factory.newSAXParser().parse(new InputSource(new StringReader(outxml)), this);
				// True only means a reply was parsed. The server's own result code is in
				// getResult().result.
				return true;
			}
		} catch (Exception e) {
			// Discards any partly filled response, so callers see null instead of half-parsed
			// data.
			resp = null;
		} finally {
			HttpClient.close(response);
		}
		return false;
	}

	public AlipayTradeResp getResult() {
		return this.resp;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		elements.add(localName);
		// Only attributes on the root element are read, matched case-insensitively. result is
		// parsed as a long; data and url are trimmed strings.
		if (qName.equalsIgnoreCase("root")) {
			int size = attributes.getLength();
			for (int i = 0; i < size; i++) {
				String name = attributes.getQName(i);
				String value = attributes.getValue(i);
				if (name.equalsIgnoreCase("result")) {
					resp.result = Tools.toLong(value);
				} else if (name.equalsIgnoreCase("data")) {
					resp.data = Tools.toString(value).trim();
				} else if (name.equalsIgnoreCase("url")) {
					resp.url = Tools.toString(value).trim();
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		elements.remove(elements.size() - 1);
	}
}
