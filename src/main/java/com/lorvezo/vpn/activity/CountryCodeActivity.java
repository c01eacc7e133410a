/*
 * Lets the user choose a country calling code from a searchable, alphabet-indexed list. onCreate
 * runs initView, initData and bindEvent in that order: the views are found, the adapter is
 * attached, and LoadDataTask parses the country array in the background into allCountryCodeList,
 * sorts it and gives it to the adapter. Typing in the search box posts a delayed handler message
 * that filters the full list through doSearch. Tapping a row stores the ISO and telephone codes in
 * both the saved config and Settings.Variable and finishes with RESULT_OK.
 */
package com.lorvezo.vpn.activity;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.adapter.CountryCodeAdapter;
import com.lorvezo.vpn.activity.component.AlphabetListView;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.utils.PinyinUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//选择国家代码
public class CountryCodeActivity extends BaseActivity {

    public Resources res;

    public ProgressDialog waitDlg;
    public EditText et_searcher_countrycode;
    public AlphabetListView countrycode_listview;
    public ListView mListView;

    public CountryCodeAdapter adapter;
    public List<CountryCode> allCountryCodeList;           //所有的CountryCode

    public LoadDataTask loadDataTask;
    public Handler handler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        res = getResources();

        initView();
        initData();
        bindEvent();
    }

    public void initView() {
        setContentView(R.layout.activity_countrycode);
        et_searcher_countrycode = findViewById(R.id.et_searcher_countrycode);
        countrycode_listview = findViewById(R.id.countrycode_listview);
        // The inner ListView is used for row clicks.
        mListView = countrycode_listview.getListView();
    }

    public void initData() {
        // The adapter starts empty until LoadDataTask delivers the list.
        adapter = new CountryCodeAdapter(this, null);
        countrycode_listview.setAdapter(adapter, alphabetPositionListener);
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 1 searches with filter as it is at delivery, so only the latest text is
                // used.
                if (msg.what == 1) {
                    doSearch(filter);
                }
            }
        };

        //加载数据
        loadDataTask = new LoadDataTask();
        loadDataTask.execute("");
    }

    public void bindEvent() {

        et_searcher_countrycode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
                filter = s.toString();
                // Removing the pending message before posting a new one debounces input: typing
                // "chi" quickly runs one search 500 ms after the last key.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 500);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // Positions refer to the adapter's current, possibly filtered, list.
            CountryCode cc = (CountryCode) adapter.getItem(position);
            // Saved in the config for later sessions and in Settings.Variable for the running one.
            Settings.Variable.config.setString("isoCode", cc.isoCode);
            Settings.Variable.config.setString("telCode", cc.telCode);

            Settings.Variable.isoCode = cc.isoCode;
            Settings.Variable.telCode = cc.telCode;

            CountryCodeActivity.this.setResult(RESULT_OK);
            CountryCodeActivity.this.finish();
        });
    }

    //数据加载
    public class LoadDataTask extends AsyncTask<String, String, String> {

        private LoadDataTask() {}

        public String doInBackground(String... params) {
            //载入国家列表
            String[] countries = getResources().getStringArray(R.array.select_country);

            allCountryCodeList = new ArrayList<CountryCode>();
            for (String entry : countries) {
                CountryCode cc = new CountryCode();
                // Each entry needs at least three "|"-separated fields: telephone code, ISO code,
                // name; the pipe is escaped because split takes a regex.
                String[] split = entry.split("\\|");
                cc.telCode = split[0];
                cc.isoCode = split[1];
                cc.name = split[2];

                try {
                    // Derives a resource name from the name, e.g. "Korea (South)" becomes
                    // "Korea_South"; a match replaces the name with its localized string.
                    String resName = split[2].replace(" ", "_").replace("(", "").replace(")", "").replace("-", "").replace("&", "").replace(";", "");
                    int resId = res.getIdentifier(resName, "string", getPackageName());
                    if (resId > 0) {
                        cc.name = res.getString(resId);
                    }
                } catch (Exception e) {
                    cc.name = split[2];
                }

                // pinyin is the upper-cased sort and search key; Chinese names are converted to
                // pinyin first, e.g. a Latin name "China" gives "CHINA".
                if (cc.name != null && cc.name.length() > 0) {
                    if (StringUtil.isLetter(cc.name.substring(0, 1))) {
                        cc.pinyin = cc.name.toUpperCase();
                    } else if (StringUtil.isChinese(cc.name.charAt(0))) {
                        cc.pinyin = PinyinUtil.getPinyin(cc.name).toUpperCase();
                    } else {
                        cc.pinyin = cc.name.toUpperCase();
                    }
                }
                allCountryCodeList.add(cc);
            }

            // Order comes from CountryCode's own compareTo.
            Collections.sort(allCountryCodeList);

            return null;
        }

        public void onPreExecute() {
            super.onPreExecute();
            String msg = res.getString(R.string.loading);
            // Shown on the main thread before the parse; dismissed in onPostExecute, or in
            // onDestroy if the task is cancelled.
            waitDlg = ProgressDialog.show(CountryCodeActivity.this, null, msg, true);
            waitDlg.show();
        }

        public void onPostExecute(String s) {
            super.onPostExecute(s);
            waitDlg.dismiss();
            adapter.setCountryCodeList(allCountryCodeList);
            adapter.notifyDataSetChanged();
        }
    }

    public AlphabetListView.AlphabetPositionListener alphabetPositionListener = new AlphabetListView.AlphabetPositionListener() {
        // Returns the first row whose key starts with the letter, or -1 when none matches or
        // nothing is loaded yet.
        public int getPosition(String alphabet) {
            List<CountryCode> items = adapter.getCountryCodeList();
            if (items != null) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    CountryCode item = items.get(i);
                    if (item.pinyin.startsWith(alphabet)) {
                        return i;
                    }
                }
            }
            return -1;
        }
    };

    /**
     * Written by the text watcher and read when the delayed search message arrives.
     */
    public String filter = "";

    //按关键词搜索
    public final void doSearch(String keyword) {
        List<CountryCode> list = new ArrayList<>();
        if (StringUtil.isEmpty(keyword)) {
            // An empty keyword shows the full list again.
            list = allCountryCodeList;
        } else {
            keyword = keyword.trim();
            for (CountryCode country : allCountryCodeList) {
                // Telephone code and name are matched case-sensitively as typed; the key is
                // matched upper-cased, so "chi" finds "CHINA".
                if (country.telCode.contains(keyword) || country.name.contains(keyword)) {
                    list.add(country);
                } else if (country.pinyin != null && country.pinyin.contains(keyword.toUpperCase())) {
                    list.add(country);
                }
            }
        }

        adapter.setCountryCodeList(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onPostExecute from touching the adapter after the screen is gone.
        if (loadDataTask != null)
            loadDataTask.cancel(true);

        if (waitDlg != null && waitDlg.isShowing())
            waitDlg.dismiss();
    }
}
