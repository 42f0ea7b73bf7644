/*
 * Default AnnotationDelegate that reports one annotation type with one annotation each, and
 * ignores activation and view updates unless a subclass overrides them.
 */
package com.brisalio.widget;

import android.view.View;

public abstract class AnnotationDelegateAdaptor implements AnnotationDelegate {
    @Override
    public int getNumberOfAnnotationTypes() {
        return 1;
    }

    @Override
    public int getNumberOfAnnotations(int iType) {
        return 1;
    }

    @Override
    public void onAnnotationActivated(int iType, int iAnnotation, View annotation) {
    }

    @Override
    public void updateAnnotationView(int iType, int iAnnotation, View annotation) {
    }
}
