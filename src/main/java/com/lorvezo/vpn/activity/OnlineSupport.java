/*
 * Shows a support screen that embeds the support site's knowledge base page in a WebView with
 * back, forward and refresh buttons, next to contact details and a live chat entry. onCreate keeps
 * the saved bundle, inflates the layout and then runs initView, initData and initListener in that
 * order. That order matters because initData reads the res field and the views that initView sets,
 * and uses the kept bundle to choose between restoring WebView history and loading the page fresh.
 * The WebChromeClient keeps the navigation buttons in step with the page history, while
 * onSaveInstanceState, onStop and onDestroy save, pause and release the WebView.
 */
package com.lorvezo.vpn.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.rmi.Redirect;
import com.lorvezo.vpn.utils.StringUtil;

public class OnlineSupport extends BaseActivity{

	public WebView webView;
	public WebChromeClient wcc=null; 
	public WebViewClient wvc=null; 
	public TextView tvServiceTime;
	public LinearLayout officialSite;
	public LinearLayout skypeSupport;
	public TextView officialUrl;
	public TextView skypeAccount;
	public TextView email;
	public RadioGroup rg_service;
	public LinearLayout openLiveChat;
	public View view_online_service;
	public ProgressBar pb_web_refresh;
	public ImageButton ib_web_refresh;
	public ImageButton ib_go_forword;
	public ImageButton ib_go_back;
	
	public String serviceTime;
	public Resources res;
	
	public Bundle savedInstanceState;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept in a field because initData takes no parameter but must later decide whether to
		// restore the WebView's history from this bundle.
		this.savedInstanceState=savedInstanceState;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_support);
		initView();
		initData();
		initListener();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView's history into the bundle that onCreate later hands to restoreState,
		// so a recreated activity returns to the page last shown instead of the knowledge base
		// start page.
		webView.saveState(outState);
	}
	
	public final void initView(){
		res = getResources();
		webView = findViewById(R.id.webView_Knowledge);
		tvServiceTime = findViewById(R.id.service_time);
		officialSite = findViewById(R.id.official_site);
		skypeSupport = findViewById(R.id.skype_support);
		officialUrl = findViewById(R.id.tv_online_official_site);
		skypeAccount = findViewById(R.id.tv_online_skype_account);
		email = findViewById(R.id.tv_online_email);
		openLiveChat = findViewById(R.id.ll_open_live_chat);
		view_online_service = findViewById(R.id.view_online_service);
		rg_service = findViewById(R.id.rg_service);
		pb_web_refresh = findViewById(R.id.pb_web_refresh);
		ib_web_refresh = findViewById(R.id.ib_web_refresh);
		ib_go_forword = findViewById(R.id.ib_go_forword);
		ib_go_back = findViewById(R.id.ib_go_back);
		
		
		
		// The text each label gets from the layout acts as a prefix, and the configured value is
		// appended after it.
		email.setText(email.getText() + Settings.Variable.supportMail);
		officialUrl.setText(officialUrl.getText() + Settings.Variable.officialSite);
		skypeAccount.setText(skypeAccount.getText() + Settings.Variable.supportMail);
	}
	
	public final void initData() {
		String onlineTime = Settings.Variable.serviceTime;
		String onlineTimeLabel = res.getString(R.string.online_time);
		String defaultTime = res.getString(R.string.service_time);
		// Falls back to the bundled default time when no service time is configured; in both cases
		// the online_time label is prepended.
		if (StringUtil.isEmpty(onlineTime)) {
			serviceTime = onlineTimeLabel + defaultTime;
		}
		else{
			serviceTime = onlineTimeLabel + onlineTime;
		}
		tvServiceTime.setText(serviceTime);
		
		// Cookies are accepted for pages in this WebView and are synced to storage each time a
		// load reaches 100 in onProgressChanged.
		CookieManager.getInstance().setAcceptCookie(true);
		wvc=new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this same WebView rather than an outside browser, so the
                // back and forward buttons can step through it; returning true marks the URL as
                // handled here.
                view.loadUrl(url);  
                return true;
            }
		};
		wcc = new WebChromeClient(){
    		@Override
    		public void onProgressChanged(WebView view, int newProgress) {
    			// Runs on every progress update, so each button is enabled only while history
    			// exists in its direction.
    			ib_go_forword.setEnabled(webView.canGoForward());
    			ib_go_back.setEnabled(webView.canGoBack());
    			// At 100 the load is finished, so the progress bar gives way to the refresh button
    			// again (doClick swaps them the other way on refresh) and cookies are synced.
    			if(newProgress == 100){
    				ib_web_refresh.setVisibility(View.VISIBLE);
    				pb_web_refresh.setVisibility(View.GONE);
    				CookieSyncManager.getInstance().sync();
    			}
    			super.onProgressChanged(view, newProgress);
    		}
    	};
        webView.setWebViewClient(wvc);  
        webView.setWebChromeClient(wcc);  
        
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setBuiltInZoomControls(true);
        webView.setHorizontalScrollBarEnabled(true);
        
        // A non-null bundle means the activity is being recreated, and restoring history takes the
        // place of the initial load.
        if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
        else {
        	String supportSite = Settings.Variable.supportSite;
            // The knowledge base path is appended directly to the configured base address.
            webView.loadUrl(supportSite + "/knowledgebase.php");
		}
        
	}
	
    /**
     * Nothing in this class registers this method; it has the public single-View-argument shape
     * that an android:onClick layout attribute calls, and it picks its action by the clicked
     * view's id.
     */
    public void doClick(View view) {
    	switch (view.getId()) {
    	case R.id.ib_go_back:
    		// Guarded so a tap with no history in that direction does nothing.
    		if (webView.canGoBack())
    		webView.goBack();
    		break;

    	case R.id.ib_go_forword:
    		if (webView.canGoForward())
    		webView.goForward();
    		break;

    	case R.id.ib_web_refresh:
    		// Swaps refresh for the progress bar until onProgressChanged reports 100 and swaps
    		// them back.
    		ib_web_refresh.setVisibility(View.GONE);
    		pb_web_refresh.setVisibility(View.VISIBLE);
    		webView.reload();
    		break;

    	default:
    		break;
    	}
    }

    @Override
    public void onStop(){
    	super.onStop();
    	// Stops cookie syncing and any in-progress page load once the activity is no longer
    	// visible.
    	CookieSyncManager.getInstance().stopSync();
    	webView.stopLoading(); 
    }

    /**
     * Detaches both clients before destroy; as anonymous inner classes they hold a reference to
     * this activity. Nulling the fields makes a repeated call skip the detaching, but
     * webView.destroy still runs each time.
     */
    public void destroyWebView(){
        if(wvc!=null){  
        	webView.setWebViewClient(null);
            wvc=null;  
        }  
         if(wcc!=null){  
        	 webView.setWebChromeClient(null);
            wcc=null;  
        }  
         webView.destroy();  
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        destroyWebView();
    }
    
    public final void initListener() {
    	rg_service.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			// Only the online service option shows the online service panel; any other checked
    			// id hides it.
    			if (checkedId == R.id.rb_onlineservice) {
    				view_online_service.setVisibility(View.VISIBLE);
				}
    			else{
    				view_online_service.setVisibility(View.GONE);
    			}
    		}
    	});
    	officialSite.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    		}
    	});
    	skypeSupport.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    		}
    	});
    	email.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			String address = Settings.Variable.supportMail;
    			
    			String chooserTitle = res.getString(R.string.select_mail_app);

    			Intent i = new Intent(Intent.ACTION_SEND);
    			// The message/rfc822 type limits the chooser to apps that handle email, and
    			// EXTRA_EMAIL takes an array, hence the one-element array of the support address.
    			i.setType("message/rfc822");
    			i.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
    			i.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.feedback));

    			startActivity(Intent.createChooser(i, chooserTitle));
    		}
    	});
    	openLiveChat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String title = getString(R.string.support);
				Intent intent = new Intent(OnlineSupport.this, WebBrowser.class);
				// The live chat address comes from Redirect.getUrl and opens in the in-app
				// WebBrowser activity, with the support string passed as its title extra.
				intent.setData(Uri.parse(Redirect.getUrl("Consult", true)));
				intent.putExtra("title", title);
				OnlineSupport.this.startActivity(intent);
			}
		});
    }
}
