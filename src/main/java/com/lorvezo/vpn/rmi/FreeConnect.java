/*
 * Asks a web server for a free connection for the current account and session. It posts app and
 * device details and reads a result code from the decrypted XML reply. The no-argument doSubmit
 * walks the configured server list until one server reports success. Parsing uses this object as
 * SAX handler, so startElement writes into result, and a call succeeds only when that value is 0.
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

/**
 *	免费节点链接
 */
public class FreeConnect extends DefaultHandler {

	public SAXParserFactory	factory		= SAXParserFactory.newInstance();
	public List<String>		elements	= null;
	/**
	 * Starts at -1, so on a fresh instance a reply without a root result attribute counts as
	 * failure.
	 */
	public int				result		= -1;

	public FreeConnect() {

	}

	/**
	 * Returns false for a null or empty server list. Otherwise the servers are tried in order and
	 * the first success stops the loop.
	 */
	public boolean doSubmit() {
		List<WebServer> ls = Settings.Variable.webServer;
		if (ls == null) {
			return false;
		}

		if (ls.size() < 1) {
			return false;
		}

		for (WebServer ws : Settings.Variable.webServer) {
			if (doSubmit(ws.getUrl())) {
				return true;
			}
		}
		return false;
	}

	public boolean doSubmit(String webServer) {
		StringBuffer buffer = new StringBuffer();

		buffer.append(webServer);
		buffer.append("/Win/1.0/FreeConnect");

		FormBody.Builder bd = new FormBody.Builder();
		bd.add("domain", Tools.toString(Settings.Variable.appDomain));
		bd.add("version", Tools.toString(Settings.Variable.appVersion));
		bd.add("deviceId", Tools.toString(Settings.Variable.deviceId));
		bd.add("platform", Tools.toString(Settings.Constant.appPlatform));
		bd.add("terminal", Tools.toString(Settings.Variable.terminal));
		bd.add("language", Tools.toString(Settings.Variable.language));
		bd.add("account", Tools.toString(Settings.Variable.account));
		// The stored session is sent along with the account.
		bd.add("session", Tools.toString(Settings.Variable.session));

		Response response = null;
		try {
			FormBody body = bd.build();
			Request.Builder builder = new Request.Builder();
			builder.post(body);
			builder.url(buffer.toString());
			response = HttpClient.execute(builder.build());

			if (response.isSuccessful()) {

				String xml = response.body().string();
				xml = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, xml);
				// An empty decrypted body ends the call with false. The finally block still closes
				// the response.
				if (!StringUtil.notEmpty(xml)) {
					return false;
				}

				// Created fresh before each parse because startElement pushes onto it.
				this.elements = new ArrayList<String>();
				factory.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
				// Only an exact 0 from the server counts as success.
				return this.result == 0;
			}
		} catch (Exception e) {
			// Errors from the request, the decryption or the parse are logged and end in false.
			LogUtil.e(e);
		} finally {
			HttpClient.close(response);
		}
		return false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		this.elements.add(qName);
		// Only attributes on the root element are read, and the result name is matched
		// case-insensitively.
		if (qName.equalsIgnoreCase("root")) {
			int size = attributes.getLength();
			for (int i = 0; i < size; i++) {
				String name = attributes.getQName(i);
				String value = attributes.getValue(i);
				if (name.equalsIgnoreCase("result")) {
					result = Tools.toInt(value);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		elements.remove(elements.size() - 1);
	}

}
