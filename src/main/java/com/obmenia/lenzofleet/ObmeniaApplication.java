/*
 * Sets up process-wide state when the application starts. It keeps a static application context
 * and resets two preference values. It then configures Universal Image Loader, starts loading the
 * FFmpeg binary and creates the application folder. loadFFmpegBinary reads the context through
 * getAppContext, so _appContext must be assigned before that call.
 */
package com.obmenia.lenzofleet;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.video.file.FileUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import roboguice.RoboGuice;

public class ObmeniaApplication extends Application {
	
	/**
	 * Static application context, set once in onCreate and read through getAppContext; it is null
	 * until onCreate has run.
	 */
	private static Context _appContext;

	@Override
	public void onCreate() {
	        super.onCreate();
	        // The injector is built without RoboGuice's annotation databases (none are generated).
	        RoboGuice.setUseAnnotationDatabases(false);
	        
			MultiDex.install(ObmeniaApplication.this);
	        
	        _appContext = this;
   	        
	        // Runs on every process start: stores a null lat/long and sets the
	        // message_check_box_visible flag to false.
	        PreferenceUtils.saveLatLong(null);
	        PreferenceUtils.setMessageVisible("message_check_box_visible", false);

		    initImageLoader(getApplicationContext());
		    
		    loadFFmpegBinary();
		      
		    FileUtils.createApplicationFolder();
	}
	
	public static Context getAppContext() {
		 return ObmeniaApplication._appContext;
	}
	
	/**
	 * Configures the ImageLoader singleton, which must be initialized before it loads any image.
	 * Worker threads run at priority NORM_PRIORITY - 2 (3), the memory cache keeps one size per
	 * image, disk cache files are named by MD5 hash, and tasks run first-in first-out.
	 */
	public static void initImageLoader(Context context) {	        
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        ImageLoader.getInstance().init(config);
	}
	
	/**
	 * loadBinary works asynchronously and its callbacks only log progress. A device FFmpeg cannot
	 * run on throws FFmpegNotSupportedException, which is logged, and startup continues.
	 */
	private void loadFFmpegBinary(){	
		FFmpeg ffmpeg = FFmpeg.getInstance(getAppContext());
		try {
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

				@Override
				public void onStart() {
					Log.d("Obmenia", "ffmpeg load binary start");
				}

				@Override
				public void onFailure() {
					Log.d("Obmenia", "ffmpeg load binary failure");
				}

				@Override
				public void onSuccess() {
					Log.d("Obmenia", "ffmpeg load binary success");
				}

				@Override
				public void onFinish() {
					Log.d("Obmenia", "ffmpeg load binary finish");
				}

			});
		} catch (FFmpegNotSupportedException e) {
			Log.d("Obmenia", "ffmpeg exception : " + e.toString());
		}	
	}

}
