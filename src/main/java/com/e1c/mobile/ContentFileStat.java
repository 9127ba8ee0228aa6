/*
 * Walks MediaStore or content-provider query results row by row for a media kind chosen by an
 * integer code. createContentLibrary runs one query, or two when images and video are combined,
 * and stores the cursors along with column indexes read from the first cursor. Callers then call
 * getFirst and getNext, which move cursors[cursorIndex] and return media or group ids as strings.
 * The accessors read the current row, and getThumbnail uses the mediaId left by the last move. In
 * grouped mode, seenGroups ensures each group id is returned once across both cursors, and close
 * releases all cursors.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class ContentFileStat {
	/**
	 * Group ids already returned, stored as Integer values cast from long. getFirst clears it.
	 */
	public ArrayList
			seenGroups;
	public Cursor[]
			cursors;
	/**
	 * Index into cursors of the cursor that holds the current row. All accessors read from this
	 * cursor.
	 */
	public int
			cursorIndex;
	/**
	 * Column indexes from the first cursor. A value of -1 means the column is absent, which
	 * accessors treat as no value.
	 */
	public int
			idColumn,
			nameColumn,
			dataColumn,
			dateAddedColumn,
			dateModifiedColumn,
			groupColumn,
			mimeColumn,
			sizeColumn,
			kind;
	/**
	 * Set only when a specific id was requested, as the base URI with that id appended. It is used
	 * to decode the image in getThumbnail.
	 */
	public Uri
			uri;
	/**
	 * Set by readId and getNext: mediaId is the current row's _ID, and groupId is the group of the
	 * last row examined in grouped mode.
	 */
	public long
			mediaId,
			groupId;
	/**
	 * When true, ids returned are group ids instead of item ids, and nameColumn points to the
	 * group's display name.
	 */
	public boolean
			grouped;
	
	/**
	 * Kind codes: 1 is audio, 2 is images, 3 is video, 4 is all files, 5 is images plus video
	 * through a second cursor, and 6 is one item under the given url. Any other code, no cursor,
	 * or any exception returns null.
	 */
	public static ContentFileStat createContentLibrary(int kind, String bucket_id, String id, boolean grouping, String url) {
		Uri uri = null,
				uri2 = null;
		String id_group;
		
		switch (kind) {
			case 1:
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			
			case 2:
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			
			case 5:
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				uri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			
			case 3:
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			
			case 4:
				uri = MediaStore.Files.getContentUri("external");
				break;
			
			case 6:
				uri = Uri.parse(url);
				break;
		
			default:
				return null;
		}
		
		// Audio rows are grouped by album. All other kinds are grouped by bucket.
		if (kind == 1) {
			id_group = "album_id";
		}
		else {
			id_group = "bucket_id";
		}
		String group = (kind == 1)? "album" : "bucket_display_name";
		
		try {
			Cursor cursor = null, cursor2 = null;
			boolean grouped = false;
			String[] projection = new String[] {
					MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DATE_ADDED,
					MediaStore.MediaColumns.DATE_MODIFIED,
					MediaStore.MediaColumns.MIME_TYPE,
					id_group,
					group,
					MediaStore.MediaColumns.DISPLAY_NAME,
					MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.SIZE
			};
			
			// For kind 6 the id is appended to the url and only _ID, name and size are queried, so
			// the other columns end up as -1.
			if (kind == 6) {
				projection = new String[] {
						MediaStore.MediaColumns._ID,
						MediaStore.MediaColumns.DISPLAY_NAME,
						MediaStore.MediaColumns.SIZE
				};
				Uri itemUri = Uri.parse(Uri.withAppendedPath(uri, id).toString());
				cursor = App.sActivity.getContentResolver().query(itemUri, projection, null, null, null);
			}
			else {
				// With no id, kind 4 lists rows that have a non-empty MIME type that is neither
				// image nor video, newest first. bucket_id is ignored in this case.
				if (kind == 4 && id.isEmpty()) {
					String sel = MediaStore.MediaColumns.MIME_TYPE + "<>'' AND NOT "
							+ MediaStore.MediaColumns.MIME_TYPE + " LIKE 'image/%' AND NOT "
							+ MediaStore.MediaColumns.MIME_TYPE + " LIKE 'video/%'";
					
					cursor = App.sActivity.getContentResolver().query(uri, projection, sel, null,
							MediaStore.MediaColumns.DATE_ADDED + " DESC");
				}
				else if (bucket_id.isEmpty() && id.isEmpty()) {
					String order = null;
					// Sorting by the group column keeps each group's rows next to each other,
					// which lets getNext skip repeats by comparing each row with the previous
					// group id.
					if (!grouping) {
						order = id_group + " ASC";
						grouped = true;
					}
					cursor = App.sActivity.getContentResolver().query(uri, projection, null, null, order);
					if (uri2 != null) {
						cursor2 = App.sActivity.getContentResolver().query(uri2, projection, null, null, order);
					}
				}
				else {
					// With a bucket but no id, the query selects that bucket's rows. With an id,
					// it selects that single row from each URI.
					if (id.isEmpty()) {
						String sel = id_group + "=?";
						String[] args = {
								bucket_id
						};
						cursor = App.sActivity.getContentResolver().query(uri, projection, sel, args, null);
						if (uri2 != null) {
							cursor2 = App.sActivity.getContentResolver().query(uri2, projection, sel, args, null);
						}
					}
					else {
						String[] args = {
								id
						};
						cursor = App.sActivity.getContentResolver().query(uri, projection, MediaStore.MediaColumns._ID + "=?", args, null);
						if (uri2 != null) {
							cursor2 = App.sActivity.getContentResolver().query(uri2, projection, MediaStore.MediaColumns._ID + "=?", args, null);
						}
					}
				}
			}
			
			// If only the second query succeeded, it moves into slot 0 so that cursors[0] is
			// always usable.
			if (cursor != null || cursor2 != null) {
				if (cursor == null) {
					cursor = cursor2;
					cursor2 = null;
				}
				ContentFileStat ds = new ContentFileStat();
				ds.grouped = grouped;
				ds.kind = kind;
				ds.cursors = new Cursor[] { cursor, cursor2 };
				ds.seenGroups = new ArrayList();
				
				int dname;
				if (kind != 6) {
					// Both cursors share one projection, so indexes taken from the first cursor
					// also fit the second.
					ds.idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
					ds.dateAddedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
					ds.dateModifiedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
					ds.mimeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
					ds.sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
					String name;
					if (kind == 1) {
						ds.groupColumn = cursor.getColumnIndex(id_group);
						name = "album";
					}
					else {
						ds.groupColumn = cursor.getColumnIndex(id_group);
						name = "bucket_display_name";
					}
					int dbucket_display_name = cursor.getColumnIndex(name);
					// In grouped mode the name comes from the group's display name taken from its
					// current row, and there is no data path.
					if (!ds.grouped) {
						ds.nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
						ds.dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					}
					else {
						// по идее берется первый попавшийся
						ds.nameColumn = dbucket_display_name;
						ds.dataColumn = -1;
					}
				}
				else {
					ds.idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
					ds.dateAddedColumn = -1;
					ds.dateModifiedColumn = -1;
					ds.mimeColumn = -1;
					ds.sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
					ds.groupColumn = -1;
					dname = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					ds.nameColumn = dname;
					ds.dataColumn = -1;
				}
				
				// An empty id leaves uri null.
				if (!id.isEmpty()) {
					ds.uri = Uri.withAppendedPath(uri, id);
				}
				
				return ds;
			}
		}
		catch (Exception e) {
		}
		
		return null;
	}
	
	public String getMime() {
		Cursor cursor = cursors[cursorIndex];
		if (cursor != null && mimeColumn != -1) {
			return cursor.getString(mimeColumn);
		}
		return null;
	}
	
	/**
	 * Falls back to nameColumn when there is no data path, which gives the group name in grouped
	 * mode or the display name for kind 6.
	 */
	public String getData() {
		Cursor cursor = cursors[cursorIndex];
		if (cursor == null) {
			return null;
		}
		else {
			int idx = dataColumn;
			if (idx == -1) {
				idx = nameColumn;
				if (idx == -1) {
					return null;
				}
			}
			return cursor.getString(idx);
		}
	}
	
	/**
	 * A cursor still before its first row is routed to getFirst. Kind 6 has a single row, so it
	 * stops after that row.
	 */
	public String getNext() {
		Cursor cursor = cursors[cursorIndex];
		
		if (cursor != null && idColumn != -1) {
			if (cursor.getPosition() < 0) {
				return getFirst();
			} else {
				if (kind == 6) {
					return null;
				}
				
				while (true) {
					boolean found = false;
					if (grouped) {
						// in grouped mode every group id is returned only once
						while (cursors[cursorIndex].moveToNext()) {
							long newId_group = cursors[cursorIndex].getInt(groupColumn);
							// Because rows are sorted by group, only a change of group id can
							// start a new group. seenGroups also rejects a group already returned
							// from the other cursor.
							if (groupId != newId_group) {
								groupId = newId_group;
								if (!seenGroups.contains((int) newId_group)) {
									seenGroups.add((int) newId_group);
									// the group's first item gives its thumbnail
									mediaId = cursors[cursorIndex].getLong(idColumn);
									found = true;
									break;
								}
							}
						}
					}
					else {
						if (cursors[cursorIndex].moveToNext()) {
							mediaId = cursors[cursorIndex].getLong(idColumn);
							return String.valueOf(mediaId);
						}
					}
					if (found) {
						return String.valueOf(groupId);
					}
					// When the current cursor is exhausted, moves to the next cursor that has
					// rows. readId places it on its first row, and null is returned after the last
					// cursor.
					String id;
					do {
						cursorIndex++;
						if (cursorIndex == cursors.length) {
							return null;
						}
					} while ((id = readId(cursors[cursorIndex])) == null);
					// A group already returned from the earlier cursor is skipped by looping, so
					// the next pass continues from this cursor's following row.
					if (grouped) {
						int kid_group = (int) groupId;
						if (seenGroups.contains(kid_group)) {
							continue;
						}
						seenGroups.add(kid_group);
						id = String.valueOf(groupId);
					}
					return id;
				}
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * Kind 6 returns the fixed id 0 when its row exists. Otherwise it returns the first id from
	 * the first non-empty cursor, and if every cursor is empty it closes them all.
	 */
	public String getFirst() {
		seenGroups.clear();
		
		if (kind == 6) {
			Cursor cursor = cursors[0];
			boolean
					success = cursor.moveToFirst();
			
			if (!success) {
				return null;
			} else {
				return "0";
			}
		}
		else {
			for (int i = 0; i < cursors.length; i++) {
				Cursor cursor = cursors[i];
				String
						result = readId(cursor);
				
				if (result != null) {
					if (kind == 5)
						seenGroups.add((int) groupId);
					cursorIndex = i;
					return result;
				}
			}
			close();
			
			return null;
		}
	}
	
	/**
	 * Video rows use the MediaStore thumbnail for mediaId, then fall back to a frame taken from
	 * the data path. Images use the MediaStore thumbnail, then fall back to decoding uri. Any
	 * failure gives null.
	 */
	public Bitmap getThumbnail() {
		ContentResolver resolver = App.sActivity.getContentResolver();
		String mime = getMime();
		boolean isVideo = mime != null && mime.startsWith("video/");
		Bitmap bitmap = null;
		
		if (isVideo) {
			try {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null);
			} catch (Throwable t) {
			}
			if (bitmap == null) {
				try {
					bitmap = ThumbnailUtils.createVideoThumbnail(getData(), MediaStore.Video.Thumbnails.MINI_KIND);
				} catch (Throwable t2) {
				}
			}
			
			return bitmap;
		}
		else {
			try {
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			} catch (Throwable t) {
			}
			if (bitmap != null) {
				return bitmap;
			}
			
			Uri photoUri = uri;
			InputStream is = null;
			try {
				BitmapFactory.Options dbo = new BitmapFactory.Options();
				int THUMBNAIL_SIZE = 320;
				dbo.inSampleSize = 1;
				dbo.inJustDecodeBounds = true;
				is = resolver.openInputStream(photoUri);
				BitmapFactory.decodeStream(is, null, dbo);
				is.close();
				
				is = resolver.openInputStream(photoUri);
				if (dbo.mCancel || dbo.outWidth == -1 || dbo.outHeight == -1) {
					bitmap = BitmapFactory.decodeStream(is);
				}
				else {
					// The sample size is an even ratio to 320. A 4000x3000 image gives min(12, 9)
					// = 9, rounded down to 8, which decodes to 500x375.
					int originalSize =
							Math.min(dbo.outWidth / THUMBNAIL_SIZE, dbo.outHeight / THUMBNAIL_SIZE) / 2 * 2;
					if (originalSize < 2) {
						bitmap = BitmapFactory.decodeStream(is);
					}
					else {
						dbo.inSampleSize = originalSize;
						dbo.inJustDecodeBounds = false;
						dbo.inDither = false;
						dbo.inPreferredConfig = Bitmap.Config.ARGB_8888;
						bitmap = BitmapFactory.decodeStream(is, null, dbo);
					}
				}
				is.close();
				if (bitmap == null) {
					return bitmap;
				}
				
				// Scales to fit within 320x320, and this can enlarge the image. 500x375 gives a
				// scale of 0.64, so 320x240. 200x100 gives a scale of 1.6, so 320x160.
				float bitmapScale = Math.min((float) THUMBNAIL_SIZE / bitmap.getWidth(), (float) THUMBNAIL_SIZE / bitmap.getHeight());
				
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * bitmapScale),
						Math.round(bitmap.getHeight() * bitmapScale), true);
			}
			catch (Throwable t3) {
				bitmap = null;
			}
			finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				
				return bitmap;
			}
		}
	}
	
	/**
	 * Moves the cursor to its first row and records mediaId, and also groupId in grouped mode. It
	 * returns the group id when grouped and the media id otherwise, or null if the cursor has no
	 * rows or no id column.
	 */
	public final String readId(Cursor cursor) {
		if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst() && idColumn != -1) {
			mediaId = cursor.getLong(idColumn);
			if (grouped) {
				groupId = cursor.getLong(groupColumn);
				return String.valueOf(groupId);
			}
			return String.valueOf(mediaId);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns 0 when the column is absent, as it is for kind 6. MediaStore stores these dates in
	 * seconds.
	 */
	public long getModifiedDate() {
		Cursor cursor = cursors[cursorIndex];
		if (cursor != null && dateModifiedColumn != -1) {
			return cursor.getLong(dateModifiedColumn);
		}
		return 0;
	}

	public long getCreatedDate() {
		Cursor cursor = cursors[cursorIndex];
		if (cursor != null && dateAddedColumn != -1) {
			return cursor.getLong(dateAddedColumn);
		}
		return 0;
	}

	public long getSize() {
		Cursor cursor = cursors[cursorIndex];
		return cursor != null ? cursor.getLong(sizeColumn) : 0;
	}

	/**
	 * Nulls each slot after closing it, so a second call closes nothing twice.
	 */
	public void close() {
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor != null) {
				cursor.close();
				cursors[i] = null;
			}
		}
	}

	public ContentFileStat() {}
}
