/*
 * Extends Application without adding any fields or methods of its own.
 */
package com.brisalio.autour;

import android.app.Application;

public class AutourApplication extends Application {
}
