/*
 * Reports a Google Play purchase to the web servers. The purchase details from the billing library
 * are flattened into form fields alongside app, device and account data, then posted to the
 * GoogleTrade endpoint. The decrypted XML reply is parsed with this object as SAX handler, and the
 * root element's result attribute is stored as a long in resp. Servers are tried in order, but a
 * server counts only when its reply parsed and resp is not -1. The account comes from
 * Variable.account and must be set before calling.
 */
package com.lorvezo.vpn.rmi;

import android.annotation.SuppressLint;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.lorvezo.vpn.Settings.Constant;
import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.utils.DateUtil;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleTrade extends DefaultHandler {

    /**
     * Reused across calls; its features are set again before each parse.
     */
    public SAXParserFactory factory = SAXParserFactory.newInstance();
    public List<String> elements = null;

    /**
     * Holds 0 until the first call resets it to -1; from then on -1 stands for no accepted reply.
     */
    public long resp;

    public boolean doSubmit(String packageId, String channel, double amount, String currency, TransactionDetails details) {
        return doSubmit(Variable.webServer, packageId, channel, amount, currency, details);
    }

    public boolean doSubmit(List<WebServer> url, String packageId, String channel, double amount, String currency, TransactionDetails details) {

        if (url == null || url.size() < 1)
            return false;

        for (WebServer w : url) {
            String v2rUrl = w.getUrl();
            // Both conditions must hold. A parsed reply whose result is -1, or that lacks the
            // attribute, makes the loop try the next server.
            if (doSubmit(v2rUrl, packageId, channel, amount, currency, details)) {
                if (resp != -1)
                    return true;
            }
        }

        return false;
    }

    @SuppressLint("DefaultLocale")
    public boolean doSubmit(String url, String packageId, String channel, double amount, String currency, TransactionDetails details) {

        resp = -1;

        // Read once from shared state; an empty account stops the call before any request is
        // built.
        String account = Variable.account;

        // Fails fast when url, packageId or account is empty. details is not checked and is
        // dereferenced below, so it must be non-null.
        if (StringUtil.isEmpty(url, packageId, account))
            return false;

        StringBuilder uStringBuilder = new StringBuilder(url);

        // Drops one trailing slash so a base ending in '/' does not produce '//' before the
        // endpoint path.
        if (url.endsWith("/"))
            uStringBuilder.deleteCharAt(uStringBuilder.length() - 1);

        // append returns the same builder, so nStringBuilder and uStringBuilder are one object.
        StringBuilder nStringBuilder = uStringBuilder.append("/AOS/1.0/GoogleTrade");

        FormBody.Builder bodyBuilder = new FormBody.Builder();

        bodyBuilder.add("domain", Tools.toString(Variable.appDomain));
        bodyBuilder.add("version", Tools.toString(Variable.appVersion));
        bodyBuilder.add("deviceId", Tools.toString(Variable.deviceId));
        bodyBuilder.add("platform", Tools.toString(Constant.appPlatform));
        bodyBuilder.add("terminal", Tools.toString(Variable.terminal));
        bodyBuilder.add("language", Tools.toString(Variable.language));
        bodyBuilder.add("account", Tools.toString(account));
        bodyBuilder.add("packageId", Tools.toString(packageId));
        bodyBuilder.add("channel", Tools.toString(channel));
        // Locale.US with two decimals keeps a dot separator whatever the device locale: 4.5 is
        // sent as 4.50 and 0.999 as 1.00.
        bodyBuilder.add("amount", String.format(Locale.US, "%.2f", amount));
        bodyBuilder.add("currency", Tools.toString(currency));

        // The initial 3 is always replaced by the switch. The server receives 1 purchased, 2
        // canceled, 3 refunded, 4 subscription expired, or 0 for any other state.
        int purchaseState = 3;
        switch (details.purchaseInfo.purchaseData.purchaseState) {
        case Canceled:
            purchaseState = 2;
            break;
        case Refunded:
            purchaseState = 3;
            break;
        case PurchasedSuccessfully:
            purchaseState = 1;
            break;
        case SubscriptionExpired:
            purchaseState = 4;
            break;
        default:
            purchaseState = 0;
            break;
        }

        // The raw response text of the billing result is what goes out in the purchaseData field.
        String product = Tools.toString(details.purchaseInfo.responseData);

        String packageName = "", autoRenewing = "0", purchaseToken = "", developerPayload = "",
                purchaseTime = "", purchaseData = product;

        // autoRenewing is sent as the string 1 or 0.
        if (details.purchaseInfo.purchaseData.autoRenewing)
            autoRenewing = "1";

        packageName = Tools.toString(details.purchaseInfo.purchaseData.packageName);
        developerPayload = Tools.toString(details.purchaseInfo.purchaseData.developerPayload);
        purchaseToken = Tools.toString(details.purchaseInfo.purchaseData.purchaseToken);

        // A missing purchase time leaves the field as an empty string; the text layout comes from
        // DateUtil.format with its second argument.
        if (details.purchaseInfo.purchaseData.purchaseTime != null)
            purchaseTime = DateUtil.format(details.purchaseInfo.purchaseData.purchaseTime.getTime(), 2);

        bodyBuilder.add("signature", Tools.toString(details.purchaseInfo.signature));
        bodyBuilder.add("orderId", Tools.toString(details.purchaseInfo.purchaseData.orderId));
        bodyBuilder.add("productId", Tools.toString(details.purchaseInfo.purchaseData.productId));
        bodyBuilder.add("packageName", packageName);
        bodyBuilder.add("purchaseState", "" + purchaseState);
        bodyBuilder.add("developerPayload", developerPayload);
        bodyBuilder.add("purchaseTime", purchaseTime);
        bodyBuilder.add("autoRenewing", autoRenewing);
        bodyBuilder.add("purchaseToken", purchaseToken);
        bodyBuilder.add("purchaseData", purchaseData);

        Response response = null;

        try {

            FormBody bodyForm = bodyBuilder.build();

            Request.Builder builder = new Request.Builder();

            builder.post(bodyForm);
            builder.url(nStringBuilder.toString());

            Request request = builder.build();

            response = HttpClient.execute(request);

            if (response.isSuccessful()) {
                String cryData = response.body().string();
                String xmLData = DesBase64.decrypt(Variable.CRYPT_KEY, cryData);

                if (!StringUtil.isEmpty(xmLData)) {
                    this.elements = new ArrayList<String>();
                    // Keep external entities out of the parsed response
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.newSAXParser().parse(new InputSource(new StringReader(xmLData)), this);
                    // Returns true once parsing ends, even when resp is still -1; the list
                    // overload applies the resp check.
                    return true;
                }
            }

        } catch (Exception ex) {
            // The exception is not logged: resp returns to -1 and the method falls through to
            // return false.
            resp = -1;
        } finally {
            HttpClient.close(response);
        }

        return false;
    }

    public long getResult() {
        return resp;
    }

    @Override
    public void startElement(String uri, String localName, String QName, Attributes attributes) throws SAXException {

        this.elements.add(localName);

        if (QName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {

                String pName = attributes.getQName(i);
                String value = attributes.getValue(i);

                if (pName.equalsIgnoreCase("result")) {
                    // Parsed as a long through Tools.toLong; a repeated attribute keeps the last
                    // value.
                    this.resp = Tools.toLong(value);
                }

            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Pops the innermost open element, keeping the stack in step with the document.
        this.elements.remove(this.elements.size() - 1);
    }
}
