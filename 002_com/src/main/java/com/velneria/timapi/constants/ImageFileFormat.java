package com.velneria.timapi.constants;

/**
 * Definition of the image formats of signatures and screenshots. The program names none of its values.
 * 
 */
public enum ImageFileFormat {
}
