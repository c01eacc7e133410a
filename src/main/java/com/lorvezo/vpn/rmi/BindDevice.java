/*
 * Registers a push token with a web server by posting app, device, account and push-channel
 * details as a form and reading a result code from the decrypted XML reply. The overloads without
 * a URL try each configured server in order until one reports success. Parsing uses this object as
 * SAX handler, so startElement writes straight into the result field. doSubmit returns true only
 * when that field ends up as 0.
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
 *	绑定设备
 */
public class BindDevice extends DefaultHandler {

	public SAXParserFactory	factory	= SAXParserFactory.newInstance();
	public List<String>		elements	= null;
	/**
	 * Starts at -1, so on a fresh instance a reply without a root result attribute counts as
	 * failure.
	 */
	public int				result		= -1;

	public BindDevice() {

	}

	public boolean doSubmit(String pushToken) {
		return doSubmit(Settings.Variable.webServer, pushToken);
	}

	/**
	 * Servers are tried in order and the first true ends the loop. A null or empty list gives
	 * false.
	 */
	public boolean doSubmit(List<WebServer> ls, String pushToken) {

		if (ls == null || ls.size() < 1) return false;

		for (WebServer ws : ls) {
			if (doSubmit(ws.getUrl(), pushToken)) return true;
		}

		return false;
	}

	public boolean doSubmit(String webServer, String pushToken) {
		// Nothing is sent when the server URL or the token is empty.
		if (StringUtil.isEmpty(webServer, pushToken)) return false;

		StringBuffer buffer = new StringBuffer();

		buffer.append(webServer);
		buffer.append("/IOS/1.0/BindDevice");

		FormBody.Builder bd = new FormBody.Builder();
		bd.add("domain", Tools.toString(Settings.Variable.appDomain));
		bd.add("version", Tools.toString(Settings.Variable.appVersion));
		bd.add("deviceId", Tools.toString(Settings.Variable.deviceId));
		bd.add("platform", Tools.toString(Settings.Constant.appPlatform));
		bd.add("channel", Tools.toString(Settings.Variable.pushChannel));
		bd.add("terminal", Tools.toString(Settings.Variable.terminal));
		bd.add("account", Tools.toString(Settings.Variable.account));
		bd.add("pushToken", Tools.toString(pushToken));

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
				// An empty decrypted body is treated as failure. The finally block still closes
				// the response on this early return.
				if (StringUtil.isEmpty(xml)) return false;

				// Created before each parse because startElement pushes onto it.
				elements = new ArrayList<String>();
				factory.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
				// Success requires the server's result attribute to be exactly 0.
				return this.result == 0;
			}
		} catch (Exception e) {
			// Errors from the request, the decryption or the parse are logged and fall through to
			// return false.
			LogUtil.e(e);
		} finally {
			HttpClient.close(response);
		}
		return false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		elements.add(localName);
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
