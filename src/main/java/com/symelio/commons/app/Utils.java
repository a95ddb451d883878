/*
 * Static helpers for an Android app: log tags built from a fixed prefix and a class's simple name,
 * clipboard copying chosen by platform level, and Jackson-based JSON storage of objects in
 * app-private files. loadJsonFromFile reads its file through slurp, and both JSON methods log
 * failures and carry on rather than throw.
 */
package com.symelio.commons.app;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

public class Utils
{

	private static final String SYMELIO_COMMONS_APP_TAG = "BCA ";
	
	/**
	 * For example, Utils.class gives "BCA Utils".
	 */
	public static String getLogTag(Class<?> clazz)
	{
		return SYMELIO_COMMONS_APP_TAG + clazz.getSimpleName();
	}
	
	public static String getLogTag(Object object)
	{
		return SYMELIO_COMMONS_APP_TAG + object.getClass().getSimpleName();
	}

	public static void copyTextToClipboard(Context context, String text)
	{
		// android.content.ClipboardManager and ClipData only exist from Honeycomb on, so older
		// devices use the text-only manager.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboardManager.setText(text);
		}
		else
		{
			android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
			clipboardManager.setPrimaryClip(clip);
		}
	}

	public static Object loadJsonFromFile(Context context, String fileName, Class<?> classe)
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			String jsonString = slurp(context.openFileInput(fileName), 2048);
			return mapper.readValue(jsonString, classe);
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			Log.e(getLogTag(Utils.class), "Error reading user settings", e);
		}

		return null;
	}

	public static void saveObjectToJsonFile(Context context, String filename, Object data)
	{
		PrintWriter writer = null;

		try
		{
			ObjectMapper mapper = new ObjectMapper();
			String jsonString = mapper.writeValueAsString(data);
			// MODE_PRIVATE replaces any existing file. Errors are only logged, so callers cannot
			// tell that a save failed.
			writer = new PrintWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
			writer.write(jsonString);
		}
		catch (Exception e)
		{
			Log.e(getLogTag(Utils.class), "Unexpected error while saving user settings", e);
		}
		finally
		{
			if (writer != null)
			{
				writer.close();
			}
		}
	}

	public static String slurp(final InputStream is, final int bufferSize)
	{
		final char[] buffer = new char[bufferSize];
		final StringBuilder out = new StringBuilder();

		try
		{
			final Reader in = new InputStreamReader(is, "UTF-8");

			try
			{
				int charsRead;

				// read returns -1 at end of stream, which ends the loop.
				while ((charsRead = in.read(buffer, 0, buffer.length)) >= 0)
				{
					out.append(buffer, 0, charsRead);
				}
			}
			finally
			{
				// Closing the reader also closes the caller's stream, so the stream cannot be
				// reused afterwards.
				in.close();
			}
		}
		catch (Exception ex)
		{
			// read errors return whatever was read so far
		}
		return out.toString();
	}
}
