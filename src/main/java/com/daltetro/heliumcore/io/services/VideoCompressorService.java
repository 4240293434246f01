package com.daltetro.heliumcore.io.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.daltetro.heliumcore.model.Recording;
import com.daltetro.heliumcore.util.FolderHelper;

import java.io.File;

import timber.log.Timber;

/**
 * Deprecated IntentService that used to compress videos and apply watermarks; it now moves the
 * input video to the output path and publishes it to the gallery.
 */
@Deprecated
public class VideoCompressorService extends IntentService {

    public static final String INPUT_VIDEO_FILE_EXTRA = "input_video_file_extra";
    public static final String OUTPUT_VIDEO_FILE_EXTRA = "output_video_file_extra";
    public static final String WATERMARK_EXTRA = "watermark_extra";
    /**
     * The application context, set only by init. onHandleIntent passes it to moveAndPublish.
     */
    private static Context context;
    private File inputVideoFile;
    private File outputVideoFile;

    /**
     * Create a new VideoCompressor instance.
     *
     * @deprecated Not implemented since BaseFfmpeg refactor because this is deprecated.
     */
    @Deprecated
    public VideoCompressorService() {
        super("VideoCompressor");
    }

    /**
     * Start the VideoCompressorService as an IntentService.
     * @deprecated Not implemented since BaseFfmpeg refactor because this is deprecated.
     */
    @Deprecated
    public static void init(final Context context, final String inputVideoFilePath,
                            final String outputVideoFilePath, final boolean applyWatermark) {
        VideoCompressorService.context = context.getApplicationContext();
        Intent intent = new Intent(context, VideoCompressorService.class);
        intent.putExtra(INPUT_VIDEO_FILE_EXTRA, inputVideoFilePath);
        intent.putExtra(OUTPUT_VIDEO_FILE_EXTRA, outputVideoFilePath);
        intent.putExtra(WATERMARK_EXTRA, applyWatermark);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.i("VideoCompressor starts!");

        if (intent != null) {
            inputVideoFile = new File(intent.getStringExtra(INPUT_VIDEO_FILE_EXTRA));
            outputVideoFile = new File(intent.getStringExtra(OUTPUT_VIDEO_FILE_EXTRA));

            try {
                // TODO re-implement the compressor/watermark
                throw new RuntimeException("Not implemented since BaseFfmpeg refactor because this is deprecated");
            } catch (Throwable t) {
                Timber.e(t, "Error compressing or adding watermark to video: %s", t.getMessage());

                // Fallback: the uncompressed input video is moved to the output location and
                // published as is.
                moveAndPublish(context, inputVideoFile, outputVideoFile);
                // The input is deleted only if the move made the output and left the input behind.
                if (outputVideoFile.exists() && inputVideoFile.exists()) {
                    inputVideoFile.delete();
                }
            }
        }
    }

    private void moveAndPublish(final Context context, final File videoFile,
                                final File outputVideoFile) {
        FolderHelper.moveFileToPublicGallery(outputVideoFile, videoFile);
        // Publishes outputVideoFile to the gallery as an MP4 once the move is done.
        FolderHelper.publishToGallery(context, outputVideoFile, Recording.FileExtension.MP4);
    }
}
