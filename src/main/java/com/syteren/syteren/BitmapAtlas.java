/*
 * Reads an asset whose header lists named entries with absolute byte offsets, and decodes chosen
 * entries into Bitmaps. The constructor parses the header, derives each size from the next offset
 * and can also buffer all entry bytes. loadBitmaps resolves names through findIndices, then
 * decodes from that buffer or, without one, reopens the asset and reads entries in ascending
 * offset order. The AssetManager is static, so the latest constructor call sets it for every
 * instance.
 */
package com.syteren.syteren;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapAtlas
{
	private static AssetManager assets;
	private int[] offsets, sizes;
	// Имена записей атласа.
	private String[] names;
	private int count;
	private byte[] data = null;
	private String fileName;

	// Заголовок файла: число записей, затем для каждой имя (Cp1251) и смещение.
	// При loadIntoMemory == true данные целиком загружаются в память.
	public BitmapAtlas(AssetManager manager, String file, boolean loadIntoMemory) {
		assets = manager;
		fileName = file;
		try (InputStream stream = assets.open(fileName))
		{
			DataInputStream str = new DataInputStream(stream);
			// Taken before the header is read, so it spans the whole asset; e.g. 1000 bytes with a
			// last offset of 800 gives a last size of 200.
			int sourceSize = str.available();

			count = str.readUnsignedShort();
			names = new String[count];
			offsets = new int[count];
			sizes = new int[count];

			// Enough for any name, since its length is one unsigned byte.
			byte[] buff = new byte[256];
			int strLen;
			for(int j=0; j < count; j++)
			{
				strLen = str.readUnsignedByte();
				str.read(buff, 0, strLen);
				names[j] = new String(buff, 0, strLen, "Cp1251");

				str.read(buff, 0, 4);
				offsets[j] = readInt32BE(buff, 0);

				// Размер записи — разница со смещением следующей.
				if(j > 0) sizes[j - 1] = (offsets[j] - offsets[j - 1]);
			}

			sizes[count - 1] = sourceSize - offsets[count - 1];

			if(loadIntoMemory) {
				// The stream now sits after the header, so data runs from offsets[0] to the end;
				// e.g. offsets[0] = 40 and an entry at 140 is read at data[100].
				data = new byte[sourceSize - offsets[0]];
				str.read(data);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	// Возвращает пары {смещение, размер}; -1 для отсутствующих имён.
	public int[][] lookupEntries(String[] names) {
		int[] idxs = findIndices(names);
		int[][] arr = new int[names.length][2];

		for(int i = 0; i < arr.length; i++) {
			if(idxs[i] < 0) {
				arr[i][0] = -1;
				arr[i][1] = -1;
			} else {
				arr[i][0] = offsets[idxs[i]];
				arr[i][1] = sizes[idxs[i]];
			}
		}

		return arr;
	}

	/**
	 * The result is parallel to the input: the first matching entry index, or -1 for null or
	 * unknown names.
	 */
	private int[] findIndices(String[] name) {
		int s = name.length;
		int[] idx = new int[s];
		for(int i = 0; i < idx.length; i++) idx[i] = -1;

		for(int i = 0; i < s; i++) {
			if(name[i] == null) continue;

			for(int j = 0; j < count; j++) {
				if(names[j].equals(name[i])) {
					idx[i] = j;
					break;
				}
			}
		}

		return idx;
	}

	public Bitmap[] loadBitmaps(String[] name, boolean mutable)
	{
		int[] idx = findIndices(name);
		return data == null ? decodeFromStream(idx, mutable) : decodeFromMemory(idx, mutable);
	}

	private Bitmap[] decodeFromMemory(int[] idx, boolean mutable) {
		Bitmap[] bmp = new Bitmap[idx.length];
		BitmapFactory.Options options = null;
		if(Build.VERSION.SDK_INT > 10 && mutable) {
			options = new BitmapFactory.Options();
			options.inMutable = mutable;
		}

		for(int i = 0; i < bmp.length; i++) {
			if(idx[i] < 0) continue;

			// Повторяющиеся записи берутся из уже декодированных.
			for(int j = 0; j < i; j++) {
				if(idx[i] == idx[j]) {
					bmp[i] = bmp[j];
					break;
				}
			}
			if(bmp[i] != null) continue;

			int off = offsets[idx[i]] - offsets[0];
			final int size = sizes[idx[i]];
			Bitmap o;
			if(options != null) o = BitmapFactory.decodeByteArray(data, off, size, options);
			else o = BitmapFactory.decodeByteArray(data, off, size);

             // Below API 11 inMutable is unavailable, so the decoded bitmap is copied into a
             // mutable one and the original recycled.
             if(Build.VERSION.SDK_INT < 11 && mutable) {
                // Изменяемая копия на старых версиях.
                bmp[i] = o.copy(MainActivity.bitmapConfig, true);
                o.recycle();
            } else bmp[i] = o;
		}

		return bmp;
	}

	private Bitmap[] decodeFromStream(int[] idx, boolean mutable) {
		// pos and ori are swapped together, so each sorted offset keeps its result slot.
		int[] pos = new int[idx.length];
		// Исходные позиции записей после сортировки.
		int[] ori = new int[idx.length];

		int maxLen = 0;

		for(int i = 0; i < pos.length; i++) {
			if(idx[i] > -1) {
				pos[i] = offsets[idx[i]];
				ori[i] = i;
				if(maxLen < sizes[idx[i]]) maxLen = sizes[idx[i]];
			} else {
				pos[i] = -1;
				ori[i] = -1;
			}
		}

		int t;
		byte[] buff = new byte[maxLen + 1];

		// Сортировка по смещению, чтобы читать поток последовательно.
		for(int i = 0; i < pos.length; i++) {
			boolean flag = true;

			for(int j = 0; j < pos.length - 1; j++) {
				if(pos[j] > pos[j + 1]) {
					t = pos[j];
					pos[j] = pos[j + 1];
					pos[j + 1] = t;

					t = ori[j];
					ori[j] = ori[j + 1];
					ori[j + 1] = t;

					flag = false;
				}
			}

			if(flag) break;
		}

		Bitmap[] bmp = new Bitmap[idx.length];
		BitmapFactory.Options options = null;
		if(Build.VERSION.SDK_INT > 10 && mutable) {
			options = new BitmapFactory.Options();
			options.inMutable = mutable;
		}

		try {
			InputStream stream = assets.open(fileName);
			int strLen = 0;

			for(int i = 0; i < pos.length; i++) {
				if(ori[i] < 0) continue;

				int skip = pos[i];
				// The same offset as the previous request means the same entry, so its bitmap is
				// reused without moving the stream.
				if(i > 0 && pos[i] == pos[i - 1]) {
					bmp[ori[i]] = bmp[ori[i - 1]];
					continue;
				}

				// The stream sits at the end of the last entry read, pos[i-1] + strLen, so skip is
				// relative: previous at 100 with size 50 and this one at 300 skips 150.
				if(i > 0 && pos[i - 1] > -1) skip -= (pos[i - 1] + strLen);
				stream.skip(skip);
				strLen = sizes[idx[ori[i]]];
				stream.read(buff, 0, strLen);

				Bitmap o;
				if(options != null) o = BitmapFactory.decodeByteArray(buff, 0, strLen, options);
				else o = BitmapFactory.decodeByteArray(buff, 0, strLen);

				if(Build.VERSION.SDK_INT < 11 && mutable) {
					// Изменяемая копия на старых версиях.
					bmp[ori[i]] = o.copy(MainActivity.bitmapConfig, true);
					o.recycle();
				} else bmp[ori[i]] = o;
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure returns null, dropping bitmaps already decoded.
			return null;
		}

		return bmp;
	}

	/**
	 * Big-endian; the masks strip sign extension from Java's signed bytes, so 00 00 01 2C gives
	 * 300.
	 */
	public static int readInt32BE(byte[] a, int idx) {
		return (((a[idx] << 24) & 0xff000000)) + ((a[idx + 1] << 16) & 0x00ff0000) + ((a[idx + 2] << 8) & 0x0000ff00) +
		(a[idx + 3] & 0x000000ff);
	}
}
