/*
 * Stamps a fixed text watermark in the bottom-right corner of a video with ffmpeg's drawtext
 * filter. execute first places the font file on ffmpeg's home and then runs the base filter.
 * getComplexFilters appends the drawtext entry that points at that copied font, so the copy must
 * happen before the command runs.
 */
package com.daltetro.heliumcore.io;

import android.content.Context;

import java.io.File;
import java.util.List;

public class TextWatermarkFfmpegFilter extends BaseFfmpegFilter {
    public static final String FONT_ASSET_FOLDER = "fonts";
    private static final String FONT_FILE = "nudgewink_regular.otf";
    private static final String WATERMARK_TEXT = "HELIUM VIDEO BOOTH!";
    private static final int FONT_SIZE = 30;
    private static final String FONT_COLOR = "white";
    private static final String SHADOW_COLOR = "black";
    private static final int SHADOW_X = 1;
    private static final int SHADOW_Y = 1;
    private static final int MARGIN = 10;
    /**
     * ffmpeg evaluates these expressions per frame. For example, on a 640x480 frame with text 300
     * wide and 30 high, x = 640-300-10 = 330 and y = 480-30-10 = 440.
     */
    private static final String X_POSITION = "main_w-text_w-" + MARGIN;
    private static final String Y_POSITION = "main_h-text_h-" + MARGIN;

    public TextWatermarkFfmpegFilter(Context context) {
        super(context);
    }

    @Override
    protected List<String> getComplexFilters(File originalVideoFile, int videoNumber, boolean isHighQuality) {
        // The base filters are requested with quality false whatever isHighQuality is. The
        // watermark's size and position do not depend on quality either.
        final List<String> complexFilters = super.getComplexFilters(originalVideoFile, videoNumber, false);

        complexFilters.add("drawtext=fontfile=" +
                BaseFfmpegConverterHelper.getPathOnFfmpegHome(getContext(), FONT_FILE) +
                ":text='" + WATERMARK_TEXT + "':fontsize=" + FONT_SIZE +
                ":fontcolor=" + FONT_COLOR + ":shadowcolor=" + SHADOW_COLOR + ":shadowx=" +
                SHADOW_X + ":shadowy=" + SHADOW_Y + ":x=" + X_POSITION + ":y=" + Y_POSITION);

        return complexFilters;
    }

    /**
     * Copies the watermark font file to ffmpeg home.
     */
    @Override
    public void execute(File originalVideoFile, File outputVideoFile, int videoNumber, boolean isHighQuality) {
        // Copied before super.execute, because the drawtext filter refers to the font by its path
        // on ffmpeg home.
        BaseFfmpegConverterHelper.copyAssetFileOnFfmpegHome(getContext(), FONT_ASSET_FOLDER + File.separator + FONT_FILE, FONT_FILE, false);

        super.execute(originalVideoFile, outputVideoFile, videoNumber, isHighQuality);
    }
}
