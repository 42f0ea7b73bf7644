package com.brisalio.widget;

import android.graphics.Point;
import android.view.View;

/**
 * Supplies the annotations an AnnotationLayout shows, grouped by type, with positions in the
 * delegate's annotation coordinates.
 */
public interface AnnotationDelegate {
	int getNumberOfAnnotationTypes();

	int getNumberOfAnnotations(int type);

	View getAnnotationView(int type, int index);

	Point getAnnotationPosition(int type, int index);

	void onAnnotationActivated(int type, int index, View view);

	void updateAnnotationView(int type, int index, View view);
}
