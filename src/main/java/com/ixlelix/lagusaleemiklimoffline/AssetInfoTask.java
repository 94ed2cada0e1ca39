/*
 * Walks the RIFF chunks after the 12-byte header in order, reading the fmt and LIST bodies and
 * skipping the others, until fewer than 8 bytes of the declared RIFF size remain.
 */
package com.ixlelix.lagusaleemiklimoffline;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads a bundled track's song title and bitrate from its RIFF WAVE header: the bitrate from the
 * fmt chunk's byte rate, the title from a LIST/INFO INAM chunk. Gives StreamMetadata.empty() when
 * the asset tells neither. The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
		int bitrate = 0;
		String title = "";
		try (DataInputStream in = new DataInputStream(descriptors[0].createInputStream())) {
			ByteBuffer header = read(in, 12);
			if (!"RIFF".equals(id(header, 0)) || !"WAVE".equals(id(header, 8))) {
				return StreamMetadata.empty();
			}
			// The RIFF size counts the 4-byte "WAVE" id already read, so 4 is taken off; the mask
			// reads it unsigned, e.g. 36 leaves 32 bytes of chunks.
			long remaining = (header.getInt(4) & 0xffffffffL) - 4;
			while (remaining >= 8) {
				ByteBuffer chunk = read(in, 8);
				int size = chunk.getInt(4);
				// Chunk bodies are padded to an even length: a size of 5 occupies 6 bytes.
				int padded = size + (size & 1);
				remaining -= 8 + (padded & 0xffffffffL);
				String id = id(chunk, 0);
				if ("fmt ".equals(id)) {
					// The fmt body holds the byte rate at offset 8; 176400 bytes/s gives
					// 176400*8/1000 = 1411 kbit/s.
					bitrate = read(in, padded).getInt(8) * 8 / 1000;
				} else if ("LIST".equals(id)) {
					ByteBuffer list = read(in, padded);
					// Only an INFO list is walked; its subchunks start after the 4-byte list type.
					for (int i = 4; "INFO".equals(id(list, 0)) && i + 8 <= size; ) {
						int length = list.getInt(i + 4);
						if ("INAM".equals(id(list, i))) {
							// NUL terminators are dropped.
							title = new String(list.array(), i + 8, length, StandardCharsets.UTF_8).replace("\0", "").trim();
						}
						i += 8 + length + (length & 1);
					}
				} else {
					in.skipBytes(padded);
				}
			}
		} catch (IOException ex) {
			return StreamMetadata.empty();
		}
		if (bitrate == 0 && title.length() == 0) {
			return StreamMetadata.empty();
		}
		return new StreamMetadata(0, 0, 0, 0, 0, bitrate, title);
	}

	private static ByteBuffer read(DataInputStream in, int size) throws IOException {
		byte[] bytes = new byte[size];
		in.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String id(ByteBuffer buffer, int offset) {
		return new String(buffer.array(), offset, 4, StandardCharsets.US_ASCII);
	}
}
