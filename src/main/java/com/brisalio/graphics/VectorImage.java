/*
 * Decodes a binary vector image and draws it scaled onto a Canvas. The constructor reads a version
 * int, an aspect ratio, a path-set count and then each PathSet's stroke colour, fill colour,
 * stroke width and closed polygon loops. setDimensions fits that aspect ratio inside a box and
 * records the fitted size and centring offsets. setTransform stores a translation and scale, and
 * draw pushes them into every PathSet, which rebuilds its device-space path from those values and
 * the fitted size before filling and/or stroking. Call setDimensions and setTransform before draw,
 * because the size and scale fields start at zero.
 */
package com.brisalio.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VectorImage {
    private static final int VERSION = 1;
    
    private List<PathSet> m_pathSets = new ArrayList<VectorImage.PathSet>();
    private float m_aspect;
    private float m_width;
    private float m_height;
    private float m_offsetX = 0;
    private float m_offsetY = 0;

    private float m_dx;
    private float m_dy;
    private float m_scaleX;
    private float m_scaleY;
    
    public VectorImage(DataInputStream dataInputStream) throws IOException {
        int version = dataInputStream.readInt();
        if (version != VERSION) {
            throw new IllegalArgumentException("Bad vector image version: " + version);
        }

        // Fixed point with 0xffff as one, so a stored 0xffff gives 1.0 and 98304 gives about 1.5.
        m_aspect = (float)dataInputStream.readInt() / 0xffff;
        
        // A count of zero or less is rejected, so a loaded image always has at least one path set
        // to draw.
        int numPathSets = dataInputStream.readInt();
        if (numPathSets <= 0) {
            throw new IllegalArgumentException("Number of paths <= 0.");
        }

        for (int pathIndex = 0; pathIndex < numPathSets; pathIndex++) {
            PathSet pathSet = new PathSet(dataInputStream);
            m_pathSets.add(pathSet);
        }
    }

    /**
     * Bytes come in R, G, B, A order, and Color.argb takes alpha first, so the order is rearranged
     * here.
     */
    public static int colorFromStream(DataInputStream dataInputStream) throws IOException {
        int r = dataInputStream.readUnsignedByte();
        int g = dataInputStream.readUnsignedByte();
        int b = dataInputStream.readUnsignedByte();
        int a = dataInputStream.readUnsignedByte();
        return Color.argb(a, r, g, b);
    }
    
    /**
     * With an aspect of 1.5 and a 300x400 box, boxAspect 0.75 is smaller, so the image is 300x200
     * with offsetY 100. With a 600x200 box, boxAspect 3 takes the else branch, giving 300x200 with
     * offsetX 150. A height of 0 makes boxAspect infinite and also takes the else branch, giving a
     * fitted width of 0.
     */
    public void setDimensions(float width, float height) {
        float boxAspect = width / height;
        
        if (boxAspect < m_aspect) {
            m_width = width;
            m_height = width / m_aspect;
            m_offsetX = 0;
            m_offsetY = (height - m_height) / 2;
        } else {
            m_width = m_aspect * height;
            m_height = height;
            m_offsetX = (width - m_width) / 2;
            m_offsetY = 0;
        }
    }
    
    public void draw(Canvas canvas, RectF rect) {
        for (int index = 0; index < m_pathSets.size(); index++) {
            // Each set is re-transformed on every draw, so a changed transform or size takes
            // effect on the next frame.
            m_pathSets.get(index).setTransform(m_dx, m_dy, m_scaleX, m_scaleY);
            m_pathSets.get(index).draw(canvas);
        }
    }

    public void setTransform(float dx, float dy, float scaleX, float scaleY) {
        m_dx = dx;
        m_dy = dy;
        m_scaleX = scaleX;
        m_scaleY = scaleY;
    }

    public float getWidth() {
        return m_width;
    }

    public float getHeight() {
        return m_height;
    }

    public float getOffsetX() {
        return m_offsetX;
    }

    public float getOffsetY() {
        return m_offsetY;
    }

    private class PathSet {
        private Path m_path = new Path();
        private Paint m_paint = new Paint();
        private Matrix m_matrix = new Matrix();
        
        private int m_fillColor;
        private int m_strokeColor;
        private float m_strokeWidth;
        /**
         * Stroke width in pixels, derived in setTransform from the normalised m_strokeWidth.
         */
        private float m_currentStrokeWidth;
        /**
         * Untransformed path in normalised units, kept so each transform starts from the source
         * and does not compound on the previous one.
         */
        private Path m_origPath;
        
        public PathSet (DataInputStream dataInputStream) throws IOException {
            m_strokeColor = colorFromStream(dataInputStream);
            m_fillColor = colorFromStream(dataInputStream);
            m_strokeWidth = (float)dataInputStream.readInt() / 0xffff;
            
            // Round caps and joins are set once and survive the colour and style changes made in
            // draw.
            m_paint.setStrokeCap(Paint.Cap.ROUND);
            m_paint.setStrokeJoin(Paint.Join.ROUND);
            
            // readChar is an unsigned 16-bit read, so the only count this check can reject is 0.
            int pathLoopCount = dataInputStream.readChar();
            if (pathLoopCount <= 0) {
                throw new IllegalArgumentException("Number of paths <= 0");
            }
            
            m_origPath = loadPath (dataInputStream, pathLoopCount);
        }
        
        /**
         * Each loop is a point count and that many unsigned 16-bit x,y pairs. The first point
         * starts a new contour and the rest are joined by straight lines, then the loop is closed.
         * A one-point loop produces only a moveTo and a close.
         */
        private Path loadPath(DataInputStream dataInputStream, int loopCount) throws IOException {
            Path path = new Path();
            
            for (int loopIndex = 0; loopIndex < loopCount; loopIndex++) {
                int pointCount;
                
                pointCount = dataInputStream.readChar();
                if (pointCount <= 0) {
                    throw new IllegalArgumentException("Number of points <= 0.");
                }
                
                float x = dataInputStream.readChar(); 
                float y = dataInputStream.readChar();
                
                // Scale the raw unsigned values down by 0x7fff.
                x = x / 0x7fff;
                y = y / 0x7fff;

                // add starting point
                path.moveTo(x, y);
                
                for (int pointIndex = 1; pointIndex < pointCount; pointIndex++) {
                    // Add remaining points.
                    x = dataInputStream.readChar();
                    y = dataInputStream.readChar();

                    // Scale the raw unsigned values down by 0x7fff.
                    x = x / 0x7fff;
                    y = y / 0x7fff;

                    // add next point
                    path.lineTo(x, y);
                }
                
                path.close();
                
            }
            
            return path;
        }

        public void setTransform(float dx, float dy, float scaleX, float scaleY) {
            // The stroke scales with the horizontal factor only, so a width of 0.01 with m_width
            // 300 and scaleX 1 gives 3 px.
            m_currentStrokeWidth = m_strokeWidth * m_width * scaleX;
           
            m_matrix.reset();
            // Scaling first and then translating keeps dx and dy in pixels, independent of the
            // scale. m_width and m_height are the enclosing image's fitted size from
            // setDimensions.
            m_matrix.postScale(scaleX * m_width, scaleY * m_height);
            m_matrix.postTranslate(dx, dy);
            
            m_path.set(m_origPath);
            m_path.transform(m_matrix);
        }
        
        private void draw(Canvas canvas) {
            // Fill is drawn before stroke so the outline lies on top. A colour with zero alpha
            // skips its pass entirely.
            if (Color.alpha(m_fillColor) > 0) {
                m_paint.setColor(m_fillColor);
                m_paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(m_path, m_paint);
            }
            if (Color.alpha(m_strokeColor) > 0) {
                // Both passes share one Paint, so width, colour and style are set fresh for the
                // stroke pass.
                m_paint.setStrokeWidth(m_currentStrokeWidth);
                m_paint.setColor(m_strokeColor);
                m_paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(m_path, m_paint);
            }
            
        }
    }
}
