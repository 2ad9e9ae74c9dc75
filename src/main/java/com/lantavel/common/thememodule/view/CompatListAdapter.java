/*
 * Shows each SuggestInfo as a single ImageView and loads its image URL through ImageLoaderWrapper.
 * The adapter is the loading listener, so it swaps in placeholder, error and final images on the
 * view. Each view carries its SuggestInfo as its tag and the adapter as its click listener.
 * onClick reads the tag back, derives a package name from the item's install-source data, and
 * picks one of three actions. An installed keyboard theme goes to the PosterClickListener, an
 * uninstalled keyboard theme opens an install flow, and any other package goes to the generic
 * suggest action.
 */
package com.lantavel.common.thememodule.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.common.inbuymodule.SuggestApkUtils;
import com.lantavel.common.thememodule.R;
import com.lantavel.common.thememodule.data.SuggestInfo;
import com.lantavel.common.thememodule.data.ThemeInfo;
import com.lantavel.common.thememodule.data.ThemeManager;
import com.lantavel.common.thememodule.network.ImageLoaderWrapper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class CompatListAdapter extends BaseAdapter implements View.OnClickListener,
        ImageLoadingListener {
    private static final String TAG = CompatListAdapter.class.getSimpleName();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private String mPkgName = null;
    /**
     * Placeholder drawables shared by every row, null until setLoadingRes is called. While null,
     * the loading and failure callbacks leave the view as it was.
     */
    private Drawable mLoadingBk,mLoadingIcon,mLoadErrorIcon;
    private PosterClickListener mPosterClickListener = null;
    private ArrayList<SuggestInfo> mSuggestInfoList;
    private ArrayList<ThemeInfo> mThemeInfoList;
    /**
     * The list is held by reference, so later changes to it show up through getCount and getView
     * once the adapter is notified.
     */
    public CompatListAdapter(Context context,ArrayList<SuggestInfo> list){
        mSuggestInfoList = list;
        mContext = context;
        mPkgName = mContext.getPackageName();
        mLayoutInflater = LayoutInflater.from(mContext);
    }
    
    /**
     * The drawables are read at each load callback, so setting them after views are bound affects
     * only loads that report afterwards.
     */
    public void setLoadingRes(Drawable loadingBk,Drawable loadingIcon,Drawable loadErrorIcon){
        mLoadingBk = loadingBk;
        mLoadingIcon = loadingIcon;
        mLoadErrorIcon = loadErrorIcon;
    }
    
    public void setPosterClickListener(PosterClickListener listener){
        mPosterClickListener = listener;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            // The placeholder is applied only when both the icon and the background are set; if
            // either is missing, nothing changes.
            if (mLoadingIcon != null && mLoadingBk != null) {
                // CENTER_INSIDE shows the icon at no more than its own size over the background;
                // onLoadingComplete switches to CENTER_CROP for the real image.
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundDrawable(mLoadingBk);
                imageView.setImageDrawable(mLoadingIcon);
            }
        }

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            // Needs both the error icon and the shared loading background.
            if (mLoadErrorIcon != null && mLoadingBk != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundDrawable(mLoadingBk);
                imageView.setImageDrawable(mLoadErrorIcon);
            }
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            // A null bitmap leaves whatever placeholder the earlier callbacks set.
            if (loadedImage != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(loadedImage);
                // Clears the loading background set in onLoadingStarted so it does not show behind
                // the cropped bitmap.
                imageView.setBackgroundDrawable(null);
            }
        }
    }
    
    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        if (view instanceof ImageView) {
        }
    }
    
    @Override
    public int getCount() {
        return mSuggestInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSuggestInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with an item if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imgView = null;
        // A recycled view is reused only if it is an ImageView. The inflated root is cast straight
        // to ImageView, so suggest_pager_item must have an ImageView as its root.
        if (convertView instanceof ImageView) {
            imgView = (ImageView) convertView;
        } else {
            imgView = (ImageView) mLayoutInflater.inflate(R.layout.suggest_pager_item, parent, false);
        }
        SuggestInfo info = mSuggestInfoList.get(position);
        // onClick reads this tag to know which item was tapped, so it must be reset on every bind
        // of a recycled view.
        imgView.setTag(info);
        imgView.setOnClickListener(this);
        // Passing this as the listener sends the image-loading callbacks above to this view.
        ImageLoaderWrapper.postDisplayTask(info.mImgUrl, imgView, this, null);
        return imgView;
    }

    @Override
    public void onClick(View v) {
        SuggestInfo itemInfo = null;
        // The cast is guarded, so a tag that is not a SuggestInfo leaves itemInfo null and the
        // click is ignored.
        try{
            itemInfo = (SuggestInfo)v.getTag();
        }catch(Exception e){
            e.printStackTrace();
        }
        if(itemInfo != null){
            String pkg = SuggestApkUtils.getPkgNameFromInstallSource(itemInfo.mData); 
            // Installed keyboard-theme packages go to the listener; uninstalled ones open an
            // install flow tagged "suggestposter". If no listener is set, a tap on an installed
            // theme does nothing.
            if(ThemeManager.getInstance(mContext).isKeyboradTheme(pkg)){
                if (SuggestApkUtils.isApkInstalled(mContext, pkg)) {
                    if (mPosterClickListener != null) {
                        mPosterClickListener.onPosterClick(pkg);
                    }
                } else {
                    SuggestApkUtils.goToInstallApk(mContext, itemInfo.mData, mPkgName,
                            "suggestposter");
                }
            }else{
                // Every package that ThemeManager does not report as a keyboard theme takes this
                // generic path.
                SuggestApkUtils.doSuggestAppAction(mContext, itemInfo.mData, mPkgName);
            }
        }
    }

    /**
     * Receives the package name of an installed keyboard theme whose poster was tapped.
     */
    public interface PosterClickListener {
        public void onPosterClick(String pkgName);
    }

}
