/*
 * Turns a profile XML string into a GetProfileResp through SAX callbacks. doParser resets the
 * shared resp and elements fields, then runs a parser with this object as the handler, so
 * startElement fills resp as each element opens. Attributes are matched by name ignoring case, and
 * unknown names are skipped. Because the result lives in instance fields, one instance handles one
 * parse at a time.
 */
package com.lorvezo.vpn.parser;

import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 代理配置信息解析
 */
public class ProfileParser extends DefaultHandler {
	/**
	 * Shared by every doParser call on this instance; the entity features are set on it on each
	 * call before a parser is created.
	 */
	public SAXParserFactory factory = SAXParserFactory.newInstance();
	
	/**
	 * Qualified name of every element seen, in document order; recreated on each parse.
	 */
	public List<String> elements = null;
	public GetProfileResp resp;
	
	public GetProfileResp doParser(String xml) {
		// Cleared first so an earlier result is not returned when the input is empty.
		resp = null;
		
		if ( StringUtil.isEmpty(xml) ) 
			return null;
		elements = new ArrayList<String>();
		resp = new GetProfileResp();
		try {
			// Profile data needs no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}catch( Exception e) {
			// parser does not support these features
		}
		// Any parser creation or parse failure, including malformed XML, yields null rather than a
		// partly filled resp.
		try {
			javax.xml.parsers.SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource( new StringReader(xml)), this);
			return resp;
		}catch( Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		elements.add(name);
		// Element names are compared ignoring case, so <Root> and <ROOT> both match, and each
		// repeated matching element adds its own entry.
		if ( name.equalsIgnoreCase("root") ) {
			for( int i = 0; i < attributes.getLength(); i++) {
				String attrName = attributes.getQName(i);
				String value = attributes.getValue(i);
				if( attrName.equalsIgnoreCase("result")) {
					// result and supportSite are read only from the root element; supportSite is
					// trimmed, and a null value leaves that field unset.
					resp.setResult(Tools.toInt(value));
				}else if ( attrName.equalsIgnoreCase("supportSite")) {
					if ( value != null ) {
						resp.setSupportSite( value.trim() );
					}
				}
			}
		}else if( name.equalsIgnoreCase("domain")) {
			for( int i = 0; i < attributes.getLength(); i++) {
				String attrName = attributes.getQName(i);
				String value = attributes.getValue(i);
				if( attrName.equalsIgnoreCase("url") ) {
					// Each url attribute becomes one WebDomain, so a domain element without url
					// adds nothing.
					WebDomain domain = new WebDomain( value );
					resp.getWebDomain().add( domain );
				}
			}
		}else if( name.equalsIgnoreCase("mail")) {
			// A MailServer is added for every mail element even when none of its attributes match,
			// leaving its fields at their defaults.
			MailServer mail = new MailServer();
			for( int i =0; i < attributes.getLength(); i++) {
				String attrName = attributes.getQName(i);
				String value = attributes.getValue(i);
				
				if( attrName.equalsIgnoreCase("protocal")) {
					mail.setProtocal( value );
				}else if (attrName.equalsIgnoreCase("host")) {
					mail.setHost( value );
				}else if( attrName.equalsIgnoreCase("port")) {
					mail.setPort( Tools.toInt(value) );
				}else if( attrName.equalsIgnoreCase("useSSL")) {
					mail.setUseSSL( Tools.toBool(value) );
				}else if( attrName.equalsIgnoreCase("account")) {
					mail.setAccount( value );
				}else if( attrName.equalsIgnoreCase("password")) {
					mail.setPassword( value );
				}
			}
			
			resp.getMailServer().add( mail );
		}else if( name.equalsIgnoreCase("server")) {
			// As with mail, a WebServer is appended for every server element, whatever attributes
			// it carries.
			WebServer server = new WebServer();
			for( int i = 0; i<attributes.getLength(); i++) {
				String attrName = attributes.getQName(i);
				String value = attributes.getValue(i);
				
				if( attrName.equalsIgnoreCase("server")) {
					server.setServer( Tools.toString(value) );
				}else if (attrName.equalsIgnoreCase("useSSL")) {
					server.setUseSSL( Tools.toBool(value) );
				}else if (attrName.equalsIgnoreCase("httpPort")) {
					server.setHttpPort( Tools.toInt(value) );
				}else if( attrName.equalsIgnoreCase("httpsPort")) {
					server.setHttpsPort( Tools.toInt(value) );
				}else if( attrName.equalsIgnoreCase("context")) {
					server.setContext( Tools.toString(value) );
				}
			}
			resp.getWebServer().add( server );
		}
	}
	

}
