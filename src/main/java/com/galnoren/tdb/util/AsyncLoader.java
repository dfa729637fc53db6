package com.galnoren.tdb.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 异步图片加载（universal-image-loader），加载中和失败时显示默认图片
 */
public class AsyncLoader {
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public AsyncLoader(Context context, int defaultImage) {
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		options = new DisplayImageOptions.Builder().showImageOnLoading(defaultImage)
				.showImageForEmptyUri(defaultImage).showImageOnFail(defaultImage)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	public void displayImage(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView, options);
	}

	public void displayImage(String url, ImageView imageView, ImageLoadingListener listener) {
		imageLoader.displayImage(url, imageView, options, listener);
	}
}
