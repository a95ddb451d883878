/*
 * Loads a JSON tree of sections and rows from a raw resource with Jackson, then keeps a filtered
 * copy for display. The filtered copy drops hidden sections, hidden rows, rows whose conditions
 * fail against the attribute map, and sections left with no rows. The count and index accessors
 * read only the filtered copy. filterData rebuilds it from the parsed tree using the stored
 * delegate and attribute map, so callers should call it again after the map's contents change.
 */
package com.bravomex.info;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravomex.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

/**
 * JSON Data
 */
public class DataProvider {
	
	public static final String TAG = DataProvider.class.getSimpleName();
	
	public interface Delegate {
		public void onInfoReviewApp();
		public void onInfoShowText(int title, int text);
		public void onInfoSendEmail(Map<String, Object> data);
		public void onInfoDoLogin();
		public void onInfoDoLogout();
		public void onInfoUpgrade(Map<String, Object> data);
		public void onInfoOpenWebpage(String url);
		public int getStringResource(String key);
	}
	
	private Root data;
	private Root filteredData;
	private Delegate delegate;
	private Map<String, String> attr;

	/**
	 * If reading or parsing fails, an empty Root is used instead, so the filtered copy has null
	 * sections and both count methods return 0.
	 */
	public DataProvider(Context context, Delegate delegate, int resourceId, Map<String, String> attr) {
		try {
			InputStream is = context.getResources().openRawResource(resourceId);
			String json = slurp(is, 2048);
			ObjectMapper mapper = new ObjectMapper();
			data = mapper.readValue(json, Root.class);
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Error reading user settings", e);
			data = new Root();
		}
		this.delegate = delegate;
		this.attr = attr;
		filterData();
	}
	
	/**
	 * Reads the stream as UTF-8 in chunks of bufferSize chars until read returns -1; for example,
	 * a 5000-char file takes reads of 2048, 2048 and 904.
	 */
	private String slurp(InputStream is, int bufferSize) {
		char[] buffer = new char[bufferSize];
		StringBuilder out = new StringBuilder();
		try {
			Reader in = new InputStreamReader(is, "UTF-8");
			try {
				for (; ; ) {
					int rsz = in.read(buffer, 0, buffer.length);
					if (rsz < 0)
						break;
					out.append(buffer, 0, rsz);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			/*On a read error, return whatever was read so far*/
		}
		return out.toString();
	}
	
	public void filterData() {
		filteredData = new Root(data, delegate, attr);
	}
	
	public int getSectionCount() {
		return filteredData != null && filteredData.sections != null ? filteredData.sections.size() : 0;
	}
	
	public Section getSection(int position) {
		return filteredData.sections.get(position);
	}
	
	/**
	 * The null checks cover only a missing tree, so the section index must still be below
	 * getSectionCount.
	 */
	public int getRowCount(int section) {
		return filteredData != null && filteredData.sections != null ? filteredData.sections.get(section).rows.size() : 0; 
	}
	
	public Row getRow(int section, int row) {
		Section s = filteredData.sections.get(section);
		return s.rows.get(row);
	}
}
