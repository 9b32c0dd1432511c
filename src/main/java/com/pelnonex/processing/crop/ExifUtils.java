/*
 * Reads and writes image EXIF metadata: rotation in degrees, a fixed list of attributes passed
 * through a Bundle, and a GPS location. Paths and URIs with a file scheme, or with no scheme in
 * the orientation lookup, are read directly with Android's ExifInterface. Content URIs are
 * resolved through a ContentProviderClient query, whose MediaStore columns add to or stand in for
 * EXIF values. copyExifData uses Sanselan to merge one JPEG's EXIF directories into another's,
 * writing a ".tmp" file beside the copy and then swapping it in.
 */
package com.pelnonex.processing.crop;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ExifUtils {
    
    /**
     * Log tag passed to every WHPLog warning in this class.
     */
    private static final String TAG = "whp.ExifUtils";
    
    /**
     * Thrown only by the path-based getExifOrientation when ExifInterface cannot open the file;
     * the IOException is kept in orig. No message reaches the superclass constructor, so callers
     * must read the public message field (empty at the one throw site) rather than getMessage().
     */
    public static class NotImageException  extends Exception{
        private static final long serialVersionUID = 1L;
        public String message;
        public Exception orig;
        public NotImageException(String message, Exception orig) {
            this.message = message;
            this.orig = orig;
        }
    }
    
    /**
     * A null path yields 0 without touching the disk. A missing orientation tag (-1) and any value
     * other than the three plain rotations, such as the mirrored ones, also yield 0. For example,
     * ORIENTATION_ROTATE_90 (6) maps to 90.
     */
    public static int getExifOrientation(String filepath) throws NotImageException{
        
        int degree = 0;
        ExifInterface exif = null;
        
        if (filepath == null) 
            return degree;
        
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            throw new NotImageException("", e);
        }
        
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                }

           }
        }
        
        return degree;
            
    }
    
    /**
     * Attribute names carried by both loadAttributes and saveAttributes; a name added here is read
     * and written by both.
     */
    public static final String[] EXIF_TAGS = {
        "FNumber", 
        "DateTime",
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
        "ISOSpeedRatings",
        "Make",
        "Model",
        "WhiteBalance"
        };
    
    /**
     * Returns false only when the file cannot be opened; otherwise true, even if none of the tags
     * are present.
     */
    public static boolean loadAttributes(String filepath, Bundle out) {
        boolean ok = true;
        ExifInterface exif;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ioe) {
            WHPLog.w(TAG, "", ioe);
            return false;
        }
        
        for (String tag: EXIF_TAGS) {
            
            String value = exif.getAttribute(tag);
            // An absent tag is stored as a null value, so after loading, the Bundle holds a key
            // for every entry of EXIF_TAGS.
            out.putString(tag, value);
        }
            
        return ok;
    }
    
    /**
     * Only tags whose key is present in the Bundle are set, and the file is rewritten in place.
     * The result is true only when ExifInterface.saveAttributes completes without an IOException.
     */
    public static boolean saveAttributes(String filepath, Bundle bundle) {
        boolean ok = false;
        ExifInterface exif;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            WHPLog.w(TAG, "", e);
            return ok;
        }
        
        for (String tag : EXIF_TAGS) {
            if(bundle.containsKey(tag)){
                exif.setAttribute(tag, bundle.getString(tag));
            }
        }
        
        try {
            exif.saveAttributes();
            ok = true;
        } catch (IOException e) {
            WHPLog.w(TAG, "", e);
        }
        return ok;
    }
    
    /**
     * Returns 0 for a null URI, a scheme other than file or content, a missing provider or a
     * SecurityException. A NotImageException from the path lookup, including the one reached
     * through the DATA column, propagates to the caller.
     */
    public static int getExifOrientation(Context context, Uri uri) throws NotImageException {
        
        int result = 0;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null 
                || "file".equals(scheme)) {
                String path = uri.getPath();
                result = getExifOrientation(path);
            } else if (scheme.equals("content")) {
                ContentProviderClient cpc = null;
                try {
                    cpc = context.getContentResolver().acquireContentProviderClient(uri);
                    if (cpc == null)
                        return 0;
                } catch(SecurityException se) {
                    // No permission to read this uri
                    return 0;
                }
               
                Cursor c = null;
                try {
                    // If the query throws, the error is logged and c stays null, so the result
                    // remains 0; the client is released either way.
                    c = cpc.query(uri,
                            new String[] {
                                Images.ImageColumns.ORIENTATION,
                                Images.ImageColumns.DATA,
                            }, 
                            null, null, null);
                } catch(Exception e) {
                    WHPLog.w(TAG, "", e);
                } finally {
                    cpc.release();
                }
                if (c != null) {
                    
                    int orientationColIndex = c
                            .getColumnIndex(ImageColumns.ORIENTATION);
                    int dataColIndex = c
                            .getColumnIndex(ImageColumns.DATA);
                    try {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            if (orientationColIndex > -1) {
                                // The MediaStore ORIENTATION column already holds degrees, not
                                // EXIF codes.
                                result = c.getInt(orientationColIndex);
                            }
                            
                            if (dataColIndex > -1) {
                                String filepath = c.getString(dataColIndex);
                                // Combined by bitwise OR, so when one source is 0 the other passes
                                // through unchanged (0 | 270 = 270), and equal values stay equal
                                // (90 | 90 = 90). A null DATA value goes to the path overload and
                                // contributes 0.
                                result |= getExifOrientation(filepath);
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * uri must be non-null, since getScheme is called on it directly. EXIF GPS tags are tried
     * first; only a content URI then falls back to the provider's latitude and longitude columns.
     * null means no location was found.
     */
    public static LocationObject getExifLocation(Context c, Uri uri) {
        String filepath = null;
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            filepath = uri.getPath();
        } else {
            // Schemes other than file are turned into a path by FileUtils.getPath.
            filepath = FileUtils.getPath(c, uri);
        }
        
        Bundle bundle = new Bundle();
        try {
            // The boolean result is ignored: an unreadable file just leaves the GPS strings null.
            // A malformed rational in exifFormat2degreeDecimal throws and is caught below, which
            // also falls through to the provider lookup.
            loadAttributes(filepath, bundle);
            
            String longitude = bundle.getString("GPSLongitude");
            String latitude = bundle.getString("GPSLatitude");
            
            if (longitude != null && latitude != null) {
                LocationObject location = new LocationObject();
                location.longitude = exifFormat2degreeDecimal(longitude);
                location.latitude = exifFormat2degreeDecimal(latitude);
                // EXIF stores unsigned magnitudes; the W and S refs give the sign. For example,
                // "2/1,30/1,0/1" with ref W becomes -2.5.
                if ("W".equals(bundle.getString("GPSLongitudeRef")))
                    location.longitude = -location.longitude;
                if ("S".equals(bundle.getString("GPSLatitudeRef")))
                    location.latitude = -location.latitude;
                
                return location;
            }
        } catch(Exception e) {
            WHPLog.w(TAG, "", e);
        }
        // Reached when the EXIF GPS data is missing or could not be parsed.
        if ("content".equals(scheme)) {
            ContentProviderClient cpc = null;
            try {
                cpc = c.getContentResolver().acquireContentProviderClient(uri);
            } catch(SecurityException se) {
                // No permission to read this uri
                return null;
            }
            
            if (cpc != null) {
                Cursor cursor = null;
                try {
                    cursor = cpc.query(uri,
                            new String[] {
                                "latitude",
                                "longitude",
                            }, 
                            null, null, null);
                    
                } catch(Exception e){
                    WHPLog.w(TAG, "", e);
                } finally {
                    cpc.release();
                }
                
                if (cursor != null) {
                    int latIndex = cursor.getColumnIndex("latitude");
                    int longIndex = cursor.getColumnIndex("longitude");
                    try {
                        // Needs at least one row and both columns present; only the first row is
                        // read.
                        if (cursor.getCount() > 0 && latIndex > -1 && longIndex > -1) {
                            
                            LocationObject location = null;
                            if (cursor.moveToFirst()) {
                                location = new LocationObject();
                                location.latitude = cursor
                                        .getDouble(latIndex);
                                location.longitude = cursor
                                        .getDouble(longIndex);
                                
                                // A zero latitude or longitude is treated as no
                                // location, so null is returned.
                                if (location.latitude == 0d
                                        || location.longitude == 0d)
                                    return null;
                                
                                return location;
                            }
                        }
                    } catch (Exception e) {
                        WHPLog.w(TAG, "", e);
                        return null;
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        return null;
    }
    
    // Converts an EXIF "deg/x,min/y,sec/z" rational triple to decimal degrees.
    public static double exifFormat2degreeDecimal(String exifFormat) {
        // Expects at least three comma-separated parts, each "num/den". Fewer parts or a missing
        // slash throws an array index error, and a bad number throws NumberFormatException.
        // Example: "10/1,30/1,36/1" gives 10 + 30/60 + 36/3600 = 10.51. A zero denominator does
        // not throw; double division gives Infinity or NaN.
        String[] excifSplit = exifFormat.trim().split(",");
        String[] val = excifSplit[0].split("/");
        double firstVal = Double.parseDouble(val[0]);
        double secVal = Double.parseDouble(val[1]);
        val = excifSplit[1].split("/");
        double thirdVal = Double.parseDouble(val[0]);
        double fourthVal = Double.parseDouble(val[1]);
        val = excifSplit[2].split("/");
        double fifthVal = Double.parseDouble(val[0]);
        double sixthVal = Double.parseDouble(val[1]);
        double degreeDecimalVal = Double.valueOf(((firstVal / secVal) + (thirdVal / fourthVal / 60) + (fifthVal / sixthVal / 3600)));
        
        return degreeDecimalVal;
    }
    
    /**
     * Starts from the copy's own EXIF and overlays each field from the original's directories,
     * replacing the same tag. A tag in fieldsToExclude is removed from the copy even if only the
     * copy had it. Errors are logged, not thrown.
     */
    public static void copyExifData(File original, File copy, List<TagInfo> fieldsToExclude){
        final String temFileString = copy.getAbsolutePath() + ".tmp";
        File temp = null;
        OutputStream os = null;
        try {
            temp = new File(temFileString);
            
            TiffOutputSet out = getSanselanOutputSet(original);
            TiffOutputSet destination = getSanselanOutputSet(copy);
            // Ensures the destination has an EXIF directory even if the original has none.
            destination.getOrCreateExifDirectory();
            
            @SuppressWarnings("unchecked")
            List<TiffOutputDirectory> dirs = out.getDirectories();
            for(int i = 0; i < dirs.size(); i++){
                
                TiffOutputDirectory src = dirs.get(i);
                TiffOutputDirectory dst = getOrCreateExifDirectory(destination, src);
                // A directory that could not be added to the destination is skipped with its
                // fields.
                if(dst == null)
                    continue;
                
                @SuppressWarnings("unchecked")
                List<TiffOutputField> fields = src.getFields();
                for(int j = 0; j < fields.size(); j++){
                    TiffOutputField srcField = fields.get(j);
                    if(fieldsToExclude.contains(srcField.tagInfo)){
                        dst.removeField(srcField.tagInfo);
                    } else{
                        // The old field is removed first so that the tag does not end up in the
                        // directory twice.
                        dst.removeField(srcField.tagInfo);
                        dst.add(srcField);
                    }
                }
            }
            
            os = new BufferedOutputStream(new FileOutputStream(temp));
            
            // The copy is read here while the rewritten bytes go to the temp file, so the copy
            // cannot also be the output target.
            new ExifRewriter().updateExifMetadataLossless(copy, os, destination); 
            
            // Closing flushes the buffered bytes to disk before the temp file replaces the copy.
            os.close();
            
            // The rename happens only after a successful delete. If the delete fails, the copy
            // keeps its old metadata and the finally block discards the temp file.
            if(copy.delete()) {
                temp.renameTo(copy);
            }
            
            // Cleared so that the finally block does not close the stream a second time.
            os = null;
            
            
        } catch(ImageReadException e){
            WHPLog.w(TAG, "", e);
        } catch(ImageWriteException e){
            WHPLog.w(TAG, "", e);
        } catch(IOException e){
            WHPLog.w(TAG, "", e);
        } finally {
            // Closes the stream on error paths and removes a temp file that is still left on disk.
            if (os != null)
                try {
                    os.close();
                } catch (IOException e) {}
            if(temp != null && temp.exists())
                temp.delete();
        }
        
    }
    
    /**
     * Never returns null: with no JPEG metadata or no EXIF block, an empty TiffOutputSet is
     * returned, so callers can merge into it.
     */
    private static TiffOutputSet getSanselanOutputSet(final File jpegImageFile) throws IOException, ImageReadException, ImageWriteException{
        TiffOutputSet outputSet = null;
        
        final IImageMetadata metadata = Sanselan.getMetadata(jpegImageFile);
        final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
        if (null != jpegMetadata) {
            final TiffImageMetadata exif = jpegMetadata.getExif();
            if (null != exif) {
                outputSet = exif.getOutputSet();
            }
        }
        
        if(null == outputSet){
            outputSet = new TiffOutputSet();
            
        }
        return outputSet;
    }
    
    /**
     * Matches directories by their type, and creates and attaches one when the set lacks it.
     * Returns null only if addDirectory throws ImageWriteException.
     */
    private static TiffOutputDirectory getOrCreateExifDirectory(TiffOutputSet out, TiffOutputDirectory src){
        TiffOutputDirectory dest = out.findDirectory(src.type);
        if(dest == null){
            dest = new TiffOutputDirectory(src.type);
            try { out.addDirectory(dest); }
            catch(ImageWriteException e){
                dest = null;
            }
        }
        return dest;
    }


}
