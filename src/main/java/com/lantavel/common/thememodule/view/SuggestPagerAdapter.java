package com.lantavel.common.thememodule.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.common.inbuymodule.SuggestApkUtils;
import com.lantavel.common.thememodule.R;
import com.lantavel.common.thememodule.data.SuggestInfo;
import com.lantavel.common.thememodule.network.ImageLoaderWrapper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * Builds one ImageView page per SuggestInfo, loads its image and reports taps; the list is shared
 * with SuggestPager, not copied.
 */
public class SuggestPagerAdapter extends PagerAdapter implements View.OnClickListener,
        ImageLoadingListener {
    private static final String  TAG                   = SuggestPagerAdapter.class.getSimpleName();

    // load image sync at specific position,
    // -1 mean disable.
    private static final int     SYNC_LOAD_IMAGE_POSITION        = -1;

    private ArrayList<SuggestInfo> mList               = null;
    private Context              mContext             = null;
    private String               mPkgName             = null;
    private LayoutInflater       mLayoutInflater;
    private Drawable             mLoadingBk, mLoadingIcon, mLoadErrorIcon;
    private PosterClickListener  mPosterClickListener = null;

    /**
     * Per-view tag: mInfo holds the SuggestInfo for clicks, mUrl the URL of the bitmap that was
     * shown.
     */
    private class ViewTag {
        SuggestInfo mInfo;
        String mUrl;
    }

    public SuggestPagerAdapter(Context context, ArrayList<SuggestInfo> lists) {
        mList = lists;
        mContext = context;
        mPkgName = mContext.getPackageName();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public void setLoadingRes(Drawable loadingBk, Drawable loadingIcon, Drawable loadErrorIcon) {
        mLoadingBk = loadingBk;
        mLoadingIcon = loadingIcon;
        mLoadErrorIcon = loadErrorIcon;
    }

    public void setPosterClickListener(PosterClickListener listener) {
        mPosterClickListener = listener;
    }

    public void releaseReference() {
        mLoadingBk = null;
        mLoadingIcon = null;
        mLoadErrorIcon = null;
        mList = null;
    }

    @Override
    public int getCount() {
        return (mList == null) ? 0 : mList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imgView = null;

        // Out-of-range positions or a released list yield null with no view added.
        if (mList != null && position >= 0 && position < mList.size()) {
            SuggestInfo info = mList.get(position);
            ViewTag tag = new ViewTag();
            // Each page is inflated fresh, so the URL read below from its tag is always null here.
            imgView = (ImageView) mLayoutInflater.inflate(R.layout.suggest_pager_item, null);
            tag.mInfo = info;
            imgView.setTag(tag);
            imgView.setOnClickListener(this);
            container.addView(imgView);

            boolean doSyncLoad = false;
            // check is already contain url
            String url = getUrlTag(imgView);

            // check need use sync load image ?
            if (url == null && ImageLoaderWrapper.isInDiskCache(info.mImgUrl)
                    && position <= SYNC_LOAD_IMAGE_POSITION) {
                doSyncLoad = true;
                Log.i(TAG, "url=" + info.mImgUrl + " use sync load to boot it !!");
            }

            if (doSyncLoad) {
                ImageLoaderWrapper.postDisplayTask(info.mImgUrl, imgView,
                        ImageLoaderWrapper.sDiskSyncDisplayOp, this, null);
            } else {
                ImageLoaderWrapper.postDisplayTask(info.mImgUrl, imgView, this, null);
            }
        }

        return imgView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A failed cast leaves imgView null and the page is not removed from the container.
        ImageView imgView = null;
        try {
            imgView = (ImageView) object;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imgView != null) {
            // please release reference to callback to avoid mem leak!
            imgView.setOnClickListener(null);
            container.removeView(imgView);
        }
    }

    @Override
    public void onClick(View view) {
        SuggestInfo info = null;

        try {
            info = ((ViewTag) view.getTag()).mInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (info != null) {
            if (mPosterClickListener != null) {
                mPosterClickListener.onPosterClick(info.mData);
            } else {
                SuggestApkUtils.doSuggestAppAction(mContext, info.mData, mPkgName);
            }
        }
    }

    /**
     * Is called when image loading task was started
     * 
     * @param url Loading image URI
     * @param view View for image
     */
    @Override
    public void onLoadingStarted(String url, View view) {

        if (view instanceof ImageView) {
            ImageView imgView = (ImageView) view;

            // Loading placeholders are applied only when both the background and the icon were
            // supplied.
            if (mLoadingIcon != null && mLoadingBk != null) {
                imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgView.setBackgroundDrawable(mLoadingBk);
                imgView.setImageDrawable(mLoadingIcon);
                // A null URL tag marks the view as not holding a finished image.
                setUrlTag(imgView, null);
            }
        }
    }

    /**
     * Is called when an error was occurred during image loading
     * 
     * @param url Loading image URI
     * @param view View for image
     * @param failReason Assigned {@link com.nostra13.universalimageloader.core.assist.FailReason
     *            FailReason} for failed operation
     */
    @Override
    public void onLoadingFailed(String url, View view, FailReason failReason) {

        if (view instanceof ImageView) {
            ImageView imgView = (ImageView) view;

            if (mLoadErrorIcon != null && mLoadingBk != null) {
                imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgView.setBackgroundDrawable(mLoadingBk);
                imgView.setImageDrawable(mLoadErrorIcon);
                setUrlTag(imgView, null);
            }
        }
    }

    /**
     * Is called when image is loaded successfully
     * 
     * @param url Loaded image URI
     * @param view View for image
     * @param bitmap Bitmap of loaded image
     */
    @Override
    public void onLoadingComplete(String url, View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ImageView imgView = (ImageView) view;

            if (bitmap != null) {
                // On success the placeholder background is removed and the loaded URL is recorded
                // in the tag.
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imgView.setImageBitmap(bitmap);
                imgView.setBackgroundDrawable(null);
                setUrlTag(imgView, url);
            }
        }
    }

    /**
     * Is called when image loading task was cancelled
     * 
     * @param url Cancelled image URI
     * @param view View for image
     */
    @Override
    public void onLoadingCancelled(String url, View view) {
        if (view instanceof ImageView) {
            setUrlTag(view, null);
        }
    }

    /**
     * Keeps the existing tag and its mInfo item; a foreign tag type is replaced by a fresh
     * ViewTag.
     */
    private void setUrlTag(View view, String url) {
        ViewTag tag = null;

        try {
            tag = (ViewTag) view.getTag();
        } catch (Exception e) {
        }

        if (tag == null) {
            tag = new ViewTag();
        }

        // update url
        tag.mUrl = url;
        view.setTag(tag);
    }

    private String getUrlTag(View view) {
        String url = null;

        try {
            ViewTag tag = (ViewTag) view.getTag();
            url = (tag == null) ? null : tag.mUrl;
        } catch (Exception e) {
        }

        return url;
    }

    public interface PosterClickListener {
        void onPosterClick(String data);
    }
}
