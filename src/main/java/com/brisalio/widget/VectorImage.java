/*
 * Parses a binary vector drawing from a DataInputStream into filled and stroked polyline paths,
 * and draws those that overlap a requested region. The stream holds a version that must be 1, a
 * fixed-point aspect ratio and a path count. Then, for each path, come stroke and fill colors, a
 * stroke width and loops of 16-bit points divided by Short.MAX_VALUE. setDimensions fits the
 * aspect ratio into a target box; callers use the resulting width and height to scale the
 * normalized points.
 */
package com.brisalio.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VectorImage 
{	
	private float m_aspect;

	public VectorImage(DataInputStream data) throws IOException
	{
		int version=data.readInt();
		if(version!=1)
			throw new IllegalArgumentException("Bad vector image version: "+version);

		// The aspect is stored as an int scaled by 65535, so 98302 reads back as about 1.5.
		m_aspect=data.readInt()/65535.0f;

		int numPaths=data.readInt();
		if(numPaths<=0)
			throw new IllegalArgumentException("Number of paths <= 0.");

		for(int i=0;i<numPaths;i++)
		{
			VectorPath pathSet=new VectorPath(data);
			m_paths.add(pathSet);
		}
	}

	/**
	 * Bytes are stored red, green, blue, alpha and reordered for Color.argb; bytes FF 00 00 80
	 * give red at about half opacity.
	 */
	public static int colorFromStream(DataInputStream data) throws IOException
	{
		int red=data.readUnsignedByte();
		int green=data.readUnsignedByte();
		int blue=data.readUnsignedByte();
		int alpha=data.readUnsignedByte();
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * The region is in the same normalized coordinates as the points; paths whose bounding box
	 * does not intersect it are skipped.
	 */
	public void draw(Canvas canvas, RectF region) {
		for(int i=0;i<m_paths.size();i++)
		{
			VectorPath p = m_paths.get(i);
			if (RectF.intersects(region, p.m_boundingBox)) {
				p.draw(canvas);
			}
		}
	}

	public float getWidth()
	{
		return m_width;
	}

	public float getHeight()
	{
		return m_height;
	}

	/**
	 * Fits the aspect into the box: for a 1000 by 500 box, aspect 1.5 gives 750 by 500, while
	 * aspect 3 gives 1000 by about 333.
	 */
	public void setDimensions(float width,float height)
	{
		float screenAspect=width/height;
		if(screenAspect<m_aspect)
		{
			m_width=width;
			m_height=width/m_aspect;
		}
		else
		{
			m_width=m_aspect*height;
			m_height=height;
		}
	}

	private List<VectorPath> m_paths=new ArrayList<VectorPath>();
	private float m_width;
	private float m_height;
	
	private class VectorPath
	{
		/**
		 * Tested by VectorImage.draw against the visible region to skip off-screen paths.
		 */
		private RectF m_boundingBox;

		public VectorPath(DataInputStream data) throws IOException
		{
            m_strokeColor = colorFromStream(data);
            m_fillColor = colorFromStream(data);
            m_strokeWidth = data.readInt() / 65535.0f;

            m_paint.setStrokeCap(Paint.Cap.ROUND);
            m_paint.setStrokeJoin(Paint.Join.ROUND);
            m_paint.setAntiAlias(true);

            // readChar reads an unsigned 16-bit value, so counts range from 0 to 65535 and only
            // zero is rejected.
            int numLoops = data.readChar();

            if(numLoops <= 0)
                throw new IllegalArgumentException("Number of paths <= 0");

            float xMin = 0.0f;
            float xMax = 0.0f;
            float yMin = 0.0f;
            float yMax = 0.0f;

            m_path = new Path();
            for(int i=0; i < numLoops; i++) {
                int numPoints = data.readChar();

                if(numPoints <= 0)
                    throw new IllegalArgumentException("Number of points <= 0.");

                // Points are unsigned 16-bit values divided by 32767, so 32767 maps to 1.0 and
                // 16384 to about 0.5.
                float x0 = data.readChar() / (float) Short.MAX_VALUE;
                float y0 = data.readChar() / (float) Short.MAX_VALUE;

                m_path.moveTo(x0, y0);

                if (x0 < xMin) xMin = x0;
                if (x0 > xMax) xMax = x0;
                if (y0 < yMin) yMin = y0;
                if (y0 > yMax) yMax = y0;

                for(int j = 1; j < numPoints; ++j) {
                    float x = data.readChar() / (float) Short.MAX_VALUE;
                    float y = data.readChar() / (float) Short.MAX_VALUE;

                    m_path.lineTo(x, y);

                    if (x < xMin) xMin = x;
                    if (x > xMax) xMax = x;
                    if (y < yMin) yMin = y;
                    if (y > yMax) yMax = y;
                }
            }

            m_boundingBox = new RectF(xMin, yMin, xMax - xMin, yMax - yMin);
		}

		private void draw(Canvas canvas)
		{
			// The fill is drawn before the stroke so the outline sits on top; each pass is skipped
			// when its color is fully transparent, and the stroke also when its width is zero. The
			// one Paint is reconfigured before each pass.
			if(Color.alpha(m_fillColor)>0)
			{
				m_paint.setColor(m_fillColor);
				m_paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(m_path, m_paint);
			}

			if(Color.alpha(m_strokeColor)>0 && m_strokeWidth>0.0f)
			{
				m_paint.setStrokeWidth(m_strokeWidth);
				m_paint.setColor(m_strokeColor);
				m_paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(m_path,m_paint);
			}
		}
		
		private Paint m_paint=new Paint();
		private Path m_path;
		private int m_strokeColor;
		private int m_fillColor;
		private float m_strokeWidth;
	}
}
