/*
 * Loads a downloaded code patch into the app's own class loader. injectPatch() first checks an SDK
 * version stamp kept in private SharedPreferences. On a mismatch it wipes the patch directory,
 * clears the patch id, stores the new stamp and returns without loading anything. Otherwise it
 * promotes AdPatchNew.jar to AdPatch.jar, compares that file's MD5 with the stored one, and only
 * on a match passes it to loadDex. loadDex picks a reflection route by whether BaseDexClassLoader
 * exists and places the patch's entries before the loader's own. The static isInjected flag stops
 * further injection after a success, and the patch id and MD5 are kept in the same preferences.
 */
package com.tencent.tads.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ads.utility.Utils;
import com.tencent.ads.utility.AdNetUtils;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 *	sdk 升级，主要针于module修复
 *	核心点只有两个
 *	1.检测补丁并将补丁注入到classLoader
 *	2.用新补丁覆盖本地的AdPatch.jar文件，并校验md5
 * */
public class AdPatchManager {
	private static final String AD_PATCH_SP = "com.tencent.ads.main.patch";
	private static final String PATCH_ID = "PATCH_ID";
	private static final String PATCH_MD5_KEY = "PATCH_MD5";
	private static final String SDK_VERSION_KEY = "SDK_VERSION";
	private static final String SDK_VERSION_VALUE = "20160301";
	private static final String TAG = "AdPatchManager";

	/**
	 * Created by the first getInstance call; only that call's context is kept, and later contexts
	 * are ignored.
	 */
	private static AdPatchManager instance = null;

	private Context mContext = null;

	/**
	 * Computed once by getPatchDir and shared by every path helper; null until a context with a
	 * files directory is available.
	 */
	private static String dirStr = null;
	/**
	 * Static and set only from injectPatch's result, so after one success every later injectPatch
	 * returns true without touching files.
	 */
	private static boolean isInjected = false;

	private boolean needHack = false;//是否需要使用hack模式

	private AdPatchManager() {

	}

	public synchronized static AdPatchManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdPatchManager();
			instance.init(context);
		}

		return instance;
	}

	private void init(Context context) {
		mContext = context;
	}
	
	public String getPatchId(){
		return getSpRecord(PATCH_ID);
	}
	
	public void setPatchId(String id){
		updateSp(PATCH_ID,id);
	}
	
	public String getMd5(){
		return getSpRecord(PATCH_MD5_KEY);
	}
	
	public void setMd5(String md5){
		updateSp(PATCH_MD5_KEY,md5);
	}
	
	/**
	 * Returns "" when there is no context or the key is absent, so callers can call equals without
	 * a null check.
	 */
	private String getSpRecord(String key) {
		String ret = "";
		SharedPreferences sp = getSp();
		if (sp != null) {
			ret = sp.getString(key, "");
		}
		return ret;
	}

	/**
	 * A null value is ignored rather than removing the key; commit() writes synchronously before
	 * returning.
	 */
	private void updateSp(String key, String value) {
		SharedPreferences sp = getSp();
		if (sp != null && value != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	private SharedPreferences getSp() {
		if ( mContext == null) {
			return null;
		}
		SharedPreferences sp = mContext.getSharedPreferences(AD_PATCH_SP,
				Context.MODE_PRIVATE);
		return sp;
	}

	public synchronized boolean injectPatch() {
		SLog.d(TAG, "loadDex start injectPatch:"+System.currentTimeMillis());
		boolean success = false;
		if(isInjected){
			return true;
		}
		
		if (mContext == null) {
			return false;
		}
		// Read before any rename below; it is the MD5 expected for whichever file ends up as
		// AdPatch.jar.
		String md5 = getSpRecord(PATCH_MD5_KEY);
		//如果sp记录的值和当前版本值不同，清除jar包
		String sdkVer = getSpRecord(SDK_VERSION_KEY);
		// A missing stamp reads as "", so a first run also takes this branch. Files are deleted
		// and the call returns false without setting isInjected, so no patch loads until the stamp
		// matches.
		if (!sdkVer.equals(SDK_VERSION_VALUE)) {
			File parent = new File(getPatchDir());
			File[] files = parent.listFiles();
			if(files != null && files.length > 0){
				for(File file:files){
					file.delete();
				}
			}
			
			updateSp(PATCH_ID,"");
			updateSp(SDK_VERSION_KEY, SDK_VERSION_VALUE);
			return false;
		}
		// needHack is false unless changed elsewhere, so the hack jar is normally not loaded and
		// the else branch runs.
		if(needHack){
			//先加载hackJar
			success = loadHackDex();
		}
		if(needHack && !success){
			SLog.d(TAG, "loadDex hack dex failed!");
		}else{
			SLog.d(TAG, "loadDex start read file:"+System.currentTimeMillis());
			// 比较md5值
			String jPath = getPatchJar();
			String newPath = getNewPatchFilePath();
			File jarFile = new File(jPath);
			File newFile = new File(newPath);
			// A freshly downloaded patch replaces the current one before hashing, so the stored
			// MD5 must describe the new file.
			if(newFile.exists()){
				//将下载的新补丁包更名
				if(jarFile.exists()){
					jarFile.delete();
				}
				newFile.renameTo(jarFile);
			}
	
			SLog.d(TAG, "loadDex calc md5:"+System.currentTimeMillis());
			String patchMd5 = Utils.toMd5(jarFile);
			// equalsIgnoreCase tolerates hex case differences; on any mismatch the jar stays on
			// disk but nothing is loaded and success stays false.
			if (md5.equalsIgnoreCase(patchMd5)) {
				SLog.d(TAG, "loadDex end read file:"+System.currentTimeMillis());
				success = loadDex(mContext, jPath);
			}
			SLog.d(TAG, "loadDex end load:"+System.currentTimeMillis());
		}
		isInjected = success;
		return success;
	}
	
	/**
	 * 把dex文件中的元素注入到应用的ClassLoader中
	 * **/
	private boolean loadDex(Context context, String dexPath) {
		boolean injected = false;
		File file = new File(dexPath);
		if(file.exists()){
			// Chooses the field layout by whether BaseDexClassLoader can be found; if it cannot,
			// the older PathClassLoader fields are patched instead.
			boolean lowerLevel = false;
			
			try {
		        //检测BaseDexClassLoader是否存在
		         Class.forName ("dalvik.system.BaseDexClassLoader");
		    }catch(ClassNotFoundException cnfe) {
		    	lowerLevel = true;  
		    }
			
			if(lowerLevel){
				injected = loadDexBelowApiLevel14(context,dexPath);
			}else{
				injected = loadDexWithBaseDex(context,dexPath);
			}
			
		}else{
			String errMsg = "loadDex failed no lib "+dexPath;
			SLog.d(TAG,errMsg);
		}
		
		return injected;
	}

	// 将补丁的dexElements合并到应用ClassLoader的dexElements之前
	private boolean loadDexWithBaseDex(Context context,String dexPath){
		boolean ret = false;
		PathClassLoader pathClassLoader = null;
		try {
			pathClassLoader = (PathClassLoader) context.getApplicationContext().getClassLoader();
			// The app's private "dex" directory receives the optimized output; the jar's own path
			// is passed as the native library path.
			DexClassLoader dexClassLoader = new DexClassLoader(dexPath,
					context.getApplicationContext().getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(), dexPath,
					context.getApplicationContext().getClassLoader());

			// merge
			Object dexElements = combineArray(getDexElements(getPathList(pathClassLoader)),
					getDexElements(getPathList(dexClassLoader)));

			Object pathList = getPathList(pathClassLoader);
			// Replaces the app loader's element array with the merged one; lookups walk it in
			// order, so patch classes come before the app's.
			setField(pathList, pathList.getClass(), "dexElements", dexElements);
			ret = true;
			SLog.d(TAG, "loadDex SUCCESS"+dexPath);
		} catch (Exception e) {
			SLog.d(TAG, "loadDex Failed"+dexPath);
		}
		return ret;
	}
	
	/**
	 * Each of the four PathClassLoader fields is merged in turn. If a later step throws, the
	 * earlier fields stay modified and the method returns false.
	 */
	private boolean loadDexBelowApiLevel14(Context context,String dexPath){
		PathClassLoader pathClassLoader = null;
		boolean ret = false;
		pathClassLoader = (PathClassLoader) context.getApplicationContext()
				.getClassLoader();
		DexClassLoader dexClassLoader = new DexClassLoader(dexPath, context
				.getApplicationContext().getDir("dex", Context.MODE_PRIVATE)
				.getAbsolutePath(), dexPath, context
				.getApplicationContext().getClassLoader());
		try {
			// mPaths
			setField(
					pathClassLoader,
					PathClassLoader.class,
					"mPaths",
					combineArray(
							getField(pathClassLoader,
									PathClassLoader.class, "mPaths"),
							new String[] { (String) getField(dexClassLoader,
									DexClassLoader.class,
									"mRawDexPath") }));

			// mFiles
			setField(
					pathClassLoader,
					PathClassLoader.class,
					"mFiles",
					combineArray(
							getField(pathClassLoader,
									PathClassLoader.class, "mFiles"),
							getField(dexClassLoader,
									DexClassLoader.class, "mFiles")));

			// mZips
			setField(
					pathClassLoader,
					PathClassLoader.class,
					"mZips",
					combineArray(
							getField(pathClassLoader,
									PathClassLoader.class, "mZips"),
							getField(dexClassLoader,
									DexClassLoader.class, "mZips")));

			// mDexs
			setField(
					pathClassLoader,
					PathClassLoader.class,
					"mDexs",
					combineArray(
							getField(pathClassLoader,
									PathClassLoader.class, "mDexs"),
							getField(dexClassLoader,
									DexClassLoader.class, "mDexs")));
			ret = true;
			SLog.d(TAG, "loadDexBelowApiLevel14 SUCCESS"+dexPath);
		} catch (Throwable t) {
			t.printStackTrace();
			SLog.d(TAG, "loadDexBelowApiLevel14 failed"+dexPath);
		}
		return ret;
	}

	/**
	 * Reads the private pathList field declared on BaseDexClassLoader; it works for both the app's
	 * PathClassLoader and a DexClassLoader because both extend it.
	 */
	private static Object getPathList(Object baseDexClassLoader)
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException {
		return getField(baseDexClassLoader,
				Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
	}

	/**
	 * Looks only at fields declared directly on cl, not inherited ones, and makes private fields
	 * readable.
	 */
	private static Object getField(Object obj, Class<?> cl, String field)
			throws IllegalAccessException, NoSuchFieldException {
		Field declaredField = cl.getDeclaredField(field);
		declaredField.setAccessible(true);
		return declaredField.get(obj);
	}

	private static Object getDexElements(Object pathList)
			throws IllegalAccessException, NoSuchFieldException {
		return getField(pathList, pathList.getClass(), "dexElements");
	}

	private static void setField(Object obj, Class<?> cl, String field,
			Object value) throws IllegalAccessException, NoSuchFieldException {
		Field declaredField = cl.getDeclaredField(field);
		declaredField.setAccessible(true);
		declaredField.set(obj, value);
	}

	/**
	 * Places arrayRhs first, then arrayLhs. Example: app elements [a,b,c] as lhs and patch [p] as
	 * rhs give length 4: index 0 is p, and indices 1 to 3 take lhs[0..2]. The element type is
	 * taken from arrayRhs.
	 */
	private static Object combineArray(Object arrayLhs, Object arrayRhs) {
		Class<?> componentType = arrayRhs.getClass().getComponentType();
		int rhsLength = Array.getLength(arrayRhs);
		int length = rhsLength + Array.getLength(arrayLhs);
		Object result = Array.newInstance(componentType, length);
		for (int k = 0; k < length; ++k) {
			if (k < rhsLength) {
				Array.set(result, k, Array.get(arrayRhs, k));
			} else {
				Array.set(result, k, Array.get(arrayLhs, k - rhsLength));
			}
		}
		return result;
	}

	/**
	 * Returns a new array one longer than obj with element in the last slot; obj itself is not
	 * changed.
	 */
	private static Object appendArray(Object obj, Object element) {
		Class<?> componentType = obj.getClass().getComponentType();
		int objLength = Array.getLength(obj);
		int length = objLength + 1;
		Object result = Array.newInstance(componentType, length);
		for (int k = 0; k < length; ++k) {
			if (k < objLength) {
				Array.set(result, k, Array.get(obj, k));
			} else {
				Array.set(result, k, element);
			}
		}
		return result;
	}
	
	private void copyHackDex(){
		
		 try
       {
           // Copies the bundled asset in 1024-byte chunks to the hack jar path in the patch
           // directory; any exception is printed and the copy is left as it stands.
           InputStream inputStream = mContext.getAssets().open("AdHack.jar");
           
           FileOutputStream out = new FileOutputStream(getHackJar()); 
           byte[] buff = new byte[1024];   
           int length = 0;   
           while((length = inputStream.read(buff, 0, 1024)) != -1) { 
              out.write(buff, 0, length);   
           }
           out.flush(); 
           AdNetUtils.close(inputStream);   
          
           AdNetUtils.close(out);   
       }
       catch (Exception e)
       {
           e.printStackTrace();
       }
		
	}
	
	/**
	 * The path ends with a separator, so helpers append file names directly; returns null when no
	 * context or files directory exists.
	 */
	public String getPatchDir(){
		String ret = null;
		if(dirStr == null){
			if(mContext == null){
				return ret;
			}
			File parent = mContext.getFilesDir();
			if(parent == null){
				return ret;
			}
			dirStr = parent.getAbsolutePath() + File.separator + "ad_patch" + File.separator;
			File dir = new File(dirStr);
			// 创建目录
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		ret = dirStr;
		return ret;
	}
	
	/**
	 * Overwrites the hack jar from assets on each call, then loads it through the same loadDex
	 * path as the patch.
	 */
	private boolean loadHackDex(){
		boolean success = false;
		
		copyHackDex();
		
		try {
	         Class.forName ("dalvik.system.BaseDexClassLoader");
	    }catch(ClassNotFoundException cnfe) {
	    }
		
		String hackDex = getHackJar();
		
		success = loadDex(mContext,hackDex);
		
		return success;
	}
	
	
	private String getHackJar() {
		String patchDir = getPatchDir();
		String hackFile = patchDir + "AdHack.jar";
		return hackFile;
	}

	/**
	 * Target path for a downloaded patch; injectPatch renames it to AdPatch.jar on the next
	 * injection.
	 */
	public String getNewPatchFilePath() {
		String patchDir = getPatchDir();
		String ret =  patchDir + "AdPatchNew.jar";
		return ret;
	}

	private String getPatchJar() {
		String patchDir = getPatchDir();
		String jarFile = patchDir + "AdPatch.jar";
		return jarFile;
	}

	public static boolean isInjected() {
		return isInjected;
	}
}
