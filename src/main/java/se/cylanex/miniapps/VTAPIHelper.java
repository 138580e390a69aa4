package se.cylanex.miniapps;

import android.util.DisplayMetrics;

/**
 * Helper class to construct urls for various resources provided by the
 * REST API.
 */
public class VTAPIHelper {

    static final String API_RESOURCE_URL = "http://m1.api-host.example/resources/";
    static final String API_VIDEO_URL = "http://m1.api-host.example/videos/";

    private VTAPIHelper() {
    }

    public static final String getThumbUrl(String thumbId) {
        return API_RESOURCE_URL + thumbId;
    }

    /**
     * The width is sent unchanged as a query parameter, with no density scaling here.
     */
    public static final String getVideoUrl(String videoId, int width) {
        return API_VIDEO_URL + videoId + "?filetype=mp4&width=" + width;
    }

    /**
     * Returns a URL to an image
     * 
     * @param resourceKey
     * @param displayMetrics
     *            The DisplayMetrics must be provided in order to calculate the
     *            resolution by the backend
     * @param width
     *            width in DIP
     * @param height
     *            height in DIP
     * @return
     */
    public static final String getThumbnailForResource(String resourceKey,
            DisplayMetrics displayMetrics, int width, int height) {
        // Converts DIP to pixels, truncating. At density 1.5 a 100x60 request becomes "150x90",
        // and at density 1.33 a width of 100 becomes 133.
        width = (int) (displayMetrics.density * width);
        height = (int) (displayMetrics.density * height);
        return API_RESOURCE_URL + resourceKey + "/thumbnail/" + width + "x"
                + height;
    }
}
