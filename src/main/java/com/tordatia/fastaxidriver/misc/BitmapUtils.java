/*
 * Converts between a Bitmap and PNG bytes. Each direction maps its empty case to the other's: a
 * null bitmap becomes a zero-length array, and null or empty bytes become a null bitmap.
 */
package com.tordatia.fastaxidriver.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/** Bitmap to PNG bytes and back (DB blobs, Base64 photos). */
public class BitmapUtils {

    public static Bitmap fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        // Also returns null when the bytes do not decode as an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] toBytes(Bitmap bitmap) {
        if (bitmap == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect and a round trip keeps the
        // pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
