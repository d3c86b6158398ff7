/*
 * Static helpers used across the app for formatting ride statistics, building a device identifier,
 * listing track files and drawing map markers. No method keeps its own state; the ones that need
 * settings read the unit choice, excluded GPX path, emoji flag and service flag from the
 * MyPropertiesLib singleton. Most methods catch their own exceptions and fall back to an empty
 * string, empty list, null or false instead of throwing. Formatting chains through one another:
 * TrackDescrToText calls GetDuration, distanceText and speedText, and speedText builds on
 * speedTextNoVal.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalravia.enduro.lib.MyPropertiesLib;

import java.io.File;
import java.io.FilenameFilter;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils
{

	/**
	 * Shows at most one decimal digit; stdf1 below drops decimals entirely.
	 */
	public static DecimalFormat stdf = new DecimalFormat("###.#");
	public static DecimalFormat stdf1 = new DecimalFormat("###");
	public static String[] publicGroups = { "Public Group", "Public Group 0", "Public Group 1", "Public Group 2", "Public Group 3" };

	/**
	 * Returns the lowercase hex of the AES ciphertext of seal, or an empty string on any failure.
	 */
	public static String encrypt(String seal)
	{
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec("KEY_PLACEHOLDER_".getBytes("UTF-8"), "AES");

			// ECB, the default mode of "AES", takes no IV, so every provider gives
			// the output that the ones ignoring it gave.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// getBytes without a charset uses the platform default encoding, so non-ASCII input
			// can encrypt differently across devices.
			byte[] encrypted = cipher.doFinal(seal.getBytes());
			StringBuilder builder = new StringBuilder(Utils.toHexadecimal(encrypted));
			return builder.toString();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Emits two lowercase hex digits per byte, padding single digits with a leading zero, so
	 * {0x0A, 0xFF} becomes "0aff".
	 */
	public static String toHexadecimal(byte[] digest)
	{  
		String hash = "";  
		for(byte aux : digest)
		{  
			int b = aux & 0xff;  
			if (Integer.toHexString(b).length() == 1)
				hash += "0";  
			hash += Integer.toHexString(b);  
		}  
		return hash;  
	}  


	public static String getNIid()
	{
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			// Only the first enumerated interface is read; any exception along the way, such as an
			// empty list or no hardware address, ends in the empty string below.
			byte[] mac = interfaces.get(0).getHardwareAddress();
			return toHexadecimal(mac);
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	public static String getPseudoId()
	{
		String deviceId = "";
		try
		{
			// Each appended digit is a Build field's length mod 10, so a BRAND of "google"
			// contributes 6; the hex MAC is appended after these ten digits.
			deviceId =
					"35" + 
							Build.BOARD.length()%10 +
							Build.BRAND.length()%10 +
							Build.CPU_ABI.length()%10 +
							Build.DEVICE.length()%10 +
							Build.MANUFACTURER.length()%10 +
							Build.MODEL.length()%10 +
							Build.PRODUCT.length()%10 +
							Build.USER.length()%10 +
							Build.TAGS.length()%10 +
							Build.ID.length()%10;
			deviceId += getNIid();
		}
		catch (Exception ex)
		{

		}
		return deviceId;
	}

	/**
	 * Uppercases only the first character and leaves the rest untouched, so "pixel 7" becomes
	 * "Pixel 7"; null or empty gives "".
	 */
	public static String capitalize(String s)
	{
		if (s == null || s.length() == 0)
		{
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first))
		{
			return s;
		}
		else
		{
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static String getCurrrentDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check is case-sensitive; when the model already starts with the manufacturer, only
		// the model is returned so the name is not doubled.
		if (model.startsWith(manufacturer))
		{
			return Utils.capitalize(model);
		}
		else
		{
			return Utils.capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Parses the JSON description into a StatsValue, returning null if Gson throws.
	 */
	public static StatsValue TrackDescrToStatVals(String descr)
	{
		try
		{
			return new Gson().fromJson(descr, new TypeToken<StatsValue>(){}.getType());
		}
		catch(Exception e)
		{
		}
		return null;
	}

	/**
	 * Produces "duration | distance | max(avg)", and each flag puts the separator in front of its
	 * own part; units equal to 1 selects miles.
	 */
	public static String TrackDescrToText(StatsValue value, Context context, String separator, 
			boolean bseparatorFirst, boolean bseparatorBeforeDistance, boolean bseparatorBeforeMaxSpeed, boolean averageSpeed)
	{
		String str = "";
		
		if(bseparatorFirst)
			str = separator + GetDuration(value.d, context) + " | ";
		else
			str = GetDuration(value.d, context) + " | ";
		
		if(bseparatorBeforeDistance)
			str += separator + distanceText(value.dm, MyPropertiesLib.getInstance().units == 1, context) + " | ";
		else
			str += distanceText(value.dm, MyPropertiesLib.getInstance().units == 1, context) + " | ";
		
		if(bseparatorBeforeMaxSpeed)
			str += separator + speedText(value.ms, MyPropertiesLib.getInstance().units == 1, context)+ "(";
		else
			str += speedText(value.ms, MyPropertiesLib.getInstance().units == 1, context)+ "(";
		
		
		if(averageSpeed)
			str += separator + speedText(value.avs, MyPropertiesLib.getInstance().units == 1, context) + ")";
		else
			str += speedText(value.avs, MyPropertiesLib.getInstance().units == 1, context) + ")";
		
		return str;
	}

	public static String GetDuration(long timeInMillisSeconds, Context context)
	{
		// Splits the total into units; days wrap at 365, so 3,725,000 ms gives 1 hour, 2 minutes
		// and 5 seconds.
		int seconds = (int)(timeInMillisSeconds / 1000) % 60 ;
		int minutes = (int)((timeInMillisSeconds / (1000*60)) % 60);
		int hours   = (int)((timeInMillisSeconds / (1000*60*60)) % 24);
		int days   = (int)((timeInMillisSeconds / (1000*60*60*24)) % 365);

		ArrayList<String> timeStrigs = new ArrayList<String>();
		
		if(days > 0)
			timeStrigs.add(String.valueOf(days) + context.getResources().getString(R.string.days));
		if(hours > 0)
			timeStrigs.add(String.valueOf(hours) + context.getResources().getString(R.string.hours));
		if(minutes > 0)
			timeStrigs.add(String.valueOf(minutes) + context.getResources().getString(R.string.min));
		if(seconds > 0)
			timeStrigs.add(String.valueOf(seconds) + context.getResources().getString(R.string.sec_));
		
		String duration = "";
		for (int i = 0; i < timeStrigs.size(); i++)
		{
			duration += timeStrigs.get(i);
			if(i != timeStrigs.size() - 1)
			{
				duration += " ";
			}
		}
		
		// If no unit was positive, duration still holds its initial literal, so sub-second or zero
		// input prints as "0" seconds.
		if(duration == "")
		{
			duration = "0" + context.getResources().getString(R.string.sec_);
		}
		
		return duration;
	}

	/**
	 * Speed is taken in metres per second; multiplying by 3.6 gives km/h, and the extra factor
	 * converts to mph, so 10 m/s shows "36" or "22".
	 */
	public static String speedTextNoValAv(float speed, boolean miles, Context context)
	{
		if(miles)
			return stdf1.format(speed * 3600.0 / 1000.0 * 0.6213712096214294);
		else
			return stdf1.format(speed * 3600.0 / 1000.0);
	}
	
	public static String speedTextNoVal(float speed, boolean miles, Context context)
	{
		if(miles)
			return stdf.format(speed * 3600.0 / 1000.0 * 0.6213712096214294);
		else
			return stdf.format(speed * 3600.0 / 1000.0);
	}

	public static String speedText(float speed, boolean miles, Context context)
	{
		String str = speedTextNoVal(speed, miles, context);

		if(miles)
			str += context.getResources().getString(R.string.milesh);
		else
			str += context.getResources().getString(R.string.kmh);

		return str;
	}

	public static String distanceText(double distance, boolean miles, Context context)
	{
		if(miles)
		{
			// 1609.344 metres make one mile; shorter distances switch to feet, so 500 m shows as
			// "1640.42" feet.
			if (distance >= 1609.344)
			{
				// String.format uses the default locale, so the decimal separator follows the
				// device language.
				return String.format("%.2f", distance / 1609.344) + context.getResources().getString(R.string.miles);
			}
			else
				return String.format("%.2f", distance * 3.2808399) + context.getResources().getString(R.string.feet);
		}
		else
		{
			if (distance >= 1000)
			{
				return String.format("%.2f", distance / 1000) + context.getResources().getString(R.string.kilometers);
			}
			else
				return String.format("%.2f", distance) + context.getResources().getString(R.string.meters);
		}
	}

	/**
	 * Returns readable entries of path, excluding the current GPX file, newest first; returns null
	 * if path is missing or cannot be listed.
	 */
	public static String[] LoadFileList(final File path, final String[] listforFindOpen)
	{
		if (path.exists())
		{
			String[] list = path.list(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					//some checks first
					File sel = new File(dir, filename);
					if (!sel.canRead())
						return false;
					if (sel.getPath().equals(MyPropertiesLib.getInstance().gpxFilePath))
					{
						return false;
					}
					//if list for find is empty - select all
					boolean endMach = true;

					// Up to two extensions are tried against the lowercased name, so extensions
					// must be given in lowercase; an empty or null list accepts every file.
					if (listforFindOpen != null && listforFindOpen.length > 0 && !listforFindOpen[0].isEmpty())
					{
						endMach = filename.toLowerCase().endsWith(listforFindOpen[0]);
					}

					if (!endMach && listforFindOpen != null && listforFindOpen.length > 1 && !listforFindOpen[1].isEmpty())
					{
						endMach = filename.toLowerCase().endsWith(listforFindOpen[1]);
					}

					// Readable directories always pass, whatever their extension.
					return endMach || sel.isDirectory();
				}
			});

			if(list != null)
			{
				Arrays.sort(list, new Comparator<Object>()
				{
			        public int compare(Object o1, Object o2)
			        {
			            if (new File(path, (String) o1).lastModified() > new File(path,(String) o2).lastModified())
			                return -1;
			            else if (new File(path, (String) o1).lastModified() < new File(path,(String) o2).lastModified())
			                return 1;
			           else
			                return 0;
			        }            
			    });
			}
			
			return list;
		}
		else
			return null;
	}

	public static boolean canShowFlagEmoji()
	{
		boolean canShow = false;

		try
		{
			// Paint.hasGlyph exists only from API 23, so older devices report false; the
			// NoSuchMethodError catch covers the same case.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				Paint paint = new Paint();
				canShow = paint.hasGlyph("\uD83C\uDDE8\uD83C\uDDED");
			}
		}
		catch (NoSuchMethodError e)
		{
		}
		return canShow;
	}

	public static String getEmojiByUnicode(int unicode)
	{
		String emoji = "";
		// Converts a code point only when emoji display is enabled; an invalid code point is
		// caught and yields "".
		if(MyPropertiesLib.getInstance().canShowEmoji)
		{
			try
			{
				emoji = new String(Character.toChars(unicode));
			}
			catch (Exception e) {}
		}
		return emoji;
	}

	public static String twoStringsToJson(String str1, String str2)
	{
		List<String> list = new ArrayList<String>();
		list.add(str1);
		list.add(str2);
		// Serialises the pair as a JSON array, the form jsonStringToArray reads back.
		return new Gson().toJson(list);
	}

	public static ArrayList<String> jsonStringToArray(String json)
	{
		ArrayList<String> strings = new ArrayList<String>();
		try
		{
			// Input that is not a JSON array throws here, leaving the returned list empty.
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				strings.add(jsonArray.getString(i));
			}
		}
		catch (JSONException e)
		{
		}
		return strings;
	}

	/**
	 * For two-digit values this returns the units digit, so 37 gives 7; getSecondDozen(37) gives 3
	 * and combineDozens(7, 3) rebuilds 37.
	 */
	public static int getFirstDozen(int value)
	{
		if (value > 9)
			return Integer.valueOf(Character.toString(Integer.toString(value).charAt(1)));
		else
			return value;
	}

	public static int getSecondDozen(int value)
	{
		if (value < 10)
			return 0;
		else
			return Integer.valueOf(Character.toString(Integer.toString(value).charAt(0)));
	}
	
	public static BitmapDescriptor DrawTextToBitmap(String text, int fontSize, int bitmapWidth, int color, float mScale)
	{
		// The canvas is square with 10 extra pixels, and the text is centred horizontally; the
		// baseline sits half a font size below the middle to roughly centre it vertically.
		bitmapWidth += 10;

		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapWidth, bitmapConfig);
		Canvas canvas = new Canvas(bitmap);

		// A fontSize of 12 with mScale 2 draws 24-pixel text.
		fontSize = (int)(fontSize * mScale);
		Paint paint = new Paint();
		// text size in pixels
		paint.setTextSize(fontSize);
		paint.setFakeBoldText(true);

		// draw text to the Canvas center
		float textWidth;
		try
		{
			textWidth = paint.measureText(text);
		}
		catch(Exception e)
		{
			textWidth = 0;
		}

		paint.setColor(color);
		float x = (bitmapWidth - textWidth) / 2.0f;
		int y = bitmapWidth / 2 + fontSize / 2;
		canvas.drawText(text, x, y, paint);

		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	public static int adjustAlpha(int color, float factor)
	{
		// Only alpha is scaled and rounded, so alpha 255 with factor 0.5 becomes 128.
		int alpha = Math.round(Color.alpha(color) * factor);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}

	public static boolean isMyServiceRunning(Class<?> serviceClass, Context context)
	{
		// Both arguments are ignored; the answer comes from the flag kept in MyPropertiesLib.
		return MyPropertiesLib.getInstance().isServiceRunning;
	}

	public static boolean isGroupPablic(String group)
	{
		// Matching is exact and case-sensitive against the five names in publicGroups.
		for (String s : publicGroups)
		{
			if(group.equals(s))
				return true;
		}
		return false;
	}

	public static boolean isGroupMultiple(String group)
	{
		if(group.isEmpty())
			return false;
		// split drops trailing empty parts, so "a,b" counts as multiple but "a," does not.
		String[] groupsArray = group.split(",");
		return groupsArray.length > 1;
	}

	public static int combineDozens(int first, int second)
	{
		return first + second * 10;
	}

	public static int getColorFromIndex(int colorIndex)
	{
		int color = Color.RED;
		// Indices outside 1 to 5 keep the red default.
		switch(colorIndex)
		{
		case 1:
			color = Color.RED;
			break;
		case 2:
			color = Color.YELLOW;
			break;
		case 3:
			color = Color.GREEN;
			break;
		case 4:
			color = Color.BLUE;
			break;
		case 5:
			color = Color.MAGENTA;
			break;
		}
		return color;
	}
}
