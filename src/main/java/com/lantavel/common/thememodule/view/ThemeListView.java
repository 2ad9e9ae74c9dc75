/*
 * Lays out theme previews in a grid, sizes each cell to the measured width, and on a tap either
 * opens the installed theme or routes to its install page. The grid keeps its own copy of the
 * ThemeInfo list. The inner adapter reads that copy to bind each recycled cell and posts an image
 * load with the grid itself as the loading listener. Those callbacks swap in the drawables given
 * to setLoadingRes. They also time network fetches through ImageFetchStats and post success or
 * network-failure events to StatsUtils. getView sizes each image from the cell size last computed
 * by onMeasure.
 */
package com.lantavel.common.thememodule.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.common.inbuymodule.SuggestApkUtils;
import com.lantavel.common.thememodule.R;
import com.lantavel.common.thememodule.data.ThemeInfo;
import com.lantavel.common.thememodule.network.ImageLoaderWrapper;
import com.lantavel.common.thememodule.utils.ImageFetchStats;
import com.lantavel.common.thememodule.utils.StatsUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ThemeListView extends GridView implements ImageLoadingListener {
    private Context mContext = null;
    /**
     * onMeasure divides the width by this value; the setNumColumns override keeps it in step, and
     * init applies the initial 3 to the grid.
     */
    private int     mNumColumn        = 3;
    /**
     * Initial value only; init replaces it with the float from theme_module_preview_ratio.
     */
    private float   mHeightWidthRatio   = 0.7675f;
    private int     mItemWidth;
    private int     mItemHeight;
    private int     mVerticalSpacing;
    private int     mHorizontalSpacing;
    private boolean mShowNameFlag = false;
    private String mPkgName = null;
    /**
     * Insets of the shadow background drawable, which onMeasure subtracts from both sides of each
     * cell's width.
     */
    private Rect    mDrawablePadding;
    private Drawable mItemImageBackground;
    private Drawable mItemImageLoadingDrawable;
    private Drawable mItemImageFailedDrawable;

    private ThemeListViewAdapter mThemeListViewAdapter;
    private ArrayList<ThemeInfo> mThemeInfoArrayList = new ArrayList<ThemeInfo>();
    private ImageFetchStats mImageFetchStats = null;

    /**
     * Binds each position of mThemeInfoArrayList to one cell; getItemId simply returns the
     * position.
     */
    public class ThemeListViewAdapter extends BaseAdapter {
        ThemeListViewAdapter() {
        }

        public int getCount(){
            return mThemeInfoArrayList.size();
        }
        public Object getItem(int position){
            return mThemeInfoArrayList.get(position);
        }
        public long getItemId(int position){
           return position;
        }

        /**
         * A cell is inflated only when none is recycled, and a new image load is posted on every
         * bind. A null preview URL posts nothing, so a recycled cell keeps the image it last
         * showed.
         */
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = convertView;
            if(view == null)
                view = inflater.inflate(R.layout.themelist_item_layout, null);
            
            ImageView itemImage = (ImageView) view.findViewById(R.id.theme_module_themeicon);
            TextView textView = (TextView) view.findViewById(R.id.theme_module_themename);
            if(mThemeInfoArrayList.size() != 0){
                if(mThemeInfoArrayList.get(position).mPreviewSUrl != null) {
                    ImageLoaderWrapper.postDisplayTask(mThemeInfoArrayList.get(position).mPreviewSUrl,
                            itemImage, ThemeListView.this, null);
                }
                // Names are set only when enabled; otherwise a recycled cell's earlier text is
                // cleared.
                if((mThemeInfoArrayList.get(position).mName != null) && mShowNameFlag != false){
                    textView.setText(mThemeInfoArrayList.get(position).mName);
                } else {
                    textView.setText(null);
                }
            }
            // On every bind the image gets FrameLayout parameters with the latest cell size from
            // onMeasure.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mItemWidth, mItemHeight);
            itemImage.setLayoutParams(params);
            return view;
        }
    }
    public ThemeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The column count is recorded so that onMeasure's width split matches the grid's columns.
     */
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mNumColumn = numColumns;
    }
   
    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        // The grid measures itself first; the cell size computed below reaches only the cells
        // bound afterwards through getView.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = mathMeasure(widthMeasureSpec);
        // Cell width is the inner width minus gaps, split per column, minus the shadow drawable's
        // horizontal padding; e.g. 720 wide, no padding, gap 10, 3 columns, shadow padding 5+5:
        // (720-20)/3-10 = 223. The gap between columns is mHorizontalSpacing.
        mItemWidth = (measureWidth - getPaddingLeft() - getPaddingRight() - (mNumColumn -1) * mHorizontalSpacing) / mNumColumn 
                     - mDrawablePadding.left - mDrawablePadding.right;

        // Height follows width and is truncated: with a ratio of 0.7675 and a width of 223, 171.15
        // becomes 171.
        mItemHeight = (int) (mHeightWidthRatio * mItemWidth);
    }

    private void init(Context context){
        mContext = context;
        mPkgName = context.getPackageName();
        Resources r = context.getResources();
        mVerticalSpacing = (int)r.getDimension(R.dimen.themelist_VerticalSpacing);
        mHorizontalSpacing = (int)r.getDimension(R.dimen.themelist_HorizontalSpacing);
        mDrawablePadding = new Rect();
        Drawable d = r.getDrawable(R.drawable.theme_module_round_wrapper_shadow_bk);
        // getPadding writes the drawable's insets into the Rect, or zeros when the drawable has
        // none.
        d.getPadding(mDrawablePadding);
        
        TypedValue outValue = new TypedValue();
        // With resolveRefs true, resource references are followed, so getFloat reads the final
        // float value.
        r.getValue(R.dimen.theme_module_preview_ratio, outValue, true);
        mHeightWidthRatio = outValue.getFloat();
        mThemeListViewAdapter = new ThemeListViewAdapter();
        
        this.setAdapter(mThemeListViewAdapter);
        this.setNumColumns(mNumColumn);
        this.setBackgroundColor(r.getColor(R.color.themelist_background));
        this.setSelector(R.drawable.themelistview_select);

        this.setOnItemClickListener(new OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // The position is checked against the list bounds, and null entries are ignored.
                if( (mThemeInfoArrayList != null) && (position >= 0) && (position < mThemeInfoArrayList.size()) ){
                    ThemeInfo themeInfo = mThemeInfoArrayList.get(position);
                    if(themeInfo != null){
                        String installedPkgName = themeInfo.mPkgName;
                        // An installed theme is launched with the host package name. Otherwise the
                        // install route gets the theme package for both package arguments, plus
                        // the literal "theme_listview".
                        if (SuggestApkUtils.isApkInstalled(getContext(), installedPkgName)) {
                            SuggestApkUtils.doThemeAppAction(getContext(), installedPkgName, 
                                    themeInfo.mName, themeInfo.mIsInternal, mPkgName);
                        } else {
                            SuggestApkUtils.goToInstallApk(getContext(), themeInfo.mPkgName, 
                                    themeInfo.mPkgName, "theme_listview");
                        }
                    }
                }
            }
        });

        // Created last in init; the loading callbacks below dereference it.
        mImageFetchStats = new ImageFetchStats(getContext());
    }
    /**
     * Copies the entries into the grid's own list, so later changes to the caller's list do not
     * show until the next call.
     */
    public void setThemeInfo(ArrayList<ThemeInfo> themeInfoArrayList){
        this.mThemeInfoArrayList.clear();
        for(int i = 0; i < themeInfoArrayList.size(); i++){
            this.mThemeInfoArrayList.add(themeInfoArrayList.get(i));
        }
        mThemeListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Only stored; the callbacks read these fields when a load starts or fails.
     */
    public void setLoadingRes(Drawable itemImageBackground, Drawable itemImageLoadingDrawable, Drawable itemImageFailedDrawable) {
        mItemImageBackground = itemImageBackground;
        mItemImageLoadingDrawable = itemImageLoadingDrawable;
        mItemImageFailedDrawable = itemImageFailedDrawable;
    }

    public void clearThemeInfo() {
        this.mThemeInfoArrayList.clear();
        mThemeListViewAdapter.notifyDataSetChanged();
    }

    public void postImageFetchStats() {
        mImageFetchStats.postStats();
    }

    /**
     * EXACTLY and AT_MOST return the spec size, as the grid fills it; UNSPECIFIED yields 0.
     */
    private int mathMeasure(int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if(mode == MeasureSpec.EXACTLY) {
            result = size;
        } else if(mode == MeasureSpec.AT_MOST){
            result = size;
        }
        return result;
    }
    /**
     * Notifying rebinds the visible cells, so names appear or clear at once.
     */
    public void setShowName(boolean showName) {
        this.mShowNameFlag = showName;
        mThemeListViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // try to show loading res first
        if (view instanceof ImageView) {
            ImageView imgView = (ImageView) view;

            // The placeholder appears only when both the loading icon and the background were
            // supplied; otherwise the cell keeps whatever it showed.
            if (mItemImageLoadingDrawable != null && mItemImageBackground != null) {
                imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgView.setBackgroundDrawable(mItemImageBackground);
                imgView.setImageDrawable(mItemImageLoadingDrawable);
            }
        }

        // Only network fetches are timed; URLs served from the disk cache start no sample.
        if (!ImageLoaderWrapper.isUrlFromDiskCache(imageUri)) {
            mImageFetchStats.startSample(imageUri,System.currentTimeMillis());
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // try to show loading fail res first
        if (view instanceof ImageView) {
            ImageView imgView = (ImageView) view;

            if (mItemImageFailedDrawable != null && mItemImageBackground != null) {
                imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgView.setBackgroundDrawable(mItemImageBackground);
                imgView.setImageDrawable(mItemImageFailedDrawable);
            }
        }
        // When ImageFetchStats.isSampleWaitComplete accepts this URL, its sample is cancelled, and
        // a failed-fetch event is posted only if the reason is a network error.
        if (mImageFetchStats.isSampleWaitComplete(imageUri)) {
            mImageFetchStats.cancelSample(imageUri);
            if (ImageLoaderWrapper.isNetworkError(failReason)) {
                StatsUtils.postFetchStatsEvent(mContext, StatsUtils.KEY_FETCH_THEME_IMG, false);
            }
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // need refresh view ?
        if (view instanceof ImageView && loadedImage != null) {
            ImageView imgView = (ImageView) view;
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgView.setImageBitmap(loadedImage);
            imgView.setBackgroundDrawable(null);
        }
        // Uses the same gate as failure: the sample is completed with the current time and a
        // successful fetch event is posted.
        if (mImageFetchStats.isSampleWaitComplete(imageUri)) {
            mImageFetchStats.completeSample(imageUri, System.currentTimeMillis());
            StatsUtils.postFetchStatsEvent(mContext, StatsUtils.KEY_FETCH_THEME_IMG, true);
        }
    }

    /**
     * Does nothing, so any sample started for a cancelled load stays in ImageFetchStats.
     */
    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

}
