/*
 * Decodes a picked image from a content URI into a software bitmap, then compresses it as lossy
 * WebP at quality 85 and returns the bytes. When the longer side exceeds 1600 pixels, the decoder
 * scales the image down while decoding.
 */
package ru.zalvafen.app.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.ByteArrayOutputStream

object Photos {
    private const val MAX_SIDE = 1600

    /** Читает выбранное изображение и кодирует его в WebP; большие фото уменьшаются до 1600 px по длинной стороне. */
    fun webp(context: Context, uri: Uri): ByteArray {
        val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val side = maxOf(info.size.width, info.size.height)
            if (side > MAX_SIDE) {
                // Both sides scale by one ratio using integer division. For example, 4000×3000
                // becomes 1600×1200, and 3000×4500 becomes 1066×1600.
                decoder.setTargetSize(info.size.width * MAX_SIDE / side, info.size.height * MAX_SIDE / side)
            }
        }
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 85, out)
            out.toByteArray()
        }
    }
}
