/*
 * Binds a phone number to the current account by posting the number and an authorization code to a
 * web server, then parses the decrypted XML reply into a BindPhoneResp. The overloads without a
 * URL try the configured servers in order until one call succeeds. The single-server doSubmit
 * clears result, sends the form, then runs a SAX parse with this object as handler, so
 * startElement fills in the result code and phone number. getResult returns that object, or null
 * after any failure.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.BindPhoneResp;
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
 *	绑定手机
 */
public class BindPhone extends DefaultHandler {

	public SAXParserFactory	factory		= SAXParserFactory.newInstance();
	public List<String>		elements	= null;
	/**
	 * Holds the last parsed reply. It is null before any call, after a rejected call and after an
	 * exception.
	 */
	public BindPhoneResp	result;

	public BindPhone() {

	}

	public boolean doSubmit(String phonenum, String authcode) {
		return doSubmit(Settings.Variable.webServer, phonenum, authcode);
	}

	/**
	 * Servers are tried in list order and the first success stops the loop. A null or empty list
	 * gives false.
	 */
	public boolean doSubmit(List<WebServer> ls, String phonenum, String authcode) {

		if (ls == null || ls.size() < 1) return false;

		for (WebServer ws : ls) {
			if (doSubmit(ws.getUrl(), phonenum, authcode)) return true;
		}

		return false;
	}

	public boolean doSubmit(String webServer, String phonenum, String authcode) {
		this.result = null;
		// phonenum and authcode go through this check, so they are added to the form without
		// Tools.toString.
		if (StringUtil.isEmpty(webServer, phonenum, authcode)) return false;

		StringBuffer buffer = new StringBuffer();
		buffer.append(webServer);
		buffer.append("/AOS/1.0/BindPhone");

		FormBody.Builder bd = new FormBody.Builder();
		bd.add("domain", Tools.toString(Settings.Variable.appDomain));
		bd.add("version", Tools.toString(Settings.Variable.appVersion));
		bd.add("deviceId", Tools.toString(Settings.Variable.deviceId));
		bd.add("platform", Tools.toString(Settings.Constant.appPlatform));
		bd.add("terminal", Tools.toString(Settings.Variable.terminal));
		bd.add("language", Tools.toString(Settings.Variable.language));
		bd.add("account", Tools.toString(Settings.Variable.account));
		bd.add("phoneNum", phonenum);
		bd.add("authcode", authcode);

		Response response = null;
		try {
			FormBody body = bd.build();
			Request.Builder builder = new Request.Builder();
			builder.post(body);
			builder.url(buffer.toString());
			response = HttpClient.execute(builder.build());

			if (response.isSuccessful()) {

				String oxml = response.body().string();
				oxml = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, oxml);
				// Only a non-empty decrypted body is parsed. Otherwise the method falls through to
				// false with result still null.
				if (StringUtil.notEmpty(oxml)) {
					this.result = new BindPhoneResp();
					this.elements = new ArrayList<String>();
					factory.newSAXParser().parse(new InputSource(new StringReader(oxml)), this);
					// True means a reply was parsed. Whether the binding succeeded is in
					// getResult().result.
					return true;
				}
			}
		} catch (Exception e) {
			// Drops any partly filled reply before logging, so getResult gives null after an
			// error.
			this.result = null;
			LogUtil.e(e);
		} finally {
			HttpClient.close(response);
		}
		return false;
	}

	public BindPhoneResp getResult() {
		return this.result;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Tracks open elements by qualified name. endElement pops the last entry, so the list
		// length matches the nesting depth.
		elements.add(qName);
		// Only attributes on the root element are read, case-insensitively: result as an int and
		// phoneNum as a string.
		if (qName.equalsIgnoreCase("root")) {
			int size = attributes.getLength();
			for (int i = 0; i < size; i++) {
				String name = attributes.getQName(i);
				String value = attributes.getValue(i);
				if (name.equalsIgnoreCase("result")) {
					result.result = Tools.toInt(value);
				} else if (name.equalsIgnoreCase("phoneNum")) {
					result.phoneNum = Tools.toString(value);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		elements.remove(elements.size() - 1);
	}

}
