/*
 * Data holder for an annotation on an exhibition. It has per-language title, subtitle, description
 * and date texts, plus colour, location, type, link, image and an x/y coordinate.
 */
package com.brisalio.guggenheim.db;

import java.util.Map;

public class GuggenheimAnnotation {
	public static class Coordinate {
		public double x;
		public double y;
		public Coordinate() {}
	}
	
	public static class AnnotationByLanguage {
		public String title;
		public String subtitle;
		public String description;
		public String closed;
		public String date;
		public AnnotationByLanguage() {}
	}
	
	public GuggenheimAnnotation() {};
	public Map<String, AnnotationByLanguage> i18n;
	public long exhibition_id;
	public int color;
	public String location;
	public String type;
	public String href;
	public String image;
	public Coordinate coordinate;
}
