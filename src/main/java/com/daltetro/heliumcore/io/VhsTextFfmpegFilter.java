/*
 * Overlays VHS-style text: two caller-chosen lines near the bottom-left and a "PLAY" label near
 * the top-left. It can emit the text as ffmpeg drawtext filters appended to the base chain, or
 * draw the two lines directly onto an Android Canvas. setTextLines must run before
 * getComplexFilters, since playCommand stays null until then. Font size and the gap between the
 * lines grow in high quality.
 */
package com.daltetro.heliumcore.io;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.util.List;

public class VhsTextFfmpegFilter extends BaseFfmpegFilter {
    public static final String FONT_ASSET_FOLDER = "fonts";
    private static final String FONT_FILE = "VCR_OSD_MONO_1.001.ttf";
    private static final String PLAY_TEXT = "PLAY";
    private static final int FONT_SIZE = 30;
    private static final int FONT_SIZE_HQ = 50;
    private static final String FONT_COLOR = "#ccfafafa";
    private static final String SHADOW_COLOR = "black";
    private static final int SHADOW_X = 0;
    private static final int SHADOW_Y = 0;
    private static final int MARGIN = 50;
    private static final String X_POSITION_1 = MARGIN + "";
    private static final String PLAY_TEXT_X_POSITION = MARGIN + "";
    private static final String X_POSITION_2 = MARGIN + "";
    /**
     * Keeps the first line above the second. For a 480-high frame with text 30 high, the first
     * line's y is 480-30-80 = 370 and the second's is 480-30-50 = 400.
     */
    private static final String Y_POSITION_1 = "main_h-text_h-" + (MARGIN + 30);
    private static final String Y_POSITION_1_HQ = "main_h-text_h-" + (MARGIN + 50);
    private static final String Y_POSITION_2 = "main_h-text_h-" + MARGIN;
    private static final String PLAY_TEXT_Y_POSITION = MARGIN + "";
    private static final int MARGIN_BETWEEN_LINES = 30;
    private static final int MARGIN_BETWEEN_LINES_HQ = 50;
    /**
     * ffmpeg enable expressions: PLAY shows only while t is between 1 and 4 seconds, or from
     * second 1 to the end when playAllTime is set.
     */
    private static final String PLAY_COMMAND = "'between(t,1,4)'";
    private static final String PLAY_ALL_TIME_COMMAND = "'gte(t,1)'";

    /**
     * Empty defaults make drawTextLines draw nothing until setTextLines is called.
     */
    private String firstLine = "";
    private String secondLine = "";
    private String playCommand;

    public VhsTextFfmpegFilter(Context context) {
        super(context);
    }

    public void setTextLines(String firstLine, String secondLine, boolean playAllTime) {
        // Colons are backslash-escaped because ':' separates drawtext options. drawTextLines
        // strips the escape again before drawing on the canvas.
        this.firstLine = firstLine.replace(":", "\\:");
        this.secondLine = secondLine.replace(":", "\\:");

        playCommand = playAllTime ? PLAY_ALL_TIME_COMMAND : PLAY_COMMAND;
    }

    public void drawTextLines(Canvas canvas, boolean isHighQuality) {
        // Skipped only when both lines are empty. If just one is empty, the other is still drawn.
        if(!firstLine.equals("") || !secondLine.equals("")) {
            int fontSize = isHighQuality ? FONT_SIZE_HQ : FONT_SIZE;
            int marginBetweenLines = isHighQuality ? MARGIN_BETWEEN_LINES_HQ : MARGIN_BETWEEN_LINES;

            Paint textPaint = new Paint();
            Typeface font = Typeface.createFromAsset(getContext().getAssets(),
                    FONT_ASSET_FOLDER + "/" + FONT_FILE);
            textPaint.setTypeface(font);
            textPaint.setTextSize(fontSize);
            textPaint.setColor(Color.parseColor(FONT_COLOR));
            // A blur of radius 1 softens the glyph edges.
            textPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));

            // The matrix is cleared so the text is placed in raw canvas pixels, then restored so
            // the caller's transform is unaffected.
            Matrix currentMatrix = canvas.getMatrix();
            canvas.setMatrix(null);

            // Baselines sit at height-(gap+50) and height-50. For a 720-high HQ canvas these are
            // 620 and 670.
            canvas.drawText(firstLine.replace("\\:", ":"),
                    MARGIN,
                    canvas.getHeight() - (marginBetweenLines + MARGIN),
                    textPaint);

            canvas.drawText(secondLine.replace("\\:", ":"),
                    MARGIN,
                    canvas.getHeight() - MARGIN,
                    textPaint);

            canvas.setMatrix(currentMatrix);
        }
    }

    @Override
    protected List<String> getComplexFilters(File originalVideoFile, int videoNumber, boolean isHighQuality) {
        final List<String> complexFilters = super.getComplexFilters(originalVideoFile, videoNumber, isHighQuality);
        int fontSize = isHighQuality ? FONT_SIZE_HQ : FONT_SIZE;
        String y1Position = isHighQuality ? Y_POSITION_1_HQ : Y_POSITION_1;

        // Three drawtext filters are chained with commas in one entry, so they apply in sequence
        // to the same stream. Each text is wrapped in single quotes.
        complexFilters.add("drawtext=fontfile=" +
                BaseFfmpegConverterHelper.getPathOnFfmpegHome(getContext(), FONT_FILE) +
                ":text='" + firstLine + "':fontsize=" + fontSize +
                ":fontcolor=" + FONT_COLOR + ":shadowcolor=" + SHADOW_COLOR + ":shadowx=" +
                SHADOW_X + ":shadowy=" + SHADOW_Y + ":x=" + X_POSITION_1 + ":y=" + y1Position +
                ",drawtext=fontfile=" +
                BaseFfmpegConverterHelper.getPathOnFfmpegHome(getContext(), FONT_FILE) +
                ":text='" + secondLine + "':fontsize=" + fontSize +
                ":fontcolor=" + FONT_COLOR + ":shadowcolor=" + SHADOW_COLOR + ":shadowx=" +
                SHADOW_X + ":shadowy=" + SHADOW_Y + ":x=" + X_POSITION_2 + ":y=" + Y_POSITION_2 +
                ",drawtext=:fontfile=" +
                BaseFfmpegConverterHelper.getPathOnFfmpegHome(getContext(), FONT_FILE) +
                ":enable=" + playCommand + ":text='" + PLAY_TEXT + "':fontsize=" + fontSize +
                ":fontcolor=" + FONT_COLOR + ":shadowcolor=" + SHADOW_COLOR + ":shadowx=" +
                SHADOW_X + ":shadowy=" + SHADOW_Y + ":x=" + PLAY_TEXT_X_POSITION + ":y=" + PLAY_TEXT_Y_POSITION);

        return complexFilters;
    }

    /**
     * Copies the VHS font file to ffmpeg home.
     */
    @Override
    public void execute(File originalVideoFile, File outputVideoFile, int videoNumber, boolean isHighQuality) {
        // The font is copied first, because each drawtext filter refers to it by its path on
        // ffmpeg home.
        BaseFfmpegConverterHelper.copyAssetFileOnFfmpegHome(getContext(), FONT_ASSET_FOLDER + File.separator + FONT_FILE, FONT_FILE, false);
        super.execute(originalVideoFile, outputVideoFile, videoNumber, isHighQuality);
    }
}
