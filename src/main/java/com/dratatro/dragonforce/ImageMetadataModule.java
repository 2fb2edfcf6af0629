/*
 * Reads and writes image EXIF metadata for JavaScript through promise-based React Native methods.
 * getExifInterface opens an image URI either as a local file, when its path exists, or through the
 * content resolver, and every public method builds on it. Reads return a map of selected tags plus
 * decoded coordinates, while writes save the modified tags back to the file. Every failure rejects
 * with the SET_ATTRIBUTES_ERROR code.
 */
package com.dratatro.dragonforce;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageMetadataModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext mContext;

    private static final String TAG = "ImageMetadataModule";
    private static final String SET_ATTRIBUTES_ERROR = "SET_ATTRIBUTES_ERROR";

    public ImageMetadataModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    @NonNull
    public String getName() {
        return TAG;
    }

    /**
     * Tags copied into the result of getExif; a name listed twice writes the same map key twice,
     * so the map holds one entry per distinct name.
     */
    private static final String[] EXIF_ATTRIBUTES = new String[]{
      "DateTime",
      "DateTimeDigitized",
      "ExposureTime",
      "Flash",
      "FocalLength",
      "GPSAltitude",
      "GPSAltitudeRef",
      "GPSDateStamp",
      "GPSLatitude",
      "GPSLatitudeRef",
      "GPSLongitude",
      "GPSLongitudeRef",
      "GPSProcessingMethod",
      "GPSTimeStamp",
      "ImageLength",
      "ImageWidth",
      "Make",
      "Model",
      "Orientation",
      "XResolution",
      "YResolution",
      "SubSecTime",
      "WhiteBalance",
      "BitsPerSample",
      "CompressedBitsPerPixel",
      "ColorSpace",
      "Flash",
      "Software",
      "YCbCrPositioning",
      "ResolutionUnit",
      "ExposureProgram",
      "ExifVersion",
      "ExposureBiasValue",
      "MaxApertureValue",
      "MeteringMode",
      "InteroperabilityIndex",
      "MakerNote",
      "BitsPerSample",
      "ShutterSpeedValue"
    };

    /**
     * A path that exists on disk is opened directly, which also allows saving later; anything
     * else, such as a content URI, is read from a stream.
     */
    private ExifInterface getExifInterface(String uriString) throws IOException {
      Uri uri = Uri.parse(uriString);
      File imgFile = new File(uri.getPath());
      if(imgFile.exists()){
        return new ExifInterface(imgFile);
      } else {
        // may need to use a content scheme
        // The tags are read in the constructor, so the stream can close once it returns.
        try (InputStream imgStream = mContext.getContentResolver().openInputStream(uri)) {
          return new ExifInterface(imgStream);
        }
      }
    }

    /**
     * Each listed tag is stored as a string, or null when the image lacks it; latitude and
     * longitude come from getLatLong as decimal degrees, or are null when the GPS tags are absent.
     */
    private WritableMap getExif(String uriString) throws IOException {
      ExifInterface exif = getExifInterface(uriString);
      WritableMap map = Arguments.createMap();
      for (String attribute : EXIF_ATTRIBUTES) {
        map.putString(attribute, exif.getAttribute(attribute));
      }
      map.putString("originalUri", uriString);
      double[] latLng = exif.getLatLong();
      if (latLng == null) {
        map.putNull("latitude");
        map.putNull("longitude");
      } else {
        map.putDouble("latitude", latLng[0]);
        map.putDouble("longitude", latLng[1]);
      }
      return map;
    }

    @ReactMethod
    public void getExif(String uriString, Promise promise) {
      try {
        promise.resolve(getExif(uriString));
      } catch (Exception e) {
        // Read failures also reject with the SET_ATTRIBUTES_ERROR code.
        promise.reject(SET_ATTRIBUTES_ERROR, e);
      }
    }

    @ReactMethod
    public void setGPSAttributes(String uriString, double latitude, double longitude, Promise promise) {
      try {
        // Saving needs a file-backed interface; an image reachable only through a content stream
        // makes saveAttributes throw, so the promise rejects.
        ExifInterface exif = getExifInterface(uriString);
        exif.setLatLong(latitude, longitude);
        // Rewrites the file in place. Any exception, such as coordinates out of range, rejects.
        exif.saveAttributes();
        promise.resolve(true);
      } catch (Exception e) {
        promise.reject(SET_ATTRIBUTES_ERROR, e);
      }
    }

    @ReactMethod
    public void setOrientationAttributes(String uriString, String orientation, Promise promise) {
      try {
        ExifInterface exif = getExifInterface(uriString);
        // The orientation string is written to the tag as given, with no check on its value before
        // saving.
        exif.setAttribute("Orientation", orientation);
        exif.saveAttributes();
        promise.resolve(true);
      } catch (Exception e) {
        promise.reject(SET_ATTRIBUTES_ERROR, e);
      }
    }
}
