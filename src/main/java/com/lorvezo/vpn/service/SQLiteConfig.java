/*
 * Keeps web servers, web domains and mail servers in three tables of a version-1 SQLite database.
 * The readers rebuild objects from every row by column position, so the column order created in
 * onCreate must match them. Each save deletes the whole table and inserts the given list, so a
 * save is a full replacement.
 */
package com.lorvezo.vpn.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;

import java.util.ArrayList;
import java.util.List;

public class SQLiteConfig extends SQLiteOpenHelper {

    public SQLiteConfig(Context context, String dbName) {
        // onUpgrade is empty, so raising this version alone leaves existing tables as they were.
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No keys or constraints, so duplicate rows are kept; booleans go in as INTEGER 1 or 0.
        db.execSQL("CREATE TABLE web_server (server TEXT, useSSL INTEGER, httpPort INTEGER, httpsPort INTEGER, context TEXT)");
        db.execSQL("CREATE TABLE web_domain (url TEXT, useSSL INTEGER, httpPort INTEGER, httpsPort INTEGER)");
        db.execSQL("CREATE TABLE mail_server (protocal TEXT, host TEXT, port INTEGER, useSSL INTEGER, account TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<WebServer> getWebServerList() {
        List<WebServer> list = new ArrayList<>();
        // Null columns return all of them in table order, which the index reads below rely on;
        // try-with-resources closes the cursor even when a read throws.
        try (Cursor c = getReadableDatabase().query("web_server", null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                WebServer ws = new WebServer();
                ws.server = c.getString(0);
                // Any non-zero value reads as true, matching the 1 written for true.
                ws.useSSL = c.getInt(1) != 0;
                ws.httpPort = c.getInt(2);
                ws.httpsPort = c.getInt(3);
                ws.context = c.getString(4);
                list.add(ws);
            }
        }
        return list;
    }

    public List<WebDomain> getWebDomainList() {
        List<WebDomain> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("web_domain", null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                // The url goes through the WebDomain constructor before the other columns are set.
                WebDomain wd = new WebDomain(c.getString(0));
                wd.useSSL = c.getInt(1) != 0;
                wd.httpPort = c.getInt(2);
                wd.httpsPort = c.getInt(3);
                list.add(wd);
            }
        }
        return list;
    }

    public List<MailServer> getMailServer() {
        List<MailServer> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("mail_server", null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                MailServer ms = new MailServer();
                ms.setProtocal(c.getString(0));
                ms.setHost(c.getString(1));
                ms.setPort(c.getInt(2));
                ms.setUseSSL(c.getInt(3) != 0);
                ms.setAccount(c.getString(4));
                ms.setPassword(c.getString(5));
                list.add(ms);
            }
        }
        return list;
    }

    public void saveWebServer(List<WebServer> list) {
        SQLiteDatabase db = getWritableDatabase();
        // Rows are deleted, then one is inserted per element with no transaction around them; an
        // empty list leaves the table empty, and a null list throws after the delete.
        db.delete("web_server", null, null);
        for (WebServer ws : list) {
            ContentValues cv = new ContentValues();
            cv.put("server", ws.server);
            cv.put("useSSL", ws.useSSL);
            cv.put("httpPort", ws.httpPort);
            cv.put("httpsPort", ws.httpsPort);
            cv.put("context", ws.context);
            // insert reports a failed row by returning -1 rather than throwing, so the loop
            // carries on.
            db.insert("web_server", null, cv);
        }
    }

    public void saveWebDomain(List<WebDomain> list) {
        SQLiteDatabase db = getWritableDatabase();
        // Same full replacement as saveWebServer, with the same empty and null cases.
        db.delete("web_domain", null, null);
        for (WebDomain wd : list) {
            ContentValues cv = new ContentValues();
            cv.put("url", wd.url);
            cv.put("useSSL", wd.useSSL);
            cv.put("httpPort", wd.httpPort);
            cv.put("httpsPort", wd.httpsPort);
            db.insert("web_domain", null, cv);
        }
    }

    public void saveMailServer(List<MailServer> list) {
        SQLiteDatabase db = getWritableDatabase();
        // Also a full replacement; account and password are written as given.
        db.delete("mail_server", null, null);
        for (MailServer ms : list) {
            ContentValues cv = new ContentValues();
            cv.put("protocal", ms.protocal);
            cv.put("host", ms.host);
            cv.put("port", ms.port);
            cv.put("useSSL", ms.useSSL);
            cv.put("account", ms.account);
            cv.put("password", ms.password);
            db.insert("mail_server", null, cv);
        }
    }
}
