/*
 * Carries the outcome of a signature capture: a reason, the image format, its width and height,
 * and the raw image bytes. The constructor decodes those bytes with ImageIO into an Image once, so
 * getImage needs no further work and constructing the object can throw IOException.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ImageFileFormat;
import com.velneria.timapi.constants.Reason;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ShowSignatureCaptureResponse {
    private final Reason reason;
    private final ImageFileFormat imageFileFormat;
    private final int imageWidth;
    private final int imageHeight;
    private final byte[] imageData;
    private final Image image;

    public ShowSignatureCaptureResponse(Reason reason, ImageFileFormat imageFileFormat, int imageWidth, int imageHeight, byte[] imageData) throws IOException {
        this.reason = reason;
        this.imageFileFormat = imageFileFormat;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageData = imageData;
        // The image is decoded eagerly, so a read error while decoding is thrown from the
        // constructor rather than on first access.
        this.image = createImageFromData();
    }

    /**
     * Result of the acquisition.
     */
    public Reason getReason() { return this.reason; }

    /**
     * File format of the signature image.
     */
    public ImageFileFormat getImageFileFormat() { return this.imageFileFormat; }

    /**
     * Width of the signature image.
     */
    public int getImageWidth() {
        return this.imageWidth;
    }

    /**
     * Height of the signature image.
     */
    public int getImageHeight() {
        return this.imageHeight;
    }

    /**
     * Internal image data.
     */
    public byte[] getImageData() {
        // Returns the stored array itself; changing it later does not alter the image already
        // decoded at construction.
        return this.imageData;
    }

    public Image getImage() {
        return this.image;
    }

    @Override
    public String toString() {
        StringBuilder value = new StringBuilder();
        value.append(this.getClass().getCanonicalName());
        value.append("(");
        value.append("reason=").append(this.reason);
        value.append(" imageFileFormat=").append(this.imageFileFormat);
        value.append(" imageWidth=").append(this.imageWidth);
        value.append(" imageHeight=").append(this.imageHeight);
        // Only the byte count is printed, so a 2048-byte array appears as "imageData=2048 bytes"
        // and a null array as "0 bytes".
        value.append(" imageData=").append(this.imageData != null? this.imageData.length: 0).append(" bytes");
        value.append(")");
        return value.toString();
    }

    private Image createImageFromData() throws IOException {
        InputStream bais = new ByteArrayInputStream(this.imageData);
        BufferedImage result;
        try {
            result = ImageIO.read(bais);
        } catch (IOException e) {
            bais.close();
            throw e;
        }
        // ImageIO.read returns null when no installed reader recognises the data, and that null is
        // then what getImage returns.
        if (result == null) {
            bais.close();
        }
        return result;
    }
}
