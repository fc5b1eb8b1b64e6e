/*
 * Shares a stored list or a single search result through an Android send intent. sendList asks the
 * user for a format, writes the list cursor to an HTML or XML file on external storage, and hands
 * that file to sendWithAttachment, which wraps a plain-text send intent in a chooser. sendItem
 * builds a text body from JSON fields and sends it with no file. The cursor passed to sendList
 * must carry the ListDatabase item columns and stay open until the user picks a format, because it
 * is read inside the dialog callback.
 */
package com.lordelio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.lordelio.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class ShareHelper {
	/**
	 * Order matters: index 0 is HTML and index 1 is XML, matching the which values checked in the
	 * click handler.
	 */
	public static final String[] TYPES = new String[] { "Normal HTML", "Raw XML (advanced)" };
	
	/* Escapes markup characters so text can be embedded in HTML or XML */
	private static String escape(String s) {
		// A null value passes through as null, and string concatenation then writes the text
		// "null".
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/* Creates a sharable representation of the entire list */
	static public void sendList(final Context context, final String title, final Cursor list) {
		final Resources res = context.getResources();
		// Column indexes are resolved before the dialog opens, so a cursor missing any of these
		// columns throws here rather than inside the click handler.
		final int COL_IDENT = list.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_EAN);
		final int COL_TITLE = list.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_TITLE);
		final int COL_CAPTION = list.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_CAPTION);
		final int COL_IMAGE = list.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_IMAGE);
		final int COL_CROSSED = list.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_CROSSED);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
				android.R.layout.simple_list_item_1, TYPES);
		new AlertDialog.Builder(context)
			.setTitle(R.string.share_dialog_format)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FileWriter writer = null;
					if (which == 0) {
						try {
							// The file name is fixed, so each HTML export overwrites the previous
							// one.
							File dst = new File(Environment.getExternalStorageDirectory(), "list.html");
							writer = new FileWriter(dst);
							writer.write("<html><body><h1>" + escape(title) + "</h1><table border='0'>");
							
							// Rewinding to -1 makes the loop start at the first row even if the
							// cursor had already been moved.
							list.moveToPosition(-1);
							while (list.moveToNext()) {
								StringBuilder item = new StringBuilder();
								String iTitle = escape(list.getString(COL_TITLE)),
										iCaption = escape(list.getString(COL_CAPTION)),
										iImage = list.getString(COL_IMAGE);
								int iCross = list.getInt(COL_CROSSED);

								// Any positive crossed value strikes through both the title and
								// the caption. The del tags are added after escaping, so they stay
								// markup.
								if (iCross > 0) {
									iTitle = "<del>" + iTitle + "</del>";
									iCaption = "<del>" + iCaption + "</del>";
								}
								
								item.append("<tr><td>");
								// The image cell is filled only for strings longer than two
								// characters; shorter values leave the cell empty.
								if (iImage.length() > 2) {
									item.append("<img src='" + escape(iImage) + "' />");
								}
								
								item.append("</td><td>");
								item.append("<h3>" + iTitle + "</h3>");
								item.append("<p>" + iCaption + "</p>");
								item.append("</td></tr>");
								
								writer.write(item.toString());
							}
							
							writer.append("</table></body></html>");
							// The file is closed before sending so the receiving app sees the
							// complete content.
							writer.flush(); writer.close();
							
							sendWithAttachment(context, 
									res.getString(R.string.share_subject_html, title), 
									res.getString(R.string.share_list) + res.getString(R.string.share_type_html),
									dst);
						} catch (IOException e) {
							Toast.makeText(context, "Couldn't create E-mail attachment, is your SD card available?",
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
							// The writer a failed export left open is closed as well
							try { if (writer != null) writer.close(); } catch (IOException ignored) { }
						}
					} else if (which == 1) {
						try {
							File dst = new File(Environment.getExternalStorageDirectory(), "list.xml");
							writer = new FileWriter(dst);
							// The XML form carries the ean as Ident but leaves out the crossed
							// flag, and every text value is escaped.
							writer.write("<ItemList><Title>" + escape(title) + "</Title><Items>");
							
							list.moveToPosition(-1);
							while (list.moveToNext()) {
								String iId = list.getString(COL_IDENT),
										iTitle = list.getString(COL_TITLE),
										iCaption = list.getString(COL_CAPTION),
										iImage = list.getString(COL_IMAGE);
								
								StringBuilder item = new StringBuilder();
								item.append("<Title>" + escape(iTitle) + "</Title>");
								item.append("<Caption>" + escape(iCaption) + "</Caption>");
								item.append("<Image>" + escape(iImage) + "</Image>");
								item.append("<Ident>" + escape(iId) + "</Ident>");
								writer.write("<Item>" + item.toString() + "</Item>");
							}
							writer.append("</Items></ItemList>");
							writer.flush();
							writer.close();
							
							sendWithAttachment(context, 
									res.getString(R.string.share_subject_raw, title),
									res.getString(R.string.share_list) + res.getString(R.string.share_type_raw), dst);
						} catch (IOException e) {
							Toast.makeText(context, R.string.share_toast_missing,
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
							// The writer a failed export left open is closed as well
							try { if (writer != null) writer.close(); } catch (IOException ignored) { }
						}
					}
				}})
			.setNegativeButton(R.string.share_dialog_format_neg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }})
			.create().show();
	}

	/* Creates a sharable representation of the search item */
	static public void sendItem(final Context context, final JSONObject data) {
		Resources res = context.getResources();

		String item = res.getString(R.string.share_item) + "\n";
		item += "\nTitle: " + data.optString("title");
		item += "\nSubtitle: " + data.optString("caption");
		// Reads the image key, not thumb; optString gives an empty string when a key is missing.
		item += "\nImage: " + data.optString("image");
		
		sendWithAttachment(context, res.getString(R.string.share_subject_item, data.optString("title")),
				item, null);
	}
	
	/* Creates an E-mail with the appropriate content and launches the
	 * choose-an-application option dialog */
	static public void sendWithAttachment(Context context, String subject, String text, File attachment) {
		Intent share = new Intent(Intent.ACTION_SEND);
		// The plain-text type applies to the whole intent; when an attachment is given, the file
		// travels separately as EXTRA_STREAM.
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		share.putExtra(Intent.EXTRA_TEXT, text);
		
		if (attachment != null) {
			// Uri.fromFile builds a file: URI that points at the file on external storage.
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
		}
		
		share = Intent.createChooser(share, 
				context.getResources().getString(R.string.share_choose_email));
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which
		// this intent doesn't set, so callers pass an activity context.
		context.startActivity(share);
	}
}
