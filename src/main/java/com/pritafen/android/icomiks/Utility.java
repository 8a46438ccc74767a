/*
 * Static helpers shared by the app, each independent and holding no state: text conversion
 * (charset reinterpretation, percent escaping, pinyin, hex), random strings and shuffling, date
 * formatting in one fixed pattern, app-private folders and file searches, rectangle fitting and
 * scale-plus-translate matrices for page display, recursive deletion, and input checks for account
 * forms. Most conversion helpers catch their own exceptions, print the stack trace and return null
 * instead of throwing.
 */
package com.pritafen.android.icomiks;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Patterns;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class Utility {
	private Utility() {
		// Exists only to defeat instantiation.
	}
	
	public static boolean isStringEmpty(String str)
	{
		// Whitespace-only text counts as empty, so "  " returns true just like null.
		return (str == null || str.trim().equals("") ? true : false);
	}
	
	public static String stringUTF8(String str) {
		String utf8_string = null;
		try {
			// Reads the chars back as ISO-8859-1 bytes and decodes those bytes as UTF-8, turning
			// UTF-8 text that was wrongly decoded as Latin-1 into proper text; returns null if
			// decoding throws.
			utf8_string = new String(str.getBytes("ISO-8859-1"), "UTF-8");
		} catch (Exception err) {
			err.printStackTrace();
		}
		return utf8_string;
	}

	public static String EncodePercentEscapedString(String str) {
		String estr = null;

		try {
			estr = URLEncoder.encode(str, "UTF-8");
		} catch (Exception err) {
			err.printStackTrace();
		}
		return estr;
	}

	public static String DecodePercentEscapedString(String str) {
		String dstr = null;
		try {
			// Plus signs are protected as %2B before decoding so they stay literal instead of
			// becoming spaces, then restored: "a+b%20c" becomes "a%2Bb%20c", decodes to "a+b c".
			dstr = URLDecoder.decode(str.replace("+", "%2B"), "UTF-8").replace(
					"%2B", "+");
		} catch (Exception err) {
			err.printStackTrace();
		}
		return dstr;
	}

	public static void ShuffleList(List<?> list) {
		// Seeding from nanoTime gives a different order on each call.
		long seed = System.nanoTime();
		Collections.shuffle(list, new Random(seed));
	}

	public static String GenerateRandomString(Random rnd, String charSet,
			int length) {
		// Each character is drawn independently, so repeats are possible; length 0 yields "", and
		// an empty charSet makes nextInt throw.
		char[] text = new char[length];
		for (int i = 0; i < length; ++i)
			text[i] = charSet.charAt(rnd.nextInt(charSet.length()));
		return new String(text);
	}

	public static String GenerateStringWithASCIICharNumber(Random rnd,
			int length) {
		String charSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		return GenerateRandomString(rnd, charSet, length);
	}

	public static String GetCurrentDateTimeString() {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe; all three
		// date helpers use this same pattern, so their output and input round-trip.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());

		Date curDate = new Date();
		return sdf.format(curDate);
	}

	public static String GetDateTimeStringFromDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());

		return sdf.format(date);
	}

	public static Date GetDateTimeFromString(String datetimeStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		Date retDate = null;
		try {
			// Returns null rather than throwing when the text does not match the pattern.
			retDate = sdf.parse(datetimeStr);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return retDate;
	}

	public static String GetChinesePinYinString(String str) {
		String finalStr = null;
		if (str == null)
			return null;
		char[] strCharArray = str.toCharArray();
		HanyuPinyinOutputFormat pyFormat = new HanyuPinyinOutputFormat();
		pyFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		pyFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		pyFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		finalStr = "";
		try {
			for (int i = 0; i < strCharArray.length; ++i) {
				// Only chars in the CJK range U+4E00 to U+9FA5 are converted; everything else is
				// copied unchanged.
				if (Character.toString(strCharArray[i]).matches(
						"[\\u4E00-\\u9FA5]+")) {
					String[] pyArray = PinyinHelper.toHanyuPinyinStringArray(
							strCharArray[i], pyFormat);
					// A character with several readings always yields its first one, without tone,
					// lowercase, with ü written as v.
					finalStr += pyArray[0]; // Chinese, just take the first
											// result
				} else {
					finalStr += Character.toString(strCharArray[i]);
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return finalStr;
	}

	public static String GetChinesePinYinHeadChar(String str) {
		String convert = null;
		if (str == null)
			return null;
		convert = "";
		for (int j = 0; j < str.length(); j++) {
			char word = str.charAt(j);
			// Without a format the library returns null for non-Chinese chars, which are then kept
			// as-is; otherwise only the first letter of the first reading is appended.
			String[] pinyinArray = PinyinHelper
					.toHanyuPinyinStringArray(word);
			if (pinyinArray != null) {
				convert += pinyinArray[0].charAt(0);
			} else {
				convert += word;
			}
		}
		return convert;
	}
	
	public static String ConvertChineseStringToASCIIString(String cnStr) {
		StringBuffer strBuf = new StringBuffer();

		// Encodes with the platform default charset, so the output depends on the device charset.
		byte[] bGBK = cnStr.getBytes();
		for (int i = 0; i < bGBK.length; i++) {
			// 将每一个字节与0xff进行与运算，然后转化为10进制，然后借助于Integer再转化为16进制
			strBuf.append(Integer.toHexString((bGBK[i] & 0xff) | 0x100).substring(1));
		}
		return strBuf.toString();
	}
	
	public static File GetCoverDirectory(Context context)
	{
		// getDir creates the folder if needed, so callers always get an existing private
		// directory.
		return context.getDir("covers", Context.MODE_PRIVATE);
	}
	
	public static File GetFileDirectory(Context context)
	{
		return context.getDir("books", Context.MODE_PRIVATE);
	}
	
	public static File FindFirstFileWithExtenstion(File parentDir, String fileExt)
	{
		// The result of listFiles is iterated directly, so parentDir must be an existing readable
		// directory.
		File[] potentialcomicdirs = parentDir.listFiles();
		for (File tmpComicDir : potentialcomicdirs) {
			// Entries whose name starts with "__MAC" are skipped along with everything under them.
			boolean isSystemFile = tmpComicDir.getName().startsWith("__MAC");
			if (!isSystemFile) {
				if (tmpComicDir.isDirectory()) {
					// Depth-first: the first match inside a subfolder wins over later siblings, in
					// whatever order listFiles returns; the extension test is case-sensitive.
					tmpComicDir = FindFirstFileWithExtenstion(tmpComicDir, fileExt);
					if(tmpComicDir != null) return tmpComicDir;
				} else if(tmpComicDir.getName().endsWith(fileExt))
					return tmpComicDir;
			}
		}
		return null;
	}
	
	public static FilenameFilter GetImageFilenameFiler() {
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Locale.ENGLISH keeps lowercasing independent of the device locale, so ".JPG" and
				// ".Png" also match.
				String lowercaseName = name.toLowerCase(Locale.ENGLISH);
				if (lowercaseName.endsWith(".jpg")
						|| lowercaseName.endsWith(".jpeg")
						|| lowercaseName.endsWith(".png"))
					return true;
				else
					return false;
			}
		};
	}
	
	public static RectF ComputeFrameRect(RectF originRect, RectF newRect, float paddingLeft, float paddingTop, float paddingRight, float paddingBottom)
	{
		RectF fitToRect = new RectF(newRect);
		fitToRect.left = newRect.left + paddingLeft;
		fitToRect.right = newRect.right - paddingRight;
		fitToRect.top = newRect.top + paddingTop;
		fitToRect.bottom = newRect.bottom - paddingBottom;
		// If padding leaves no positive area, the original rectangle is returned unchanged.
		if(fitToRect.width() <= 0.0f || fitToRect.height() <= 0.0f)
			fitToRect = new RectF(originRect);
		else {
			// Need to find out the actual frame dimension
			float widthRatio = fitToRect.width() / originRect.width();
			float heightRatio = fitToRect.height() / originRect.height();
			// The smaller ratio fits the whole original inside without distortion; the leftover
			// space is split evenly to center it. Origin 100x50 into 200x200: ratios 2 and 4,
			// scale 2, size 200x100, dy 50, so top and bottom each move in by 50.
			float scaleRatio = widthRatio < heightRatio ? widthRatio : heightRatio;
			
			float extraWidth = fitToRect.width() - originRect.width() * scaleRatio;
			float extraHeight = fitToRect.height() - originRect.height() * scaleRatio;
			float dx = extraWidth / 2.0f;
			float dy = extraHeight / 2.0f;
			
			fitToRect.left += dx;
			fitToRect.right -= dx;
			fitToRect.top += dy;
			fitToRect.bottom -= dy;
		}
		
		return fitToRect;
	}
	
	public static Matrix GetAffineTransformMatrix(RectF baseR, RectF transformedR)
	{
		Matrix mat = new Matrix();
		mat.reset();
		if(baseR.width() > 0.0f)
		{
			// Scale comes from widths only, assuming both rects share an aspect ratio; the
			// translation sends baseR's top-left corner onto transformedR's, since x*scale+dx at
			// baseR.left equals transformedR.left. A zero-width base leaves the identity matrix.
			float scale = transformedR.width() / baseR.width();
			float dx = transformedR.left - baseR.left * scale;
			float dy = transformedR.top - baseR.top * scale;
			mat.setScale(scale, scale);
			mat.postTranslate(dx, dy);
		}
		
		return mat;
	}
	
	public static float GetAffineTransformScalor(RectF baseR, RectF transformedR)
	{
		// Falls back to 1 on a zero-width base so DX and DY reduce to the plain offset between the
		// left and top edges.
		float scale = 1.0f;
		if(baseR.width() > 0.0f)
		{
			scale = transformedR.width() / baseR.width();
		}
		return scale;
	}
	
	public static float GetAffineTransformDX(RectF baseR, RectF transformedR)
	{
		float scale = GetAffineTransformScalor(baseR, transformedR);
		// Matches the translation built in GetAffineTransformMatrix, so feeding these values to
		// GetAffineTransformByScaleTransform rebuilds the same matrix.
		return transformedR.left - baseR.left * scale;
	}
	
	public static float GetAffineTransformDY(RectF baseR, RectF transformedR)
	{
		float scale = GetAffineTransformScalor(baseR, transformedR);
		return transformedR.top - baseR.top * scale;
	}
	
	public static Matrix GetAffineTransformByScaleTransform(float scale, float dx, float dy) {
		Matrix mat = new Matrix();
		mat.setScale(scale, scale);
		mat.postTranslate(dx, dy);
		return mat;
	}
	
	public static void DeleteRecursive(File fileOrDirectory) {
	    // Children go first because File.delete fails on a non-empty directory.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}

	// Deletes the folder right under root that holds path, or is path, with everything under it;
	// a path outside root deletes nothing.
	public static void DeleteFolderUnder(File root, String path) {
		File folder = new File(path);
		// File.equals compares path strings without resolving them, so root and path must be
		// written in the same form, such as both absolute; root=/a with path=/a/b/c stops at /a/b
		// and deletes it.
		while (folder != null && !root.equals(folder.getParentFile()))
			folder = folder.getParentFile();
		if (folder != null)
			DeleteRecursive(folder);
	}
	
	public static boolean isEmailValid(CharSequence email) {
	    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	public static boolean isPasswordValid(String password) {
		// Only quote characters are rejected; any length, including empty, passes.
		return !password.contains("\"") && !password.contains("'");
	}
	
	public static boolean IsUserFullNameStringOK(CharSequence fullName)
	{
		// Remove any non-ASCII characters
		String asciiOnlyStr = "";
		for(int i = 0; i < fullName.length(); ++i)
		{
			char c = fullName.charAt(i);
			// Non-ASCII chars are dropped before the check, so they never cause a rejection.
			if(c < 0x80)
				asciiOnlyStr += fullName.charAt(i); 
		}
		Pattern p = Pattern.compile("[^a-z0-9_]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(asciiOnlyStr);

		// Any ASCII char other than a letter, digit or underscore, such as a space, fails the
		// name; an empty name passes.
		if (m.find()) {
		    return false;
		}
		
		return true;
	}
}
