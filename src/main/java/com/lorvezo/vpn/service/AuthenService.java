/*
 * Keeps the signed-in user's credentials and account details in Settings.Variable and mirrors them
 * into ConfigService preferences. load restores them at start-up, and isExpired judges a login
 * stale when any credential is missing or the saved loginTime is older than the cutoff. refresh
 * then logs in again with the saved phone number or email, either inline through doAuth or on the
 * thread pool through asyncAuth. An accepted response goes through save and a rejected one through
 * logout. The static config field is only set by the constructor, so getInstance must have run
 * before the static methods are used.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.event.UserAuthNotifier;
import com.lorvezo.vpn.rmi.PhoneLogin;
import com.lorvezo.vpn.rmi.UserLogin;
import com.lorvezo.vpn.rmi.resp.UserLoginResp;
import com.lorvezo.vpn.utils.DateUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthenService {

    /**
     * True while doAuth runs; asyncAuth flips it with getAndSet so only one background login is
     * queued at a time.
     */
    public static AtomicBoolean isAuthing;
    public static AuthenService instance;
    public static ConfigService config;

    public AuthenService() {
        isAuthing = new AtomicBoolean();
        config = Settings.Variable.config;
    }

    public synchronized static AuthenService getInstance() {
        if (instance == null)
            instance = new AuthenService();

        return instance;
    }

    /**
     * Returns true at once when the login is still fresh; in async mode it also returns true
     * before the background login has an outcome.
     */
    public static boolean refresh(boolean async) {
        if (!isExpired()) return true;
        if (async) {
            getInstance().asyncAuth();
            return true;
        } else {
            return doAuth();
        }
    }

    /**
     * Every one of the five values must be non-empty; a missing VPN credential alone makes the
     * user count as logged out.
     */
    public static boolean isLogined() {
        return StringUtil.notEmpty(Settings.Variable.account, Settings.Variable.password, Settings.Variable.session,
                Settings.Variable.vpnAccount, Settings.Variable.vpnPassword);
    }

    public static boolean isExpired() {
        if (!isLogined()) {
            return true;
        }

        Date loginTime = config.getDate("loginTime");
        if (loginTime == null)
            return true;
        // A loginTime earlier than this cutoff marks the login as expired, which makes refresh log
        // in again.
        Date date = new Date(DateUtil.addDays(-1));
        if (date.after(loginTime)) {
            return true;
        }
        return false;
    }

    /**
     * Only submits and wraps the outcome; nothing is stored until the caller passes the response
     * to save.
     */
    public BooleanResult<UserLoginResp> doEmailLogin(String email, String password) {
        UserLogin login = new UserLogin();
        boolean success = login.doSubmit(email, password);

        return new BooleanResult<UserLoginResp>(success, login.getResult());
    }

    public BooleanResult<UserLoginResp> doPhoneLogin(String phoneNum, String password) {
        PhoneLogin login = new PhoneLogin();
        boolean success = login.doSubmit(phoneNum, password);

        return new BooleanResult<UserLoginResp>(success, login.getResult());
    }

    /**
     * Credentials are read from preferences, not memory, and a saved phone number wins over an
     * email. If neither is usable, or the server gives no answer, the result is false and the
     * login data is kept.
     */
    public static boolean doAuth() {
        isAuthing.set(true);
        UserLoginResp response = null;
        String lastPhoneNum = config.getString("phoneNum");
        String lastEmail = config.getString("account");
        String lastPassword = config.getString("password");
        if (StringUtil.notEmpty(lastPhoneNum)) {
            PhoneLogin authen = new PhoneLogin();
            authen.doSubmit(lastPhoneNum, lastPassword);
            response = authen.getResult();
        } else if (StringUtil.isEmail(lastEmail)) {
            UserLogin authen = new UserLogin();
            authen.doSubmit(lastEmail, lastPassword);
            response = authen.getResult();
        }

        boolean success;
        if (response == null) { // no answer: the saved login stays
            success = false;
        } else if (response.result != 0) {
            logout();
            success = false;
        } else {
            success = true;
            AuthenService.getInstance().save(response, true);
        }
        isAuthing.set(false);
        return success;
    }

    public synchronized void asyncAuth() {
        // getAndSet makes the check and the claim one step, so two quick calls cannot both submit;
        // doAuth clears the flag when it ends.
        if (isAuthing.getAndSet(true))
            return;
        Settings.Variable.threadPool.submit(AuthenService::doAuth);
    }

    public static void saveSession(String session) {
        // An empty session is ignored, so the stored session is never blanked through this path.
        if (StringUtil.isEmpty(session)) {
            return;
        }
        Settings.Variable.session = session;
        config.setString("session", session);
    }

    /**
     * Only a response with result 0 is applied. A missing lastLogin becomes now, and an existing
     * in-memory session is kept rather than replaced by the response's session. With saveToDisk
     * false only memory changes and the expiry clock is not reset.
     */
    public void save(UserLoginResp response, boolean saveToDisk) {
        if (response == null || response.result != 0) {
            return;
        }
        if (response.lastLogin == null) {
            response.lastLogin = new Date();
        }
        if (StringUtil.isEmpty(Settings.Variable.session)) {
            Settings.Variable.session = response.session;
            config.setString("session", Settings.Variable.session);
        }
        Settings.Variable.phoneNum = response.phoneNum;
        Settings.Variable.account = response.account;
        Settings.Variable.password = response.password;
        Settings.Variable.vpnAccount = response.vpnAccount;
        Settings.Variable.vpnPassword = response.vpnPassword;
        Settings.Variable.publicIp = response.yourip;
        Settings.Variable.isoCode = response.isoCode;
        Settings.Variable.telCode = response.telCode;
        Settings.Variable.expiryTime = response.stopDate;
        Settings.Variable.lastLogin = response.lastLogin;
        Settings.Variable.managedWeb = response.managedWeb;
        if (saveToDisk) {
            config.setString("phoneNum", response.phoneNum);
            config.setString("account", response.account);
            config.setString("password", response.password);
            config.setString("vpnAccount", response.vpnAccount);
            config.setString("vpnPassword", response.vpnPassword);
            config.setString("yourip", response.yourip);
            config.setString("isoCode", response.isoCode);
            config.setString("telCode", response.telCode);
            config.setDate("expiryTime", response.stopDate);
            config.setDate("lastLogin", response.lastLogin);
            config.setBoolean("managedWeb", response.managedWeb);
            // This is the timestamp isExpired compares against, so each disk save restarts the
            // freshness window.
            config.setDate("loginTime", new Date());
        }
    }

    /**
     * Clears the login fields from memory and their keys from preferences, then signals
     * UserAuthNotifier; it always returns true.
     */
    public static boolean logout() {
        Settings.Variable.session = null;
        Settings.Variable.phoneNum = null;
        Settings.Variable.account = null;
        Settings.Variable.password = null;
        Settings.Variable.vpnAccount = null;
        Settings.Variable.vpnPassword = null;
        Settings.Variable.publicIp = null;
        Settings.Variable.expiryTime = null;
        Settings.Variable.lastLogin = null;
        config.remove("session");
        config.remove("phoneNum");
        config.remove("account");
        config.remove("password");
        config.remove("vpnAccount");
        config.remove("vpnPassword");
        config.remove("yourip");
        config.remove("expiryTime");
        config.remove("lastLogin");
        config.remove("loginTime");
        config.remove("managedWeb");
        UserAuthNotifier.getInstance().setChanged();
        return true;
    }

    /**
     * Only non-empty stored values overwrite memory, so any value already set stays when its key
     * is missing. managedWeb is always overwritten, becoming false when absent. A complete login
     * also starts a billing query and signals observers.
     */
    public void load() {
        String session = config.getString("session");
        if (StringUtil.notEmpty(session))
            Settings.Variable.session = session;
        String phoneNum = config.getString("phoneNum");
        if (StringUtil.notEmpty(phoneNum))
            Settings.Variable.phoneNum = phoneNum;
        String account = config.getString("account");
        if (StringUtil.notEmpty(account))
            Settings.Variable.account = account;
        String password = config.getString("password");
        if (StringUtil.notEmpty(password))
            Settings.Variable.password = password;
        String vpnAccount = config.getString("vpnAccount");
        if (StringUtil.notEmpty(vpnAccount))
            Settings.Variable.vpnAccount = vpnAccount;
        String vpnPassword = config.getString("vpnPassword");
        if (StringUtil.notEmpty(vpnPassword))
            Settings.Variable.vpnPassword = vpnPassword;
        String yourip = config.getString("yourip");
        if (StringUtil.notEmpty(yourip))
            Settings.Variable.publicIp = yourip;
        String isoCode = config.getString("isoCode");
        if (StringUtil.notEmpty(isoCode))
            Settings.Variable.isoCode = isoCode;
        String telCode = config.getString("telCode");
        if (StringUtil.notEmpty(telCode))
            Settings.Variable.telCode = telCode;
        Date expiryTime = config.getDate("expiryTime");
        if (expiryTime != null)
            Settings.Variable.expiryTime = expiryTime;
        Date lastLogin = config.getDate("lastLogin");
        if (lastLogin != null)
            Settings.Variable.lastLogin = lastLogin;
        Settings.Variable.managedWeb = config.getBoolean("managedWeb");
        if (isLogined()) {
            BillingService.asyncQuery();
            UserAuthNotifier.getInstance().setChanged();
        }
    }

}
