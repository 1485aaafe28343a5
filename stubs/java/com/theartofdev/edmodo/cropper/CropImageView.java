// Stand-in for the image cropper library (not served): the crop shapes the app asks for.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
