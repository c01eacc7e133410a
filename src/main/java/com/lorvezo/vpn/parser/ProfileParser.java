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
	public SAXParserFactory factory = SAXParserFactory.newInstance();
	
	public List<String> elements = null;
	public GetProfileResp resp;
	
	public GetProfileResp doParser(String xml) {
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
		if ( name.equalsIgnoreCase("root") ) {
			for( int i = 0; i < attributes.getLength(); i++) {
				String lname = attributes.getQName(i);
				String val = attributes.getValue(i);
				if( lname.equalsIgnoreCase("result")) {
					resp.setResult(Tools.toInt(val));
				}else if ( lname.equalsIgnoreCase("supportSite")) {
					if ( val != null ) {
						resp.setSupportSite( val.trim() );
					}
				}
			}
		}else if( name.equalsIgnoreCase("domain")) {
			for( int i = 0; i < attributes.getLength(); i++) {
				String lname = attributes.getQName(i);
				String val = attributes.getValue(i);
				if( lname.equalsIgnoreCase("url") ) {
					WebDomain dm = new WebDomain( val );
					resp.getWebDomain().add( dm );
				}
			}
		}else if( name.equalsIgnoreCase("mail")) {
			MailServer mail = new MailServer();
			for( int i =0; i < attributes.getLength(); i++) {
				String lname = attributes.getQName(i);
				String val = attributes.getValue(i);
				
				if( lname.equalsIgnoreCase("protocal")) {
					mail.setProtocal( val );
				}else if (lname.equalsIgnoreCase("host")) {
					mail.setHost( val );
				}else if( lname.equalsIgnoreCase("port")) {
					mail.setPort( Tools.toInt(val) );
				}else if( lname.equalsIgnoreCase("useSSL")) {
					mail.setUseSSL( Tools.toBool(val) );
				}else if( lname.equalsIgnoreCase("account")) {
					mail.setAccount( val );
				}else if( lname.equalsIgnoreCase("password")) {
					mail.setPassword( val );
				}
			}
			
			resp.getMailServer().add( mail );
		}else if( name.equalsIgnoreCase("server")) {
			WebServer server = new WebServer();
			for( int i = 0; i<attributes.getLength(); i++) {
				String lname = attributes.getQName(i);
				String val = attributes.getValue(i);
				
				if( lname.equalsIgnoreCase("server")) {
					server.setServer( Tools.toString(val) );
				}else if (lname.equalsIgnoreCase("useSSL")) {
					server.setUseSSL( Tools.toBool(val) );
				}else if (lname.equalsIgnoreCase("httpPort")) {
					server.setHttpPort( Tools.toInt(val) );
				}else if( lname.equalsIgnoreCase("httpsPort")) {
					server.setHttpsPort( Tools.toInt(val) );
				}else if( lname.equalsIgnoreCase("context")) {
					server.setContext( Tools.toString(val) );
				}
			}
			resp.getWebServer().add( server );
		}
	}
	

}
