package com.galnolio.risk;

import android.content.Context;

import com.bangcle.andJni.JniLib1677643157;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用工具类，封装一些工具方法
 */
public class CommonUtils {

	/**
	 * Copies every key of src into dest, overwriting keys already there, and returns dest itself.
	 * A JSONException stops the copy, leaving the keys copied so far.
	 */
	public static synchronized JSONObject mergeJson(JSONObject dest, JSONObject src) {
		try {
			Iterator<String> i = src.keys();
			while (i.hasNext()) {
				String name = i.next();
				dest.put(name, src.get(name));
			}
		} catch (JSONException ex) {
			// do nothing;
		}
		return dest;
	}

	/**
	 * 校验json格式方法
	 */
	public static boolean checkJson(JSONObject json) {
		return JniLib1677643157.cZ(json, 107);
	}

	public static boolean isNativeReady() {
		return JniLib1677643157.cZ(105);
	}

	public static void quitApp(Context context) {
		JniLib1677643157.cV(context, 103);
	}

	public static String getNativeToken() {
		return  (String) JniLib1677643157.cL(101);
	}

	public static String getNativeKey() {
		return (String) JniLib1677643157.cL(106);
	}

	public static String getNativeProperty(Context ctx, String key) {
		return (String) JniLib1677643157.cL(ctx, key, 102);
	}

	public static void writeNativeProperty(Context ctx, String value) {
		JniLib1677643157.cV(ctx, value, 104);
	}

	/**
	 * Gives two uppercase hex digits per byte, so {0x0F, (byte) 0xAB} gives "0FAB". The & 0xf
	 * drops the sign bits a negative byte gets when promoted to int. Null input returns null.
	 */
	public static String toHex(byte[] bytes) {
		final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
		try {
			char buf[] = new char[bytes.length * 2];
			int index = 0;
			for (byte b : bytes) {
				buf[index++] = HEX_DIGITS[b >>> 4 & 0xf];
				buf[index++] = HEX_DIGITS[b & 0xf];
			}
			return new String(buf);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 递归删除文件或目录
	 */
	public static void deleteRecursively(String dir) {
		// Children are deleted before their directory, because File.delete fails on a non-empty
		// directory. Failures are ignored.
		File curF = new File(dir);
		if (curF.isFile()) {
			curF.delete();
		}
		if (curF.isDirectory()) {
			File[] fileArr = curF.listFiles();
			// listFiles returns null when the directory cannot be listed.
			if (null != fileArr) {
				for (File f : fileArr) {
					deleteRecursively(f.getAbsolutePath());
				}
			}
			curF.delete();
		}
	}

	/**
	 * 文件拷贝
	 */
	public static boolean copyFile(String sFile, String tFile) {
		// Overwrites tFile if it exists. Returns false on any error, possibly after part of the
		// data was written.
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(sFile);
			os = new FileOutputStream(tFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (Exception ex) {
				// do nothing;
			}
		}
	}

	/**
	 * Always returns true, whatever sendMessage does.
	 */
	public static boolean sendExtraUserData(JSONObject json) {
		MessageRouter.getInstance().sendMessage(json, 100);
		return true;
	}

	public static boolean sendBusinessUrls(JSONObject json) {
		MessageRouter.getInstance().sendMessage(json, 101);
		return true;
	}
}
