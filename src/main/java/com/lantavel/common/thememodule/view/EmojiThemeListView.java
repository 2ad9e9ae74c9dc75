/*
 * Shows theme previews in a two-column grid backed by mThemeInfoList, which the inner adapter
 * binds to inflated item layouts. onMeasure works out the preview size that getView gives each
 * item image, and getView asks ImageLoaderWrapper to load the preview with this view as the
 * loading listener. The listener callbacks switch between placeholder and loaded bitmap, and tag
 * the image with its URL so a rebind can skip a repeat request. An ImageFetchStats instance, if
 * enabled, times fetches that do not come from the disk cache. Every list-editing method changes
 * the list and then calls notifyDataSetChanged; after release() nulls the list, those methods do
 * nothing.
 */
package com.lantavel.common.thememodule.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.common.inbuymodule.SuggestApkUtils;
import com.android.common.inbuymodule.UmengStatsUtils;
import com.lantavel.common.thememodule.R;
import com.lantavel.common.thememodule.data.ThemeElement;
import com.lantavel.common.thememodule.data.ThemeInfo;
import com.lantavel.common.thememodule.data.ThemeManager;
import com.lantavel.common.thememodule.network.ImageLoaderWrapper;
import com.lantavel.common.thememodule.utils.ImageFetchStats;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * 表情商店主题显示
 */
public class EmojiThemeListView extends GridView implements AbsListView.RecyclerListener, ImageLoadingListener
{
    private static final String TAG = EmojiThemeListView.class.getSimpleName();
    /**
     * getView takes the synchronous disk-cache display path only when the position is not above
     * this value, the image has no URL tag and the URL is in the disk cache.
     */
    private static final int SYNC_LOAD_IMAGE_POSITION = -1;// 位置不大于此值时使用同步加载图片
    private Context mContext = null;
    /**
     * Host package name, passed as the source package when a click opens the install page.
     */
    private String mPkgName = null;
    private int mVerticalSpacing;  //行距
    private int mHorizontalSpacing; //列距
    /**
     * Filled in init with the padding reported by the round shadow background drawable.
     */
    private Rect mDrawablePadding;
    private int mNumColumn = 2;              //列数
    /**
     * init overwrites this with the preview ratio resource; the item height is this ratio times
     * the item width.
     */
    private float mHeightWidthRatio = 0.7675f;  //图片宽高比
    /**
     * Set in onMeasure and applied to each item image's layout params in getView.
     */
    private int mItemWidth;
    private int mItemHeight;                 //item高
    private EmojiThemeListViewAdapter mListAdapter = null;
    /**
     * Shared by the adapter, the click handler and the editing methods; release() sets it to null,
     * so every reader checks for null first.
     */
    private ArrayList<ThemeInfo> mThemeInfoList = new ArrayList<ThemeInfo>();
    /**
     * When false the name is shown under the preview; when true it is hidden.
     */
    private boolean mShowNameFlag = false;//是否显示主题名称
    /**
     * When false the downloaded badge is hidden for every item, whatever its install state.
     */
    private boolean mShowInstall = true;
    private ThemeClickListener mThemeClickListener = null;
    /**
     * Created only when the needFetchStats XML attribute is true; otherwise every stats call is
     * skipped.
     */
    private ImageFetchStats mImageFetchStats = null;
    /**
     * Supplied from outside through setGestureDetector; it sees each touch before the grid does.
     */
    private GestureDetector mGestureDetector = null;

    /**
     * Item图片正在加载时的默认图片
     */
    private Drawable mItemImageLoadingDrawable;
    /**
     * Item图片加载失败的默认图片
     */
    private Drawable mItemImageFailedDrawable;
    /**
     * Item图片加载时的默认背景
     */
    private Drawable mItemImageBackground;

    public EmojiThemeListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public EmojiThemeListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Loads spacing, background padding and the preview ratio from resources, then installs the
     * adapter and the column count. The fetch-stats switch is read from the XML attributes last.
     */
    private void init(Context context, AttributeSet attrs)
    {
        mContext = context;
        Resources res = mContext.getResources();
        mPkgName = mContext.getPackageName();
        setListener();
        mVerticalSpacing = (int) res.getDimension(com.lantavel.common.thememodule.R.dimen.themelist_VerticalSpacing);
        mHorizontalSpacing = (int) res.getDimension(com.lantavel.common.thememodule.R.dimen.themelist_HorizontalSpacing);
        mDrawablePadding = new Rect();
        Drawable bk =
                res.getDrawable(com.lantavel.common.thememodule.R.drawable.theme_module_round_wrapper_shadow_bk);
        if (bk != null)
        {
            bk.getPadding(mDrawablePadding);
        }

        TypedValue outValue = new TypedValue();
        // resolveRefs is true so that a reference resolves to the float value that getFloat reads.
        res.getValue(com.lantavel.common.thememodule.R.dimen.theme_module_preview_ratio, outValue, true);
        mHeightWidthRatio = outValue.getFloat();

        mListAdapter = new EmojiThemeListViewAdapter();
        setAdapter(mListAdapter);
        setNumColumns(mNumColumn);
        setSelector(com.lantavel.common.thememodule.R.drawable.themelistview_select);

        // needFetchStats defaults to false; the TypedArray is recycled as soon as that one value
        // is read.
        TypedArray a = mContext.obtainStyledAttributes(
                attrs, com.lantavel.common.thememodule.R.styleable.EmojiThemeListView, 0, 0);
        boolean needFetchStats =
                a.getBoolean(com.lantavel.common.thememodule.R.styleable.EmojiThemeListView_needFetchStats,
                             false);
        if (needFetchStats)
        {
            mImageFetchStats = new ImageFetchStats(mContext);
        }
        else
        {
            mImageFetchStats = null;
        }
        a.recycle();
    }

    /**
     * Wires item clicks and registers this view as the recycler listener, so scrapped rows cancel
     * their pending image loads.
     */
    private void setListener()
    {
        setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The bounds check skips clicks whose position no longer matches the list, since
                // the list can be changed between layout and click.
                if (position >= 0 && position < mThemeInfoList.size())
                {
                    ThemeInfo themeInfo = mThemeInfoList.get(position);
                    if (themeInfo.mPkgName != null)
                    {
                        String dstPkg = null;
                        //未安装且非内置的主题,跳转去安装
                        if (!themeInfo.mInstalled && !themeInfo.mIsInternal)
                        {
                            SuggestApkUtils.goToInstallApk(getContext(),
                                                           themeInfo.mPkgName,
                                                           mPkgName,
                                                           "themelist");
                            dstPkg = themeInfo.mPkgName;
                        }
                        else
                        {
                            if (mThemeClickListener != null)
                            {
                                mThemeClickListener.onThemeClick(themeInfo.mPkgName);
                            }
                        }
                        // Internal themes are reported by display name and all others by package
                        // name.
                        String statsName = themeInfo.mPkgName;
                        if (themeInfo.mIsInternal)
                        {
                            statsName = themeInfo.mName;
                        }
                        UmengStatsUtils.postThemeListClickEvent(mContext,
                                                                statsName,
                                                                themeInfo.mName,
                                                                themeInfo.mIsInternal,
                                                                dstPkg,
                                                                null);
                    }
                }
            }
        });
        setRecyclerListener(this);
    }

    /**
     * mNumColumn has to follow the grid's real column count, because onMeasure divides the width
     * by it.
     */
    @Override
    public void setNumColumns(int numColumns)
    {
        super.setNumColumns(numColumns);
        mNumColumn = numColumns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each column gets an equal share of the width left after padding and the gaps between
        // columns; the gap used is mHorizontalSpacing. Example: 720 wide, 20 padding each side,
        // spacing 16, 2 columns gives (720-40-16)/2 = 332, and at ratio 0.7675 a height of 254.
        mItemWidth =
                (mathMeasure(widthMeasureSpec) - getPaddingLeft() - getPaddingRight() - (mNumColumn - 1) *
                 mHorizontalSpacing) / mNumColumn;
        mItemHeight = (int) (mHeightWidthRatio * mItemWidth);
    }

    /**
     * gridview 组合触摸事件重载
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // When the external detector consumes the event, the grid never sees it, so scrolling and
        // item clicks are skipped for that event.
        boolean ret = false;
        if (mGestureDetector != null)
        {
            ret = mGestureDetector.onTouchEvent(ev);
        }
        return ret ? true : super.onTouchEvent(ev);
    }

    /**
     * EXACTLY and AT_MOST specs yield their size, as the grid fills it. UNSPECIFIED gives 0, so
     * items only get a positive width under a bounded width spec.
     */
    private int mathMeasure(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY)
        {
            result = specSize;
        }
        else if (specMode == MeasureSpec.AT_MOST)
        {
            result = specSize;
        }
        return result;
    }

    /**
     * Cancels the load still bound to a scrapped row's image, so that a late result is not drawn
     * into the row after it is reused for another theme.
     */
    @Override
    public void onMovedToScrapHeap(View view)
    {
        ImageView itemImage = (ImageView) view.findViewById(com.lantavel.common.thememodule.R.id.theme_module_themeicon);
        if (itemImage != null)
        {
            ImageLoaderWrapper.cancelLoadTask(itemImage);
        }
    }

    /**
     * The placeholder is applied only when both the loading drawable and the background are set.
     * The tag is cleared so that getView does not treat the image as already showing this URL. A
     * stats sample starts only for URLs missing from the disk cache, so cached loads are not
     * timed.
     */
    @Override
    public void onLoadingStarted(String imageUri, View view)
    {
        if (view instanceof ImageView)
        {
            ImageView imageView = (ImageView) view;
            if (mItemImageLoadingDrawable != null && mItemImageBackground != null)
            {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundDrawable(mItemImageBackground);
                imageView.setImageDrawable(mItemImageLoadingDrawable);
                imageView.setTag(null);
            }
        }

        if (mImageFetchStats != null)
        {
            if (!ImageLoaderWrapper.isUrlFromDiskCache(imageUri))
            {
                mImageFetchStats.startSample(imageUri, System.currentTimeMillis());
            }
        }
    }

    /**
     * Shows the failure drawable under the same both-drawables rule, and drops the timing sample
     * that onLoadingStarted opened for a network URL.
     */
    @Override
    public void onLoadingFailed(String url, View view, FailReason failReason)
    {
        if (view instanceof ImageView)
        {
            ImageView imageView = (ImageView) view;
            if (mItemImageFailedDrawable != null && mItemImageBackground != null)
            {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundDrawable(mItemImageBackground);
                imageView.setImageDrawable(mItemImageFailedDrawable);
                imageView.setTag(null);
            }
        }

        if (mImageFetchStats != null)
        {
            if (!ImageLoaderWrapper.isUrlFromDiskCache(url))
            {
                mImageFetchStats.cancelSample(url);
            }
        }
    }

    /**
     * On success the bitmap is center-cropped, the placeholder background is removed and the URL
     * is stored as the tag; getView compares that tag to skip reloading. The sample is completed
     * only if one is waiting, and disk-cache loads never opened one.
     */
    @Override
    public void onLoadingComplete(String imageUri,
                                  View view,
                                  Bitmap loadedImage)
    {
        if (view instanceof ImageView)
        {
            ImageView imageView = (ImageView) view;
            if (loadedImage != null)
            {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(loadedImage);
                imageView.setBackgroundDrawable(null);
                imageView.setTag(imageUri);
            }
        }

        if (mImageFetchStats != null)
        {
            if (mImageFetchStats.isSampleWaitComplete(imageUri))
            {
                mImageFetchStats.completeSample(imageUri, System.currentTimeMillis());
            }
        }
    }

    /**
     * Nothing is reset here, so a cancelled load leaves whatever placeholder is already showing.
     */
    @Override
    public void onLoadingCancelled(String imageUri, View view)
    {
    }

    public int getItemCount()
    {
        return mThemeInfoList == null ? 0 : mThemeInfoList.size();
    }

    /**
     * Replaces the contents in place, keeping the same list object that the adapter reads. As with
     * ArrayList.addAll, a null argument throws NullPointerException after the clear.
     */
    public void setThemeInfo(ArrayList<ThemeInfo> themeInfoList)
    {
        if (mThemeInfoList != null)
        {
            mThemeInfoList.clear();
            mThemeInfoList.addAll(themeInfoList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * These must be set before loads start. If the background or the relevant placeholder is null,
     * the loading callbacks leave the image as it is.
     */
    public void setLoadingRes(Drawable itemImageBackground,
                              Drawable itemImageLoadingDrawable,
                              Drawable itemImageFailedDrawable)
    {
        mItemImageBackground = itemImageBackground;
        mItemImageLoadingDrawable = itemImageLoadingDrawable;
        mItemImageFailedDrawable = itemImageFailedDrawable;
    }

    public void clearThemeInfo()
    {
        if (mThemeInfoList != null)
        {
            mThemeInfoList.clear();
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Child bitmaps are cleared first, while the children are still attached. The adapter is then
     * detached, and the list and helpers are set to null. After this, getItemCount returns 0 and
     * the editing methods do nothing.
     */
    public void release()
    {
        releaseReference();
        setAdapter(null);
        mThemeInfoList.clear();
        mThemeInfoList = null;
        mListAdapter = null;

        mItemImageBackground = null;
        mItemImageFailedDrawable = null;
        mItemImageLoadingDrawable = null;
        mImageFetchStats = null;
        mThemeClickListener = null;
        mGestureDetector = null;
    }

    private void releaseReference()
    {
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            try
            {
                // Items are FrameLayouts inflated from a layout; their preview is the theme icon.
                ImageView childView = (ImageView) getChildAt(i).findViewById(
                        com.lantavel.common.thememodule.R.id.theme_module_themeicon);
                if (childView != null)
                {
                    childView.setImageBitmap(null);
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Reads mThemeInfoList from the outer view directly, so any change to the list needs a
     * notifyDataSetChanged call to show.
     */
    public class EmojiThemeListViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mThemeInfoList == null ? 0 : mThemeInfoList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mThemeInfoList == null ? null : mThemeInfoList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView when given. Inflating with a null root means the item gets no layout
         * params from the parent. Positions outside the list return the bare view without binding.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            LayoutInflater inflater = LayoutInflater.from(getContext());

            if (view == null)
            {
                view = inflater.inflate(
                        com.lantavel.common.thememodule.R.layout.emojithemelist_item_layout, null);
            }
            if (mThemeInfoList == null ||
                position < 0 || position >= mThemeInfoList.size())
            {
                return view;
            }

            ImageView itemImage =
                    (ImageView) view.findViewById(com.lantavel.common.thememodule.R.id.theme_module_themeicon);
            ImageView usedImage =
                    (ImageView) view.findViewById(com.lantavel.common.thememodule.R.id.theme_module_setting_selection_press);
            ImageView downloadImage =
                    (ImageView) view.findViewById(com.lantavel.common.thememodule.R.id.theme_module_downloaded);
            TextView textView =
                    (TextView) view.findViewById(com.lantavel.common.thememodule.R.id.theme_module_themename);

            // Every item image is forced to the size computed in onMeasure. An image with no
            // params gets FrameLayout params, matching its parent in the item layout.
            ViewGroup.LayoutParams lp = itemImage.getLayoutParams();
            if (lp == null)
            {
                lp = new FrameLayout.LayoutParams(mItemWidth, mItemHeight);
            }
            else
            {
                lp.width = mItemWidth;
                lp.height = mItemHeight;
            }
            itemImage.setLayoutParams(lp);

            ThemeInfo themeInfo = mThemeInfoList.get(position);
            if (themeInfo != null)
            {

                if (themeInfo.mPreviewSUrl != null && itemImage != null)
                {
                    boolean shouldLoad = true;
                    boolean shouldLoadSync = false;
                    // The tag holds the URL of the bitmap last shown in this image. A recycled row
                    // tagged with another theme's URL therefore still loads, while a rebind of the
                    // same theme is skipped.
                    String url = (String) itemImage.getTag();
                    if (url == null &&
                        ImageLoaderWrapper.isInDiskCache(
                                themeInfo.mPreviewSUrl) &&
                        position <= SYNC_LOAD_IMAGE_POSITION)
                    {
                        shouldLoadSync = true;
                        Log.i(TAG, "url=" + themeInfo.mPreviewSUrl +
                                   " use sync load to boot it !!");
                    }
					/*
					 * 防止重复请求
					 */
                    if (url != null && url.equals(themeInfo.mPreviewSUrl))
                    {
                        shouldLoad = false;
                    }
                    if (shouldLoad)
                    {
                        if (shouldLoadSync)
                        {
                            ImageLoaderWrapper.postDisplayTask(
                                    themeInfo.mPreviewSUrl,
                                    itemImage,
                                    ImageLoaderWrapper.sDiskSyncDisplayOp,
                                    EmojiThemeListView.this,
                                    null);
                        }
                        else
                        {
                            ImageLoaderWrapper.postDisplayTask(
                                    themeInfo.mPreviewSUrl,
                                    itemImage,
                                    EmojiThemeListView.this,
                                    null);
                        }
                    }
                }

                // Text and visibility are left unchanged when the theme has no name.
                if (themeInfo.mName != null && textView != null)
                {
                    if (!mShowNameFlag)
                    {
                        textView.setText(themeInfo.mName);
                        textView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The used badge marks the theme that setCurrentTheme or themeUninstall flagged as
                // current.
                if (themeInfo.mUsed)
                {
                    usedImage.setVisibility(View.VISIBLE);
                } else
                {
                    usedImage.setVisibility(View.GONE);
                }
                // The downloaded badge shows only when mShowInstall is true and the theme is
                // installed; every other case hides it.
                if (mShowInstall)
                {
                	if (themeInfo.mInstalled)
                    {
                        downloadImage.setVisibility(View.VISIBLE);
                    }
                	else
                	{
                		downloadImage.setVisibility(View.GONE);
                	}
                }
                else
                {
                	downloadImage.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * Deduplicates by package name. An existing entry is updated in place through copyFrom, so it
     * keeps its position; a new one is appended. An entry with a null package name never matches
     * in getTheme, so it is always appended.
     */
    public void addThemeInfo(ThemeInfo themeInfo)
    {
        if (themeInfo != null && mThemeInfoList != null)
        {
            ThemeInfo old = getTheme(themeInfo.mPkgName);
            if (old == null)
            {
                mThemeInfoList.add(themeInfo);
            }
            else
            {
                old.copyFrom(themeInfo);
            }
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends without the package-name check, so a theme already in the list can appear twice; an
     * empty or null argument changes nothing.
     */
    public void addThemeInfoList(ArrayList<ThemeInfo> themeInfoList)
    {
        if (themeInfoList != null && !themeInfoList.isEmpty() && mThemeInfoList != null)
        {
            mThemeInfoList.addAll(themeInfoList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    public void setThemeInfoList(ArrayList<ThemeInfo> themeInfoList)
    {
        if (mThemeInfoList != null)
        {
            mThemeInfoList.clear();
            mThemeInfoList.addAll(themeInfoList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears mUsed on every entry that has a package name and sets it on those equal to pkgName.
     * If nothing matches, no entry is marked used. Entries with a null package name keep their
     * flag.
     */
    public void setCurrentTheme(String pkgName)
    {
        if (mThemeInfoList != null)
        {
            for (int i = 0; i < mThemeInfoList.size(); i++)
            {
                ThemeInfo themeInfo = mThemeInfoList.get(i);
                if (themeInfo != null && themeInfo.mPkgName != null)
                {
                    themeInfo.mUsed = false;
                    if (themeInfo.mPkgName.equals(pkgName))
                    {
                        themeInfo.mUsed = true;
                    }
                }
            }
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear scan that returns the first entry whose package name equals pkgName; returns null for
     * a null list or a null pkgName.
     */
    private ThemeInfo getTheme(String pkgName)
    {
        if (mThemeInfoList != null)
        {
            for (int i = 0; i < mThemeInfoList.size(); i++)
            {
                ThemeInfo themeInfo = mThemeInfoList.get(i);
                if (themeInfo != null && themeInfo.mPkgName != null)
                {
                    if (themeInfo.mPkgName.equals(pkgName))
                    {
                        return themeInfo;
                    }
                }
            }
        }
        else
        {
            return null;
        }
        return null;
    }

    private boolean isThemeExisted(String pkgName)
    {
        ThemeInfo themeInfo = getTheme(pkgName);
        if (themeInfo != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * A listed theme is only flagged installed. An unlisted one is built by ThemeManager and
     * appended, but only when autoAdd is true.
     */
    public void themeInstalled(String pkgName, boolean autoAdd)
    {
        if (mThemeInfoList != null)
        {
            ThemeInfo themeInfo = getTheme(pkgName);
            if (themeInfo != null)
            {
                themeInfo.mInstalled = true;
                mListAdapter.notifyDataSetChanged();
            }
            else if (autoAdd)
            {
                themeInfo = ThemeManager.getInstance(mContext).createThemeInfoFromPkg(pkgName);
                mThemeInfoList.add(themeInfo);
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * If the removed theme was current, ThemeManager is reset to the default and the default
     * entry, if listed, is marked used. This happens before any removal, so the grid never
     * refreshes without a current theme.
     */
    public void themeUninstall(String pkgName, boolean autoDelete)
    {
        if (mThemeInfoList != null)
        {
            ThemeInfo themeInfo = getTheme(pkgName);
            if (themeInfo != null)
            {
                themeInfo.mInstalled = false;
                if (themeInfo.mUsed)
                {
                    themeInfo.mUsed = false;
                    ThemeManager.getInstance(mContext).setCurrentToDefault();
                    //标记默认主题为当前使用
                    ThemeInfo defaultTheme = getTheme(ThemeElement.DEFAULT_THEME_PKG);
                    if (defaultTheme != null)
                    {
                        defaultTheme.mUsed = true;
                    }
                }
                // autoDelete removes the uninstalled entry; otherwise it stays listed and is only
                // marked not installed.
                if (autoDelete)
                {
                    mThemeInfoList.remove(themeInfo);
                }
                mListAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Does nothing unless fetch stats were enabled in XML.
     */
    public void postImageFetchStats()
    {
        if (mImageFetchStats != null)
        {
            mImageFetchStats.postStats();
        }
    }
    
    public void setThemeClickListener(ThemeClickListener listener)
    {
        mThemeClickListener = listener;
    }

    public void setGestureDetector(GestureDetector gestureDetector)
    {
        mGestureDetector = gestureDetector;
    }

    public void setShowInstall(boolean showInstall)
    {
        mShowInstall = showInstall;
    }
    /**
     * Called with the package name when an installed or internal theme is clicked.
     */
    public interface ThemeClickListener {
        void onThemeClick(String pkg);
    };
}
