/*
 * A process-wide cache of decoded bitmaps keyed by resource id, held through soft references so
 * the garbage collector may reclaim them under memory pressure. initContext must be called before
 * getDynamicBM decodes anything, since decoding reads resources through the stored context and
 * scales to the stored screen width. An entry whose bitmap was collected is decoded again on the
 * next lookup and stored again.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TreeCache {
	
	private Context context;
	private int screenWidth;
	
	/**
	 * This is a ConcurrentHashMap, so it cannot hold null keys or values.
	 */
	Map<Integer,SoftReference<Bitmap>> dynamicImageCache = new ConcurrentHashMap<Integer,SoftReference<Bitmap>>();
	
	private TreeCache(){   
    }
	
	public void initContext(Context context,int screenWidth){
		this.context=context;
		this.screenWidth=screenWidth;
	}
    
	private static TreeCache instance;
	/**
	 * Creates the single instance lazily; the method is synchronized so two threads cannot each
	 * create one.
	 */
	public static synchronized TreeCache getInstantce(){
		if(instance==null) {
			instance = new TreeCache();
		}
        return instance;
    }
	
	public void putDynamicBM(Integer resId,Bitmap bm){
    	dynamicImageCache.put(resId,new SoftReference<Bitmap>(bm));
    }
    
    public  Bitmap getDynamicBM(Integer resId){
        SoftReference<Bitmap> srb = dynamicImageCache.get(resId);
        // A missing key and a key whose bitmap was collected both fall through to a fresh decode.
        if(srb != null && srb.get() != null){
            return srb.get();
        }else{
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	opts.inInputShareable = true;
        	opts.inPurgeable = true;
        	opts.inPreferredConfig = Bitmap.Config.RGB_565;
        	InputStream is = context.getResources().openRawResource(resId);
        	Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
        	// Every decoded bitmap becomes a square three quarters of the screen width on each
        	// side, e.g. 540 by 540 on a 720-pixel screen.
        	bm = Bitmap.createScaledBitmap(bm, screenWidth * 3 / 4, screenWidth * 3 / 4, true);
        	try {
				is.close();
			} catch (IOException e) {
				
			}
			TreeCache.getInstantce().putDynamicBM(resId, bm);
            return bm;
        }
    }
    
    public void clear(){
    	
    	// Every live bitmap is recycled before the entries are dropped, so any holder of a bitmap
    	// returned earlier must not draw it after this call.
    	for(SoftReference<Bitmap> srb : dynamicImageCache.values()){
    		
    		if(srb != null && srb.get() != null){
    			if(!srb.get().isRecycled())
    				srb.get().recycle();
    			
    		}
    	}
        dynamicImageCache.clear();
    }
    
    public boolean dynamicContains(Integer path){
    	
        // Returns true even when the soft reference has been cleared, because only the key is
        // checked.
        return dynamicImageCache.containsKey(path);
    }

}
