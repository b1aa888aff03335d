package com.dorvovan.oaf.apiv3.device.camerascan;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Copies camera frames out of android.media.Image.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Copies a YUV_420_888 image into one width*height*3/2 array, Y then U then V (I420, colorFormat
     * 1), honouring each plane's row and pixel stride.
     */
    public static byte[] getDataFromImage(Image image, int colorFormat) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] data = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        int offset = 0;
        for (int i = 0; i < planes.length && i < 3; i++) {
            int shift = i == 0 ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    data[offset++] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        return data;
    }
}
