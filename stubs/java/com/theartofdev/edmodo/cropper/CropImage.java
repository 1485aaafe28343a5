// Stand-in for the image cropper library (not served): asks the system for an image
// (ACTION_GET_CONTENT, image/*) for a result and hands its Uri back uncropped.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

public class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * A result without an image carries an error instead of a Uri.
     */
    public static ActivityResult getActivityResult(Intent data) {
        // Unlike the library, which returns null for a null intent, this stub returns a result
        // whose error is set.
        Uri uri = data == null ? null : data.getData();
        return new ActivityResult(uri, uri == null ? new Exception("No image picked.") : null);
    }

    public static class ActivityBuilder {

        private ActivityBuilder() {
        }

        /**
         * This and the other setters ignore their arguments, whereas the library applies shape,
         * rotation, flipping and aspect ratio on its own crop screen.
         */
        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            return this;
        }

        public ActivityBuilder setAllowCounterRotation(boolean allow) {
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allow) {
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allow) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(intent(), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(intent(), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private Intent intent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    public static class ActivityResult {

        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
