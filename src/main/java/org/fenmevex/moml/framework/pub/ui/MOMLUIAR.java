/*
 * Frame control that stacks a camera preview under a CompassView overlay. pointList and pointCache
 * are shared with the compass. LocationUpdated downloads XML from the gpsUpdateSource URL and
 * parses it with an ARItemHandler built on pointList. HeadingChanged turns the compass, and
 * setDefaultLayout places it from a fixed reference box.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Color;
import android.location.Location;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.fenmevex.moml.core.framework.ARItemHandler;
import org.fenmevex.moml.core.framework.CompassView;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MOMLUIAR extends MOMLUIFrameLayout {
	private ArrayList pointList = new ArrayList();
	private ArrayList pointCache = new ArrayList();
	private double[] accelerationAverage = new double[3];
	private double heading = 0;
	/**
	 * Created in the field initializer, so it already exists when the constructor adds it as the
	 * first, bottom-most child.
	 */
	private CameraView cameraView = new CameraView(this.getWindowContext());
	private CompassView compassView;
	private String gpsUpdateSource;
	private ArrayList locationLog;
	
	public MOMLUIAR(MOMLContext momlContext, MOMLUIFrameLayout parent, DocumentNode node) {
		super(momlContext, parent, node);

		this.addView(cameraView);
		compassView = new CompassView(getWindowContext(), pointList, pointCache);
		compassView.setBackgroundColor(Color.TRANSPARENT);
		this.addView(compassView);
		
		gpsUpdateSource = node.getAttrValue("gpsUpdateSource");
		locationLog = new ArrayList();
		setDefaultLayout(node.getAttrValue("layout"));
	}

	public void AccelerationChanged(float x, float y, float z) {
		double accelerationCurrent = Math.sqrt(x*x + y*y + z*z);
		// Moving average that gives the new sample a weight of 0.2 after dividing by -9.81.
		// Starting from 0, a steady z of 9.81 gives -0.2, then -0.36, and approaches -1.
		accelerationAverage[0] = (float) (x / -9.81) * 0.2 + (accelerationAverage[0] * 0.8); 
		accelerationAverage[1] = (float) (y / -9.81) * 0.2 + (accelerationAverage[1] * 0.8); 
		accelerationAverage[2] = (float) (z / -9.81) * 0.2 + (accelerationAverage[2] * 0.8); 
		
		if (heading != 0) {
			locationLog.size();
		}
	}
	
	public void HeadingChanged(float headX, float headY, float headZ) {
		heading= headX;
		// The compass receives the negated heading, while the heading field keeps the raw value.
		compassView.setHeading(-headX);
		compassView.invalidate();
	}
	
	public void LocationUpdated(Location location) {
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();

			//외부 엔티티 처리 비활성화.
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				//지원하지 않는 파서는 그대로 진행.
			}
			reader.setContentHandler(new ARItemHandler(pointList));

			URL httpUrl = new URL(gpsUpdateSource);

			httpUrl.openConnection().connect();

			InputStream inputStream = httpUrl.openStream();
			try {
				// Parse events fill the handler built on pointList, the same list the CompassView
				// holds. Any network or parse exception is caught and ignored.
				reader.parse(new InputSource(inputStream));
			} finally {
				inputStream.close();
			}
			
		} catch (Exception err) {
		}
		
	};
	
	@Override
	public void setDefaultLayout(String id) {
		super.setDefaultLayout(id);
		
		// Fixed box as x, y, width, height; only positive entries are scaled by the parent ratios.
		// With both ratios at 0.5, x becomes 100 and y 140, giving left margin 150 and top margin
		// 195.
		int[] result = new int[]{200,280,110,110};
		
		// x position
		if (result[0] > 0) {
			result[0] = (int) ( result[0] * this.getParentWidthRatio());
		}

		// y position
		if (result[1] > 0) {
			result[1] = (int) ( result[1] * this.getParentHeightRatio());
		}

		// width
		if (result[2] > 0) {
			result[2] = (int) ( result[2] * this.getParentWidthRatio());
		}

		// height
		if (result[3] > 0) {
			result[3] = (int) ( result[3] * this.getParentHeightRatio());
		}
		
		// The compass stays 110 by 110, anchored top-left.
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(110, 110);
		params2.gravity = Gravity.TOP | Gravity.LEFT;
		params2.topMargin = (result[1] + 55);
		params2.leftMargin = (result[0] + 50);
		this.compassView.setLayoutParams(params2);
		this.compassView.invalidate();
	}
}
