/*
 * Shrinks images until their JPEG encoding fits a byte budget and offers related bitmap helpers.
 * resizeToFileSize tries the decoded original, then a subsampled decode, then hands over to
 * downscaleBitmap, which alternately shrinks the bitmap and lowers JPEG quality. Every size check
 * goes through getCompressedSize, which encodes into memory only to count bytes. Results come back
 * as (bitmap, quality) so the caller can save with saveBitmap at the same quality. Scaling and
 * rotating recycle the input bitmap whenever a new one is made, so afterward callers may use only
 * the returned bitmap.
 */
package app.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import app.core.DeviceFeatures
import app.core.SyLog
import app.geometry.Size2
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.sqrt

object ImageResizer {
    /**
     * Returns null when decoding fails or the budget can't be met.
     */
    fun resizeToFileSize(srcFilePath: String, maxByteSize: Long, compressQuality: Int = 80): Pair<Bitmap, Int>? {
        SyLog.error("//// DownSizingTarget filePath : $srcFilePath ///////////////////////////////////")

        // phase 1 - 원본 그대로
        var srcFileSize = File(srcFilePath).length()
        SyLog.error("srcFileSize:${srcFileSize}")
        // The file size is only a first guess: a file under the budget is still re-encoded at
        // compressQuality, and a larger encoding rejects the original and becomes the size used
        // for sampling below.
        if (srcFileSize < maxByteSize) {
            val orgBmp = BitmapFactory.decodeFile(srcFilePath) ?: return null
            srcFileSize = getCompressedSize(orgBmp, compressQuality).toLong()
            if (srcFileSize < maxByteSize) {
                return Pair(orgBmp, compressQuality)
            }
            orgBmp.recycle()
        }

        // phase 2 - sampling resize
        val calcSmpling = Math.sqrt(srcFileSize.toDouble() / maxByteSize.toDouble())
        // Subsampling divides each side, so pixels and roughly bytes fall with its square; hence
        // the square root, rounded up and raised by one. Example: 4,000,000 bytes against a
        // 1,000,000 budget gives 2.0, ceil 2, inSampleSize 3, which the decoder rounds down to the
        // power of two 2.
        val inSampleSize = ceil(calcSmpling).toInt() + 1

        SyLog.error("calcSmpling: ${calcSmpling} ($inSampleSize)")

        val options = BitmapFactory.Options()
        options.inSampleSize = inSampleSize // 0 이나 1 이면 무시됨, maxByteSize 용량 관련 샘플링
        val sampledBmp = BitmapFactory.decodeFile(srcFilePath, options) ?: return null
        val compressedSize: Int = getCompressedSize(sampledBmp, compressQuality)

        SyLog.error("sampling result : {size:$compressedSize wh:${sampledBmp.width} x ${sampledBmp.height}}")
        if (compressedSize <= maxByteSize) {
            return Pair(sampledBmp, compressQuality) // (resized, compressQuality)
        }

        // phase 3 - downscaling
        return downscaleBitmap(sampledBmp, maxByteSize) // *** sampledBmp recycled on exec
    }

    fun downscaleBitmap(srcBmp: Bitmap, maxByteSize: Long, minWidthHeight: Int = 150, minCompressQuality: Int = 90): Pair<Bitmap, Int>? {
        var minSizeReached = false
        var scaledBmp = srcBmp
        // This first check encodes at quality 100, yet a fit returns the untouched bitmap with
        // minCompressQuality; later checks use the current quality.
        var resultSize = getCompressedSize(srcBmp)
        SyLog.error("source size:$resultSize")
        var compressQuality = minCompressQuality
        if (resultSize < maxByteSize) {
            return Pair(scaledBmp, compressQuality)
        }
        val aspectRatio: Float = srcBmp.width.toFloat() / srcBmp.height
        // Compressed size tracks pixel area, so the first pass scales each side by the square root
        // of the byte ratio: 2,000,000 bytes against 500,000 gives 0.5, turning 4000x3000 into
        // 2000x1500.
        var downSizingRate = sqrt(maxByteSize.toDouble() / resultSize)
        SyLog.error("aspectRatio: $aspectRatio, first down sizing rate:$downSizingRate")
        // With the default 90 the step is 9, so the ten passes test quality 90, 81 and on down to
        // 9, each later pass also shrinking by 0.8 until the minimum side is reached.
        val qualityStep = compressQuality / 10
        for (i in 0 until 10) {
            SyLog.error("[$i]")
            val srcWidth: Int = scaledBmp.width
            val srcHeight: Int = scaledBmp.height
            if (!minSizeReached) {
                var dstWidth = (0.5 + srcWidth * downSizingRate).toInt() // round
                var dstHeight = (0.5 + srcHeight * downSizingRate).toInt()
                // 최소 크기보다 작아지면 최소 크기에 맞추고 이후 축소 중단
                if (dstWidth < minWidthHeight && dstWidth <= dstHeight) {
                    dstWidth = minWidthHeight
                    dstHeight = (minWidthHeight / aspectRatio).toInt()
                    minSizeReached = true
                } else if (dstHeight < minWidthHeight && dstHeight < dstWidth) {
                    dstHeight = minWidthHeight
                    dstWidth = (minWidthHeight * aspectRatio).toInt()
                    minSizeReached = true
                }
                val tempResize = Bitmap.createScaledBitmap(scaledBmp, dstWidth, dstHeight, true)
                // createScaledBitmap can return the same instance when the size is unchanged, so
                // the old bitmap is recycled only when a new one was made.
                if (tempResize != scaledBmp) {
                    scaledBmp.recycle()     // **** BE AWARE ****
                    scaledBmp = tempResize
                }
            }
            resultSize = getCompressedSize(scaledBmp, compressQuality)
            SyLog.error("[$i] scaled size:$resultSize {downSizingRate:$downSizingRate, compressQuility:$compressQuality}")
            if (resultSize <= maxByteSize) {
                break
            }
            compressQuality -= qualityStep
            downSizingRate = 0.8 // 이후 반복마다 현재 비트맵을 0.8배씩 축소
        }
        if (resultSize > maxByteSize) {
            SyLog.error("down sizing fail {resultSize:$resultSize}")
            // The recycled bitmap may be srcBmp itself if no pass made a new one.
            scaledBmp.recycle() /// *** BE AWARE ***
            return null
        }
        return Pair(scaledBmp, compressQuality)
    }

    /**
     * Defaults to JPEG at quality 100; the encoded bytes are discarded after counting.
     */
    fun getCompressedSize(bmp: Bitmap, quality: Int = 100, compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): Int {
        val stream = ByteArrayOutputStream()
        bmp.compress(compressFormat, quality, stream)
        val resultSize = stream.toByteArray().size
        try {
            stream.flush()
            stream.close()
        } catch (ignore: IOException) {
        }
        return resultSize
    }

    fun getImageSize(filePath:String): Size2? {
        if (filePath.isBlank()) {
            return null
        }
        if (!File(filePath).exists()) {
            return null
        }
        val options = BitmapFactory.Options()
        // Reads only the header, so no pixel memory is allocated; outWidth and outHeight are -1
        // when the file can't be decoded, and that pair is returned as is.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        SyLog.error("imageSize : ${options.outWidth} x ${options.outHeight}")
        return Size2(options.outWidth, options.outHeight)
    }

    fun getExifRotation(imagePath: String): Int {
        var exifOrientation = 0
        exifOrientation = try {
            val exif = ExifInterface(imagePath)
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            e.printStackTrace()
            ExifInterface.ORIENTATION_UNDEFINED
        }
        var exifDegree = 0
        // Normal, flipped and transposed orientations and read errors all map to 0.
        when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> exifDegree = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> exifDegree = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> exifDegree = 270
        }
        return exifDegree
    }


    /**
     * Returns null for rotation 0; otherwise the rotated bitmap with the input recycled, or the
     * input unrotated if memory runs out.
     */
    fun rotateBitmap(prBitmap: Bitmap, rotation: Int): Bitmap? {
        SyLog.error("rotate degree:$rotation")
        if (rotation == 0) {
            return null
        }
        val matrix = Matrix()
        matrix.setRotate(rotation.toFloat(), prBitmap.width.toFloat() / 2, prBitmap.height.toFloat() / 2)

        var result = prBitmap
        try {
            val tempResize = Bitmap.createBitmap(prBitmap, 0, 0, prBitmap.width, prBitmap.height, matrix, true)
            if (prBitmap != tempResize) {
                prBitmap.recycle()
                result = tempResize
            }
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return result
    }

    fun saveBitmap(bitmap: Bitmap, saveFile: File, quality: Int) {
        val ext = saveFile.extension
        var compressFmt : Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
        // Extension matching is case-sensitive, so "PNG" is saved as JPEG. From Android 11
        // WEBP_LOSSY replaces the deprecated WEBP constant, and PNG ignores quality.
        when(ext) {
            "png" -> compressFmt = Bitmap.CompressFormat.PNG
            "webp" -> compressFmt = if(DeviceFeatures.instance.isAndroid11OrLater()) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
            else -> compressFmt = Bitmap.CompressFormat.JPEG
        }

        // Errors creating or writing the file are only printed, so the caller gets no failure
        // signal.
        try {
            saveFile.createNewFile()
            FileOutputStream(saveFile).use { fos ->
                bitmap.compress(compressFmt, quality, fos)
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }
}
