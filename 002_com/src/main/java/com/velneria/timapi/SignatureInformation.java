package com.velneria.timapi;

import com.velneria.timapi.constants.ImageFileFormat;

/**
 * Plain holder of signature image values. Unlike ShowSignatureCaptureResponse it never decodes the
 * bytes, and it does not check the width or height.
 */
public class SignatureInformation {

    private final ImageFileFormat imageFileFormat;
    private final int imageWidth;
    private final int imageHeight;
    private final byte[] imageData;


    /**
     * SignatureInformation constructor.
     */
    public SignatureInformation(ImageFileFormat imageFileFormat, int imageWidth, int imageHeight, byte[] imageData) {
        this.imageFileFormat = imageFileFormat;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // The caller's array is kept as is, and the getter returns that same array.
        this.imageData = imageData;
    }

    /**
     * File format of the signature image.
     */
    public ImageFileFormat getImageFileFormat() { return this.imageFileFormat; }

    /**
     * Width of the signature image.
     */
    public int getImageWidth() { return this.imageWidth; }

    /**
     * Height of the signature image.
     */
    public int getImageHeight() { return this.imageHeight; }

    /**
     * Internal image data.
     */
    public byte[] getImageData() { return this.imageData; }
}
