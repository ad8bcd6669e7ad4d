/*
 * Shows web content as a live wallpaper by painting an offscreen WebView onto the wallpaper
 * surface. Each engine reads its settings from the preferences file named by SHARED_PREFS_NAME and
 * reapplies all of them on any change. Content under the app's own content prefix is wrapped in a
 * generated HTML page sized to the surface; anything else is loaded as a URL. drawFrame paints the
 * WebView, adds a demo badge unless the license check passes, and reposts itself every 1000/fps ms
 * while visible. A second loop reloads the page on a minute interval when refresh is allowed, and
 * both loops run through the service's one Handler.
 */
package com.bradetor.animgiflivewallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AnimGifLiveWallpaper extends WallpaperService {
	
	public final static String SHARED_PREFS_NAME="animgiflivewallpapersettings"; 
	
	/**
	 * Created with the service, so it posts to the looper of the thread that built the service.
	 * Every engine shares it for the draw loop, the refresh loop and the delayed settings reapply.
	 */
	private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
       super.onCreate();
    }

    @Override
    public void onDestroy() {
       super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
       return new CubeEngine();
    }
    
    /**
     * Copies the bundled default GIF only when no file of that name exists, so a file already
     * there is never overwritten. An IOException is printed and the partial copy removed, so the
     * next start copies again.
     */
    public static void checkDirectoryAndDefaultImage (Context context)
    {
    	// mkdirs also creates missing parents. If it fails, the later FileOutputStream throws, and
    	// the catch below handles that.
    	String path=Environment.getExternalStorageDirectory().getAbsolutePath()+ "/animgifs/";
    	File dir =new File(path);
		if(!dir.exists())
			dir.mkdirs();

    	path=Environment.getExternalStorageDirectory().getAbsolutePath()+ "/animgifs/animgif_default.gif";
		File defaultImage= new File(path);
		if (!defaultImage.exists())
		{
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			try {
				inputStream = context.getResources().openRawResource(
						R.raw.animgif_default);
				outputStream = new FileOutputStream(defaultImage);

				byte[] buffer = new byte[4096];
				int l;
				// Copies in 4 KB chunks until read returns -1 at end of stream. A 10000-byte
				// resource takes reads of 4096, 4096 and 1808 bytes.
				do {
					l = inputStream.read(buffer);
					if (l > 0)
						outputStream.write(buffer, 0, l);
				} while (l > 0);

				// Closing inside the try lets a failure on close reach the catch, which deletes
				// the partial file. The finally covers exceptions thrown before this point.
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				defaultImage.delete();
			} finally {
				try {
					if (outputStream != null)
						outputStream.close();
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
				}
			}
		}
    }
    
    
    class CubeEngine extends Engine implements OnSharedPreferenceChangeListener {
    	
    	/**
    	 * Never added to a view hierarchy; it gets its size from layout in onSurfaceChanged and is
    	 * painted into the surface by drawFrame.
    	 */
    	private WebView wv;
    	/**
    	 * Set by checkFull; while false, drawFrame overlays the demo badge.
    	 */
    	private boolean isFull;
    	/**
    	 * drawFrame waits 1000/fps ms between frames, so the default 10 gives 100 ms.
    	 */
    	private int fps;
    	private boolean allowRefresh;
    	private int refreshRateInMins;
    	/**
    	 * Built on the first DrawDemo call and reused afterwards.
    	 */
    	private Bitmap demo;
    
        private final Runnable mDrawCube = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        
        /**
         * 0 until onSurfaceChanged first runs, so HTML generated before then carries zero sizes.
         */
        private int mWidth;
     	private int mHeight;
     	private boolean mVisible;
     	private SharedPreferences mPrefs;
     	private int counter;
     	
     	@Override
     	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
     			String key) {
     		// The key argument is ignored, and it is null when called from the constructor, so
     		// every change reloads the content and rereads all settings.
     		String content = mPrefs.getString(getResources().getString( R.string.key_web_url),"content://com.bradetor.animgiflivewallpaper//animgifs/animgif_default.gif");
						// Local GIFs go into an HTML table the size of the surface, with the image
						// scaled to the surface width. On a 1080x1920 surface the table is 1080 by
						// 1920 and the image 1080 wide. Other strings go to loadUrl unchanged.
						if (content.startsWith("content://com.bradetor.animgiflivewallpaper"))
							wv.loadData("<html><head><style type=\"text/css\">body { margin:0; border:0;}table,td {border-spacing:0; padding:0;}</style></head><body><table width=\""+String.valueOf(mWidth)+"\" height=\""+String.valueOf(mHeight)+"\"><tr><td><img src=" + content + " width=\""+String.valueOf(mWidth)+"\" height=\"auto\"></td></tr></table></body></html>", "text/html","utf-8");
							else
								wv.loadUrl(content);

						wv.setInitialScale(100);
     		
     		wv.setBackgroundColor(mPrefs.getInt(getResources().getString( R.string.key_back_color), Color.BLACK));
     		fps=mPrefs.getInt(getResources().getString( R.string.key_fps), 10);
     		allowRefresh=mPrefs.getBoolean(getResources().getString( R.string.key_allow_refresh), false);
     		refreshRateInMins=mPrefs.getInt(getResources().getString( R.string.key_refresh_rate), 5);

     		checkFull();		
     		// Each settings pass runs one refresh check. With lastRefreshTime still 0 and refresh
     		// allowed, the first run reloads at once and starts the repeating posts.
     		mRefresh.run(); //starts the refresh loop
     		// Runs on every settings pass, including the direct call in the constructor and the
     		// delayed reapply.
     		nastyWorkaround();
     	}
     	
     	/**
     	 * Reads the license synchronously from preferences on every settings pass.
     	 */
     	private void checkFull() {
			// Full/demo check here
			BradetorSignedLicenseManager dslm= new BradetorSignedLicenseManager(getBaseContext()); 
    		dslm.readLicenseFromPreferencesSynch();
    		isFull=dslm.isFeatureOwned(BradetorCommon.getApplicationFeature(getBaseContext()));
			
		}
     	
     	
     	// Launches NastyWorkaroundActivity in a new task
     	private void nastyWorkaround(){
 			Intent intent = new Intent(getApplicationContext(), NastyWorkaroundActivity.class);
 			// Required because the activity is started from a service context rather than from an
 			// activity.
 			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 			startActivity(intent);
     		
     	}

     	/**
     	 * The default GIF is copied first so the default content URL has a file to show when the
     	 * initial settings pass loads it.
     	 */
     	CubeEngine() {
     		checkDirectoryAndDefaultImage(getBaseContext());
     		
    		wv = new WebView(getBaseContext());
    		
    		//Gets the prefs from the settings
    		mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    		//Sets this class as a event listener for them. When changed - call onSharedPreferenceChanged.
     		mPrefs.registerOnSharedPreferenceChangeListener(this);
     		//call onSharedPreferenceChanged to load initial setting directly
     		onSharedPreferenceChanged(mPrefs, null);
     		
     		
     		Runnable workaround = new Runnable() {
    			public void run() {
     				onSharedPreferenceChanged(mPrefs, null);
     			}};
     		// This second pass also launches the workaround activity again.
     		mHandler.postDelayed(workaround, 500); //Reapply the settings shortly after creation
     		}
     	
     	
     	/**
     	 * Reloads only once the interval has nearly passed, and reposts itself only after a
     	 * reload. Turning refresh off therefore ends the loop, and the next settings change
     	 * restarts it.
     	 */
     	private final Runnable mRefresh =new Runnable() {
     	   long lastRefreshTime = 0;
     	
			@Override
            public void run() {
               final long now = System.currentTimeMillis();
               // Minutes to milliseconds in int arithmetic: 5 minutes gives 300000, and the
               // product stays exact up to 35791 minutes.
               final long refreshRateInMillis =  60000*refreshRateInMins;
               
            
               // The 1 percent tolerance lets a post that fires slightly early still count. For 5
               // minutes, a reload needs only 297000 ms since the last one.
               if (allowRefresh && (now - lastRefreshTime) >= (99 * refreshRateInMillis / 100)) {
                   lastRefreshTime = now;

                   wv.reload();
                   mHandler.postDelayed(mRefresh, refreshRateInMillis);
               }
               
            }
     	};
     	

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
           super.onCreate(surfaceHolder);

        }

        @Override
        public void onDestroy() {
           super.onDestroy();
           mHandler.removeCallbacks(mDrawCube);
           mHandler.removeCallbacks(mRefresh);
           mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        
        
        /**
         * Becoming visible draws at once, which restarts the repost cycle; hiding drops the
         * pending frame.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
           mVisible = visible;
           if (visible) {
              drawFrame();  
           } else {
              mHandler.removeCallbacks(mDrawCube);
           }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
              int height) {
           super.onSurfaceChanged(holder, format, width, height);
           mWidth = width;
           mHeight = height;
           // The WebView has no window, so it has no size until this explicit layout gives it the
           // whole surface.
           wv.layout(0, 0, mWidth, mHeight);
           drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
           super.onSurfaceCreated(holder);

        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
           super.onSurfaceDestroyed(holder);
           // Cleared here too so drawFrame schedules no further frame once the surface is gone.
           mVisible = false;
           mHandler.removeCallbacks(mDrawCube);   
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
              float yStep, int xPixels, int yPixels) {
           
        }
        
        
        /**
         * The first call builds a 140x80 badge. It is cleared to transparent, filled with a black
         * rounded rect at alpha 0x4F, and then given the demo drawable, scaled into a rect inset
         * 10 px. The drawable goes through a color matrix that keeps RGB and sets every pixel's
         * alpha to 79.
         */
        void DrawDemo(Canvas c)
        {
        	if (demo== null)
        	{
        		demo = Bitmap.createBitmap(140,80, Bitmap.Config.ARGB_8888);
        		Canvas cc=new Canvas(demo);
        		Paint p =new Paint();
        		// SRC mode writes the transparent color instead of blending it, so the fill really
        		// clears every pixel.
        		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        		p.setColor(Color.TRANSPARENT);
        		cc.drawRect(0, 0, demo.getWidth(), demo.getHeight(),p);
        		
        		p.setColor(0x4F000000);
        		cc.drawRoundRect(new RectF(0, 0, demo.getWidth(), demo.getHeight()), 10, 10, p);
        		
        		Drawable drawable = getResources().getDrawable(R.drawable.demo);  
        				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        		Bitmap convert=Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        		drawable.draw(new Canvas(convert));
        		
        		p.setFilterBitmap(true);
        		p.setColorFilter(new ColorMatrixColorFilter(
        				new float[] { 1, 0, 0, 0, 0,
        						0, 1, 0, 0, 0, 
        						0, 0, 1, 0, 0, 
        						0, 0, 0, 0,79}));
        		cc.drawBitmap(convert,new Rect(0,0,convert.getWidth(), convert.getHeight()),new Rect(10,10,demo.getWidth()-10, demo.getHeight()-10), p);
        	}
        	
        	
        	Paint p =new Paint();
        	// Places the badge near the bottom right. On a 1080x1920 surface, x = (1080-140)*0.98
        	// = 921 and y = (1920-80)*0.88 = 1619.
        	c.drawBitmap(demo, (int)((mWidth-demo.getWidth())*0.98f), (int)((mHeight-demo.getHeight())*0.88f), p);
        }

        void drawFrame() {
           final SurfaceHolder holder = getSurfaceHolder();
           Canvas c = null;
           try {
              // lockCanvas can return null when the surface is not ready; then nothing is drawn or
              // posted, but the next frame is still scheduled.
              c = holder.lockCanvas();
              if (c != null) {
                 if (wv!=null)
                	 wv.draw(c);
                 if (!isFull) 
                	 DrawDemo(c);
              }
           } finally {
              if (c != null)
                 holder.unlockCanvasAndPost(c);
           }
           // Removing first keeps at most one pending frame, even when drawFrame is called
           // directly from visibility or surface changes.
           mHandler.removeCallbacks(mDrawCube);
           if (mVisible) {
              // Integer division: 25 fps waits 40 ms, 10 fps waits 100 ms.
              mHandler.postDelayed(mDrawCube, (1000/fps));
           }
           
        }

     }
    
    

}
