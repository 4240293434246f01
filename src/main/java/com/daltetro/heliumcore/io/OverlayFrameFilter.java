package com.daltetro.heliumcore.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;

import com.daltetro.heliumcore.util.BitmapHelper;
import com.daltetro.heliumcore.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;

import timber.log.Timber;

/**
 * Adds a PNG on top of the video taken. This PNG might be a semi-transparent frame, in which case
 * the final videos will have this frame over the real camera footage.
 */
public class OverlayFrameFilter extends OverlayFfmpegFilter {
    private static final int DEFAULT_VIDEO_WIDTH = 640;
    private static final int DEFAULT_VIDEO_HEIGHT = 480;

    private static final int DEFAULT_VIDEO_WIDTH_HQ = 1280;
    private static final int DEFAULT_VIDEO_HEIGHT_HQ = 720;

    private String assetName;
    private String assetNameHighQuality;

    /**
     * @param assetName e.g. my_frame.png
     * @param assetNameHighQuality  e.g. my_frame_hq.png
     */
    public OverlayFrameFilter(Context context, String assetName, String assetNameHighQuality) {
        super(context);

        this.assetName = assetName;
        // A missing high-quality asset falls back to the regular one, so both quality modes always
        // have an asset name to build paths from.
        this.assetNameHighQuality = (assetNameHighQuality == null) ? assetName : assetNameHighQuality;
    }

    @Override
    public void drawOverlay(Canvas canvas, boolean highQuality) {
        Bitmap bitmapFrame = getBitmapFrame(canvas.getWidth(), canvas.getHeight(), highQuality);
        if (bitmapFrame != null) {
            // The frame is drawn in raw pixel coordinates from 0,0, whatever transform the canvas
            // carries, and the saved matrix is restored afterwards.
            Matrix currentMatrix = canvas.getMatrix();
            canvas.setMatrix(null);

            canvas.drawBitmap(bitmapFrame, 0, 0, new Paint());

            canvas.setMatrix(currentMatrix);
            // getBitmapFrame returns a new bitmap on every call, so it is released right after
            // drawing.
            bitmapFrame.recycle();
        }
    }

    /**
     * @return e.g. "overlay/my_frame.png"
     */
    @Override
    public String getOverlayAssetPath(boolean highQuality) {
        return "overlay" + File.separator + getAssetName(highQuality);
    }

    /**
     * @return e.g. "640x480_frame.png"
     */
    @Override
    protected String getInputImageName(File originalVideoFile, int videoNumber, boolean highQuality) {
        VideoSize size = new VideoSize(originalVideoFile, videoNumber, highQuality);

        // Uses the same sized name under which getBitmapFrame caches the 1:1 PNG on ffmpeg's home.
        return getSizedName(size.getWidth(), size.getHeight(), highQuality);
    }

    @Override
    protected String getOverlayPosition(File originalVideoFile, int videoNumber) {
        // The frame has the full size of the video, so it is anchored at the top-left corner.
        return "0:0";
    }

    /**
     * Creates a bitmap 1:1 sized to the video, so that no rescaling is required.
     */
    @Override
    public void execute(File originalVideoFile, File outputVideoFile, int videoNumber, boolean isHighQuality) {
        // The sized PNG is written only when it is not already on ffmpeg's home, and always before
        // super.execute runs.
        VideoSize size = new VideoSize(originalVideoFile, videoNumber, isHighQuality);
        // We create a sized version of the input file here:
        if(!hasSizedImageVersionOnHome(size.getWidth(), size.getHeight(), isHighQuality)) {
            // This method also saves the 1:1 PNG on ffmpeg's home
            Bitmap bitmapFrame = getBitmapFrame(size.getWidth(), size.getHeight(), isHighQuality);
            // Only the saved file is needed here, so the bitmap is released at once.
            if (bitmapFrame != null) {
                bitmapFrame.recycle();
            }
        }
        super.execute(originalVideoFile, outputVideoFile, videoNumber, isHighQuality);
    }

    /**
     * Returns a bitmap of exactly width x height, owned by the caller. A PNG already cached on
     * ffmpeg's home is decoded and reused. Otherwise the asset is scaled with EXACT rounding and
     * saved under the sized name for later calls. A failed save is logged and its file removed, and
     * the bitmap is still returned.
     */
    private Bitmap getBitmapFrame(int width, int height, boolean highQuality) {
        Bitmap bitmap;
        if(hasSizedImageVersionOnHome(width, height, highQuality)) {
            bitmap = BitmapFactory.decodeFile(BaseFfmpegConverterHelper.getPathOnFfmpegHome(getContext(),
                    getSizedName(width, height, highQuality)));
        } else {
            bitmap = BitmapHelper.getBitmap(getContext(),
                "overlay" + File.separator + getAssetName(highQuality),
                width, height, BitmapHelper.BitmapSizeRoundType.EXACT);

            final String sizedPath = BaseFfmpegConverterHelper.getPathOnFfmpegHome(getContext(), getSizedName(width, height, highQuality));
            FileOutputStream out = null;
            boolean saved = false;
            try {
                out = new FileOutputStream(sizedPath);
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Throwable t) {
                Timber.e(t, "Failed to save png file");
            } finally {
                FileHelper.flushAndCloseSilently(out);
                // A file that was not fully written is removed, so it is not taken for a cached one
                if (!saved) {
                    new File(sizedPath).delete();
                }
            }
        }
        return bitmap;
    }

    /**
     * The cache key is the sized name, so each width, height and quality combination has its own
     * file.
     */
    private boolean hasSizedImageVersionOnHome(int width, int height, boolean highQuality) {
        File sizedImageVersionOnHome = new File(BaseFfmpegConverterHelper.getPathOnFfmpegHome(getContext(), getSizedName(width, height, highQuality)));
        return sizedImageVersionOnHome.exists();
    }

    /**
     * Width 640, height 480 and "my_frame.png" give "640x480my_frame.png". There is no separator
     * before the asset name.
     */
    private String getSizedName(int width, int height, boolean highQuality) {
        return width + "x" + height + getAssetName(highQuality);
    }

    private String getAssetName(boolean highQuality) {
        return highQuality ? assetNameHighQuality : assetName;
    }

    /**
     * Video dimensions used to size the overlay. Defaults are used when the size cannot be read.
     */
    private class VideoSize {
        private int width;
        private int height;

        public VideoSize(File video, int videoNumber, boolean highQuality) {
            // Set when the size could not be computed, so that the defaults are used
            boolean beLazy = false;

            MediaMetadataRetriever metaRetriever = null;
            try {
                metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(video.getAbsolutePath());

                try {
                    // extractMetadata returns text. A missing or non-numeric value makes parseInt
                    // throw, which leads to the frame-based fallback.
                    this.width = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    this.height = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } catch (Throwable t) {
                    Timber.e(t, "Error extracting size metadata with MediaMetadataRetriever");

                    // Plan B! (MediaMetadataRetriever also provides @Nullable getFrameAtTime(), which
                    // returns a Bitmap that we could use to obtain the size of the current video)
                    try {
                        // Any failure while taking the size from a decoded frame leads to the
                        // defaults.
                        Bitmap bitmap = metaRetriever.getFrameAtTime();
                        this.width = bitmap.getWidth();
                        this.height = bitmap.getHeight();
                        if(bitmap != null) {
                            bitmap.recycle();
                        }
                    } catch (Throwable t2) {
                        Timber.e(t2, "Error extracting video size from a representative frame");

                        // Be very lazy
                        beLazy = true;
                    }
                }
            } catch(Throwable t) {
                Timber.e(t, "Error with MediaMetadataRetriever setup");

                // Be very lazy
                beLazy = true;
            } finally {
                // Released on every path, so its native decoder resources are freed
                if (metaRetriever != null) {
                    try {
                        metaRetriever.release();
                    } catch (Throwable t) {
                        // Nothing to do here
                    }
                }
            }

            // The defaults are 1280x720 in high quality and 640x480 otherwise.
            if(beLazy) {
                // If nothing else worked, we resort to the defaults.
                this.width = highQuality ? DEFAULT_VIDEO_WIDTH_HQ : DEFAULT_VIDEO_WIDTH;
                this.height = highQuality ? DEFAULT_VIDEO_HEIGHT_HQ : DEFAULT_VIDEO_HEIGHT;
            }

            // In case the source video comes rotated, we rotate back the overlay frame in order to fit.
            if(videoNumber == 90 || videoNumber == 270) {
                // For example, 640x480 becomes 480x640 when videoNumber is 90 or 270.
                int originalWidth = this.width;
                this.width = this.height;
                this.height = originalWidth;
            }
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
