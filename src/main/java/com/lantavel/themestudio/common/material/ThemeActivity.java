/*
 * Shows a paged list of themes and a pager of suggestion posters, both fetched over the network,
 * with a local poster built from this app's own drawable always at the head of the pager. onCreate
 * runs initData (resources, lists, listener registration, handler), then initView (widgets,
 * refresh animation, delayed ad setup), then initOnlineConfig, which resolves the suggestion
 * package and app id and starts the first theme page and poster requests. Replies reach onResponse
 * and onErrorResponse and are routed by comparing the request URL with the current
 * mGetThemeListUrl and mGetSuggestListUrl. nextPage keeps mCurrentPage and mGetThemeListUrl in
 * step, and switchUI drives the refresh icon and the empty view.
 */
package com.lantavel.themestudio.common.material;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.inbuymodule.SuggestApkUtils;
import com.android.common.inbuymodule.UmengStatsUtils;
import com.android.common.inbuymodule.UpdateVersion;
import com.android.volley.VolleyError;
import com.lantavel.common.thememodule.data.SuggestInfo;
import com.lantavel.common.thememodule.data.ThemeElement;
import com.lantavel.common.thememodule.data.ThemeInfo;
import com.lantavel.common.thememodule.data.ThemeManager;
import com.lantavel.common.thememodule.network.ImageLoaderWrapper;
import com.lantavel.common.thememodule.network.RemoteInteractor;
import com.lantavel.common.thememodule.network.RemoteRawDecoder;
import com.lantavel.common.thememodule.network.RemoteRequestFactory;
import com.lantavel.common.thememodule.utils.AccessResUtils;
import com.lantavel.common.thememodule.utils.AppUtils;
import com.lantavel.common.thememodule.utils.StatsUtils;
import com.lantavel.common.thememodule.view.SuggestPager;
import com.lantavel.common.thememodule.view.SuggestPagerAdapter;
import com.lantavel.common.thememodule.view.ThemeListView;
import com.lantavel.themestudio.common.R;
import com.lantavel.yhadsmodule.YhAdsEntry;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Registers itself as the network listener, the click listener for its buttons and the poster
 * click listener of the pager.
 */
public class ThemeActivity extends Activity implements RemoteInteractor.RemoteResponseListener,
		View.OnClickListener, SuggestPagerAdapter.PosterClickListener {

	private static final String TAG = ThemeActivity.class.getSimpleName();

	/**
	 * Message codes handled by the callback built in initHandler; the ad one is sent once from
	 * initView, DELAY_LOAD_ADS milliseconds later.
	 */
	private static final int MSG_LOAD_ADS = 100;
	private static final long DELAY_LOAD_ADS = 500;
	private static final int MSG_UPDATE_ONLINE_CONFIG = 101;

	/** 更新线上跳转参数前缀 */
	private static final String ONLINE_THEME_ID_PREFIX = "theme-id-v2-";
	/**
	 * Each prefix is completed in initOnlineConfig with the last segment of the package name, so a
	 * package "x.y.demo" reads the key "theme-id-v2-demo".
	 */
	private static final String ONLINE_SUGGEST_PKG_PREFIX = "theme-suggest-apk-v2-";

	/**
	 * Caps extra attempts after a failed poster request, so one start or restart makes at most
	 * four attempts: the first plus three retries.
	 */
	private static final int SUGGEST_RETRY_COUNT = 3;

	/**
	 * States for switchUI; any value other than loading or no-data falls to its default branch,
	 * which is the with-data layout.
	 */
	private static final int UI_LOADING = 1;
	private static final int UI_NO_DATA = 2;
	private static final int UI_WTIH_DATA = 0;

	/** 提示 */
	private String mStrFetchThemeError;

	/** 用来拼装输出信息的 */
	private StringBuffer mBuffer = null;

	/** 包名 */
	private String mPkgName = null;
	/** 软件盘包名 */
	private String mSuggestPkg = null;

	/** 默认获取主题列表 */
	private String mGetThemeListUrl = null;
	/** 默认获取联动海报 */
	private String mGetSuggestListUrl = null;

	/**
	 * Placeholder, error and background drawables shared by the theme list and the poster pager.
	 */
	private Drawable mLoadingIcon = null;
	private Drawable mLoadErrorIcon = null;
	private Drawable mLoadingBk = null;

	/** appid用于区分应用 */
	private String mAppId = null;
	/** 每页item数目 */
	private int mPageItemNum = 9;
	/** 当前页 */
	private int mCurrentPage = 0;
	/** 评论数配置 */
	private int mCommentNum = 0;
	/** 点赞数配置 */
	private int mLikeNum = 0;
	/** 评分配置 */
	private float mRateNum = 0.0f;

	/**
	 * Poster retries used since creation or the last onRestart, which resets it to 0.
	 */
	private int mSuggestRetryCount = 0;

	/** 本地联动海报信息 */
	private SuggestInfo mLocalPosterInfo = null;
	/** 联动海报信息临时队列 */
	private ArrayList<SuggestInfo> mSuggestBuffer = null;
	/** 联动海报信息列表 */
	private ArrayList<SuggestInfo> mSuggestInfoList = null;
	/** 主题信息列表 */
	private ArrayList<ThemeInfo> mThemeInfoList = null;

	/** 广告入口类 */
	private YhAdsEntry mAdsEntry = null;

	/**
	 * Runs on the main looper; its callback returns false for unknown codes so they are not
	 * treated as handled.
	 */
	private Handler mUIHandler = null;

	// =========================== lay =======================================
	private TextView mBtnComment = null;
	private TextView mBtnLike = null;
	private TextView mBtnRate = null;
	private Button mBtnPosterAction = null;
	private View mIvRefersh = null;
	private SuggestPager mSuggestPoster = null;
	private ThemeListView mThemeListView = null;
	private View mNoDataView = null;

	/** 评分对话框 */
	private RateDialog mRateDlg = null;

	/** 刷新动画 */
	private ObjectAnimator mAnimRefersh = null;

	// ========================= Activity 生命周期 ================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drops the window background; the layout must be set before initView looks up views.
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.activity_theme);

		// 友盟统计异常
		MobclickAgent.onError(this);

		// 注入默认软键盘包名
		mSuggestPkg = AppUtils.getSuggestPkg(this);
		// The default suggestion package is set before initData because the local poster built
		// there stores it as its data.
		SuggestApkUtils.setKeyboardPkg(mSuggestPkg);
		ThemeManager.getInstance(this).configVersion(false);

		// Order matters: initData creates the lists, drawables and handler that initView uses, and
		// initOnlineConfig needs the local poster and the views that switchUI changes.
		initData();
		initView();
		initOnlineConfig();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.theme_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true only for the gift item once the ad entry exists; before the delayed
		// MSG_LOAD_ADS runs, mAdsEntry is null and the selection is reported as not handled.
		boolean result = false;
		if (R.id.menu_gift == item.getItemId()) {
			// 广告入口
			if (null != mAdsEntry) {
				mAdsEntry.onClickAds();

				StatsUtils.postBtnClickEvent(this, StatsUtils.LABEL_GIFT);

				result = true;
			}
		}
		return result;
	}

	/**
	 * Loads configured defaults and sets up shared state; nothing here touches views.
	 */
	private void initData() {
		mPkgName = getPackageName();

		Resources resources = getResources();
		mLoadingIcon = resources.getDrawable(R.drawable.ic_loading);
		mLoadErrorIcon = resources.getDrawable(R.drawable.ic_load_error);
		mLoadingBk = resources
				.getDrawable(R.drawable.material_image_loading_bk);

		// Page size and the displayed comment and like counts come from integer resources.
		mPageItemNum = resources.getInteger(R.integer.theme_page_item_num);
		mCommentNum = resources.getInteger(R.integer.theme_default_comment);
		mLikeNum = resources.getInteger(R.integer.theme_default_like);

		// The default rating is stored as a dimen resource and read raw through TypedValue with
		// references resolved, then taken as a float.
		TypedValue val = new TypedValue();
		resources.getValue(R.dimen.theme_default_rate, val, true);
		mRateNum = val.getFloat();

		// 初始化图片加载机制
		ImageLoaderWrapper.init(0, this, null, null, null);

		// The listener is removed in onStop and added again in onRestart, so replies are only
		// routed here between those calls.
		RemoteInteractor.getInstance(this).addListener(this);

		mStrFetchThemeError = resources.getString(R.string.fetch_theme_error);

		mSuggestRetryCount = 0;

		mCurrentPage = 0;
		mThemeInfoList = new ArrayList<ThemeInfo>();
		mSuggestBuffer = new ArrayList<SuggestInfo>();

		mSuggestInfoList = new ArrayList<SuggestInfo>();
		// The local poster keeps the suggestion package as its data and points its image at this
		// package's own drawable, so mSuggestInfoList always starts with it; a size above 1 means
		// remote posters arrived.
		mLocalPosterInfo = new SuggestInfo(null, mSuggestPkg);
		mLocalPosterInfo.mImgUrl = AccessResUtils.assembleInstalledResUrl(this,
				resolvePosterRes(), "drawable", mPkgName);
		// 海报信息队列添加本地联动海报数据
		mSuggestInfoList.add(mLocalPosterInfo);

		// One buffer is reused by both show*Result methods; each clears it before logging.
		mBuffer = new StringBuffer();

		initHandler();
	}

	private void initHandler() {
		// Dispatches the delayed ad setup and the online config refresh on the main thread.
		mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean result = true;
				switch (msg.what) {
				case MSG_LOAD_ADS:
					initAds();
					break;
				case MSG_UPDATE_ONLINE_CONFIG: {
					initOnlineConfig();
					break;
				}
				default:
					result = false;
					break;
				}
				return result;
			}
		});
	}

	private void initView() {
		mBtnComment = (TextView) findViewById(R.id.btn_comment);
		mBtnLike = (TextView) findViewById(R.id.btn_like);
		mBtnRate = (TextView) findViewById(R.id.btn_rate);
		mBtnPosterAction = (Button) findViewById(R.id.btn_poster_action);
		mIvRefersh = findViewById(R.id.title_bar_refresh);
		mNoDataView = findViewById(R.id.iv_no_data);
		mSuggestPoster = (SuggestPager) findViewById(R.id.suggest_pager);
		mThemeListView = (ThemeListView) findViewById(R.id.theme_list);

		mThemeListView.setLoadingRes(mLoadingBk, mLoadingIcon, mLoadErrorIcon);
		mSuggestPoster.setLoadingRes(mLoadingBk, mLoadingIcon, mLoadErrorIcon);

		// One full turn per second, repeated until switchUI cancels it when loading ends.
		mAnimRefersh = ObjectAnimator.ofFloat(mIvRefersh, "rotation",
				0.0f, 360.0f);
		mAnimRefersh.setDuration(1000);
		mAnimRefersh.setRepeatCount(ValueAnimator.INFINITE);
		mAnimRefersh.setRepeatMode(ValueAnimator.RESTART);

		// Counts show as plain integers and the rating with one decimal, so 4.75 becomes "4.8".
		mBtnComment.setText(String.format("%d", mCommentNum));
		mBtnLike.setText(String.format("%d", mLikeNum));
		mBtnRate.setText(String.format("%.1f", mRateNum));

		mBtnComment.setOnClickListener(this);
		mBtnLike.setOnClickListener(this);
		mBtnRate.setOnClickListener(this);
		mBtnPosterAction.setOnClickListener(this);
		mIvRefersh.setOnClickListener(this);

		mRateDlg = new RateDialog(this, R.style.EvaluateDlgStyle);

		mSuggestPoster.setIndicatorDrawable(getResources().getDrawable(
				R.drawable.suggest_poster_indicator_normal), getResources()
				.getDrawable(R.drawable.suggest_poster_indicator_selected));

		mSuggestPoster.setPosterClickListener(this);
		mSuggestPoster.addSuggestInfo(mSuggestInfoList);

		// Ad setup is deferred by DELAY_LOAD_ADS, so the gift menu does nothing until then.
		mUIHandler.sendEmptyMessageDelayed(MSG_LOAD_ADS, DELAY_LOAD_ADS);
	}

	private void initAds() {
		// The ad entry gets the same default package as the suggestion poster.
		mAdsEntry = new YhAdsEntry();
		mAdsEntry.setPosition("setting");
		mAdsEntry.initYhAds(this, 632, 820, "");
		// 设置默认包名
		mAdsEntry.setDefaultPkg(mSuggestPkg);
	}

	/**
	 * Builds the online config keys from the text after the last dot of the package name; with no
	 * dot, packageName stays null and the keys end in "null".
	 */
	private void initOnlineConfig() {
		// 更新线上参数
		MobclickAgent.updateOnlineConfig(this);
		String packageName = null;
		if (null != mPkgName) {
			int index = mPkgName.lastIndexOf(".");
			if (index > -1 && index < mPkgName.length()) {
				packageName = mPkgName.substring(index + 1, mPkgName.length());
			}
		}
		String themeIdOnlineKey = ONLINE_THEME_ID_PREFIX + packageName;
		String suggestPkgOnlineKey = ONLINE_SUGGEST_PKG_PREFIX + packageName;
		String suggestPkgDefaultKey = ONLINE_SUGGEST_PKG_PREFIX + "common";

		// Per-app suggestion key first, then the shared "common" key; if both are empty the
		// default package from onCreate is kept.
		String suggestPkgValue = UpdateVersion.getOnlineKeyValue(this,
				suggestPkgOnlineKey);
		if (TextUtils.isEmpty(suggestPkgValue)) {
			suggestPkgValue = UpdateVersion.getOnlineKeyValue(this,
					suggestPkgDefaultKey);
		}
		if (!TextUtils.isEmpty(suggestPkgValue)) {
			// The new package also replaces the local poster's data so the poster and action
			// button act on it.
			mSuggestPkg = suggestPkgValue;
			mLocalPosterInfo.mData = mSuggestPkg;
			SuggestApkUtils.setKeyboardPkg(mSuggestPkg);
		}

		// An online theme id wins; otherwise the built-in one is used, and that id goes into both
		// request URLs.
		String appId = UpdateVersion
				.getOnlineKeyValue(this, themeIdOnlineKey);
		if (appId != null && !TextUtils.isEmpty(appId)) {
			mAppId = appId;
		} else {
			// 默认加载主题id
			mAppId = AppUtils.getThemeId(this);
		}
		Log.d(TAG, "appid is: " + mAppId);
		// Only the poster URL is built here; the theme URL is built by nextPage inside
		// onRefershClick, which moves page 0 to 1 on first start.
		mGetSuggestListUrl = RemoteRequestFactory
				.assembleGetThemeAdsListUrl(mAppId);

		// 刷新主题列表信息
		onRefershClick();

		// 请求联动海报信息
		postFetchSuggestData();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The rating dialog is closed when the activity leaves the foreground.
		if (mRateDlg.isShowing()) {
			mRateDlg.dismiss();
		}

		// Auto scrolling restarts in onResume only when remote posters follow the local one.
		mSuggestPoster.stopAutoScroll();

		// 友盟统计
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mSuggestInfoList.size() > 1) {
			mSuggestPoster.startAutoScroll();
		}

		// 友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Both outstanding requests are dropped on stop; onRestart posts them again when their
		// data is missing.
		RemoteInteractor.getInstance(this).cancelRequest(mGetSuggestListUrl);
		RemoteInteractor.getInstance(this).cancelRequest(mGetThemeListUrl);
		RemoteInteractor.getInstance(this).removeListener(this);

		ImageLoaderWrapper.pauseImageLoader();

		// Lets the list report its image fetch stats each time the activity stops.
		mThemeListView.postImageFetchStats();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		mSuggestRetryCount = 0;

		// A size of 1 or less means only the local poster is present, so the remote posters never
		// arrived and are fetched again. An empty theme list, or a page request that onStop
		// cancelled while loading, likewise re-fetches the current page url; a failed first page
		// was stepped back to 0 and is counted again.
		if (mSuggestInfoList.size() <= 1) {
			postFetchSuggestData();
		}
		if (mThemeInfoList.isEmpty() || !mIvRefersh.isEnabled()) {
			if (0 == mCurrentPage) {
				nextPage();
			}
			postFetchThemeData();
		}

		RemoteInteractor.getInstance(this).addListener(this);

		ImageLoaderWrapper.resumeImageLoader();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the shared network and image loader instances and empties every list and view
		// that holds theme or poster data.
		RemoteInteractor.getInstance(this).release();
		ImageLoaderWrapper.release();
		mSuggestBuffer.clear();
		mSuggestInfoList.clear();
		mThemeInfoList.clear();

		mSuggestPoster.clearSuggestInfo();
		mThemeListView.clearThemeInfo();
	}

	/**
	 * Prefers a drawable named by ThemeElement.POSTER when getResId finds one (id above 0),
	 * otherwise falls back to the preview drawable name.
	 */
	private String resolvePosterRes() {
		int posterResId = AccessResUtils.getResId(this, ThemeElement.POSTER,
				"drawable", mPkgName);
		if (posterResId > 0) {
			return ThemeElement.POSTER;
		} else {
			return ThemeElement.PREVIEW;
		}
	}

	// ========================= View 监听 =======================================
	@Override
	public void onClick(View v) {
		// Routes by view: refresh loads the next page, the three counters open the rating dialog,
		// and the action button acts on the local poster.
		if (v.equals(mIvRefersh)) {
			onRefershClick();
			StatsUtils.postBtnClickEvent(this, StatsUtils.LABEL_REFRESH);
		} else if (v.equals(mBtnComment) || v.equals(mBtnLike)
				|| v.equals(mBtnRate)) {
			onRateClick();
		} else if (v.equals(mBtnPosterAction)) {
			onPosterActionClick();
		}
	}

	/**
	 * For a keyboard theme poster the steps go in order: install the keyboard if missing, else
	 * install the theme if missing, else open the keyboard. Other posters go through
	 * doSuggestAppAction with false, while the action button passes true.
	 */
	@Override
	public void onPosterClick(String pkgName) {
		// 转化成本地宣传包名
		String pkg = SuggestApkUtils.getPkgNameFromInstallSource(pkgName);

		if (ThemeManager.getInstance(this).isKeyboradTheme(pkg)) {
			// 海报为键盘主题
			String targetPkgName = null;
			String launchAppPkg = null;
			// With no suggestion package nothing is installed or launched, and the stats event is
			// sent with both targets null.
			if (mSuggestPkg != null) {
				if (!SuggestApkUtils.isApkInstalled(this, mSuggestPkg)) {
					// 安装软键盘
					SuggestApkUtils.goToInstallApk(this, mSuggestPkg, mPkgName,
							"suggestposter");
					targetPkgName = mSuggestPkg;
				} else if (!SuggestApkUtils.isApkInstalled(this, pkg)) {
					// 安装主题
					SuggestApkUtils.goToInstallApk(this, pkg, mPkgName,
							"suggestposter");
					targetPkgName = pkg;
				} else {
					// 打开软键盘
					SuggestApkUtils.launchAppMainActivity(this, mSuggestPkg);
					launchAppPkg = mSuggestPkg;
				}
			}

			// Records which package an install was started for or which app was launched; with a
			// suggestion package set, exactly one of the two is non-null.
			UmengStatsUtils.postThemePosterClickEvent(this, pkgName,
					targetPkgName, launchAppPkg);
		} else {
			SuggestApkUtils.doSuggestAppAction(this, pkgName, mPkgName, false);
		}
	}

	private void onPosterActionClick() {
		// Uses the local poster's data, which initOnlineConfig may have replaced with the online
		// suggestion package.
		if (mLocalPosterInfo != null) {
			SuggestApkUtils.doSuggestAppAction(this, mLocalPosterInfo.mData,
					mPkgName, true);
		}
	}

	private void onRefershClick() {
		// Without an app id no URL can be built, so no request goes out and the UI state is left
		// as it is.
		if (mAppId == null) {
			Log.d(TAG, "app id is null, can't fetch data !!");
			return;
		}

		// 实现icon旋转显示
		switchUI(UI_LOADING);

		// 先取消前次请求
		RemoteInteractor.getInstance(this).cancelRequest(mGetThemeListUrl);

		// 更新下一页请求
		nextPage();

		RemoteInteractor.getInstance(this).postGetJsonObjectRequest(
				mGetThemeListUrl, true, true);

	}

	private void onRateClick() {
		mRateDlg.show();
	}

	/**
	 * Increments the page and rebuilds the URL from it; replies are matched against this URL, so a
	 * reply for an older page no longer matches and is ignored.
	 */
	private void nextPage() {
		mCurrentPage++;
		mGetThemeListUrl = RemoteRequestFactory.assembleGetThemeListUrl(mAppId,
				mCurrentPage, mPageItemNum);
	}

	// ========================= 数据请求 =======================================
	private void postFetchSuggestData() {

		// Cancelling first keeps at most one poster request per URL outstanding.
		RemoteInteractor.getInstance(this).cancelRequest(mGetSuggestListUrl);

		RemoteInteractor.getInstance(this).postGetJsonObjectRequest(
				mGetSuggestListUrl, true, true);
	}

	private void postFetchThemeData() {

		// Re-posts the current page URL without advancing, as onRestart does.
		RemoteInteractor.getInstance(this).cancelRequest(mGetThemeListUrl);

		RemoteInteractor.getInstance(this).postGetJsonObjectRequest(
				mGetThemeListUrl, true, true);

	}

	@Override
	public void onResponse(String requestUrl, Object response) {
		// A response that is not a JSONObject is logged and passed on as null. The fetch is
		// counted as a success even when the page decodes to nothing.
		if (mGetThemeListUrl.equals(requestUrl)) {
			JSONObject themeData = null;
			try {
				themeData = (JSONObject) response;
			} catch (Exception e) {
				e.printStackTrace();
			}
			onGetThemeDataResponse(themeData);

			// 继续添加统计请求
			StatsUtils.postFetchStatsEvent(this, StatsUtils.KEY_FETCH_THEME_JSON, true);
		} else if (mGetSuggestListUrl.equals(requestUrl)) {
			JSONObject suggestData = null;
			try {
				suggestData = (JSONObject) response;
			} catch (Exception e) {
				e.printStackTrace();
			}

			onGetSuggestDataResponse(suggestData);
		}
	}

	@Override
	public void onCacheResponse(String requestUrl, Object response) {
	}

	@Override
	public void onErrorResponse(String requestUrl, VolleyError error) {

		// The toast text is the resource message plus the error class and HTTP status, or "unkown"
		// when there is no error or no response.
		String errorTip = mStrFetchThemeError;

		String errorMsg = "get request url: " + requestUrl + " error: ";
		if (null == error) {
			errorMsg += " unkown";
			errorTip += " unkown";
		} else if (null == error.networkResponse) {
			errorMsg += error.getClass().getSimpleName() + " status code null";
			errorTip += error.getClass().getSimpleName() + " error code unkown";
		} else {
			errorMsg += error.getClass().getSimpleName() + " status code: "
					+ error.networkResponse.statusCode;
			errorTip += error.getClass().getSimpleName() + " error code: "
					+ error.networkResponse.statusCode;
		}
		Log.d(TAG, errorMsg);

		if (mGetThemeListUrl.equals(requestUrl)) {
			showTip(errorTip);
			// A failed request has already advanced mCurrentPage in nextPage(), so step it back to
			// keep the next refresh on the page that failed. Page 1 steps back to 0, which nextPage()
			// turns into 1 again before any request.
			if (mCurrentPage > 0) {
				// 获取失败
				mCurrentPage--;
			}

			switchUI(UI_NO_DATA);

			// 继续添加统计请求
			StatsUtils.postFetchStatsEvent(this, StatsUtils.KEY_FETCH_THEME_JSON, false);
		} else if (mGetSuggestListUrl.equals(requestUrl)) {
			// Poster failures show no toast and are retried until mSuggestRetryCount reaches
			// SUGGEST_RETRY_COUNT, then left to onRestart.
			if (mSuggestRetryCount < SUGGEST_RETRY_COUNT) {
				mSuggestRetryCount++;
				Log.d(TAG, "retry No." + mSuggestRetryCount
						+ " to fetch suggest info !!");
				postFetchSuggestData();
			}
		}
	}

	/**
	 * The list is cleared before decoding, so it holds only the newest page. An empty page other
	 * than 1 wraps around: page 4 empty resets to 0, nextPage makes it 1, and page 1 is requested
	 * while loading is still shown. An empty page 1 ends in the no-data state.
	 */
	private void onGetThemeDataResponse(JSONObject response) {
		mThemeInfoList.clear();
		RemoteRawDecoder.decodeThemeListRaw(mThemeInfoList, response);
		if (mThemeInfoList.isEmpty()) {
			if (1 != mCurrentPage) {
				Log.i(TAG, "fetch theme page is empty, current page="
						+ mCurrentPage
						+ ", may be is not data, set page to 0, and re-fetch");

				mCurrentPage = 0;
				nextPage();
				RemoteInteractor.getInstance(this).postGetJsonObjectRequest(
						mGetThemeListUrl, true, true);
			} else {
				switchUI(UI_NO_DATA);
			}
		} else {
			Log.i(TAG, "fetch done, current page=" + mCurrentPage);
			// Themes are sorted before the list view receives them.
			ThemeListPolicy.sort(this, mThemeInfoList);

			showThemeInfoResult();

			mThemeListView.setThemeInfo(mThemeInfoList);

			switchUI(UI_WTIH_DATA);
		}
	}

	/**
	 * Decoded posters pass through a temporary buffer that drops this app's own package, are
	 * appended after the local poster, then the buffer is cleared for the next reply.
	 */
	private void onGetSuggestDataResponse(JSONObject response) {
		RemoteRawDecoder.decodeSuggestListRaw(mSuggestBuffer, response);
		ThemeListPolicy.excludeSuggestPkg(this, mSuggestBuffer, mPkgName);
		if (!mSuggestBuffer.isEmpty()) {
			mSuggestInfoList.addAll(mSuggestBuffer);
			mSuggestPoster.addSuggestInfo(mSuggestBuffer);
		} else {
			Log.i(TAG, "get suggest data is empty !!");
		}
		mSuggestBuffer.clear();

		showSuggestInfoResult();
	}

	/**
	 * Logs every theme of the current page with its index.
	 */
	private void showThemeInfoResult() {
		mBuffer.delete(0, mBuffer.length());
		for (int i = 0; i < mThemeInfoList.size(); i++) {
			ThemeInfo info = mThemeInfoList.get(i);
			if (null != info) {
				mBuffer.append("\n" + "No." + i + ": " + "\n");
				mBuffer.append(info.toString());
			}
		}
		Log.d(TAG, mBuffer.toString());
	}

	/**
	 * Logs every poster, with the local one at index 0.
	 */
	private void showSuggestInfoResult() {
		mBuffer.delete(0, mBuffer.length());
		for (int i = 0; i < mSuggestInfoList.size(); i++) {
			SuggestInfo info = mSuggestInfoList.get(i);
			if (null != info) {
				mBuffer.append("\n" + "No." + i + ": " + "\n");
				mBuffer.append(info.toString());
			}
		}
		Log.d(TAG, mBuffer.toString());
	}

	private void showTip(String tip) {
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only the loading state disables refresh and starts the spin. No-data shows the empty view
	 * only when the list is empty, so an error keeps any earlier page visible.
	 */
	private void switchUI(int uiType) {
		switch (uiType) {
		case UI_LOADING:
			mIvRefersh.setEnabled(false);
			mAnimRefersh.start();

			mNoDataView.setVisibility(View.GONE);
			break;
		case UI_NO_DATA:
			mIvRefersh.setEnabled(true);
			mAnimRefersh.cancel();
			if (mThemeInfoList.isEmpty()) {
				mNoDataView.setVisibility(View.VISIBLE);
				mThemeListView.setVisibility(View.GONE);
			} else {
				mNoDataView.setVisibility(View.GONE);
				mThemeListView.setVisibility(View.VISIBLE);
			}
			break;
		default:
			mIvRefersh.setEnabled(true);
			mAnimRefersh.cancel();
			mNoDataView.setVisibility(View.GONE);
			mThemeListView.setVisibility(View.VISIBLE);
			break;
		}
	}

}
