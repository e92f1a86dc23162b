/*
 * Stand-in for AndroidAnnotations 3.3.2's HasViews, compiled ahead of the api jar so that it
 * shadows the jar's interface: since API 26 Activity.findViewById is generic, and the classes
 * AndroidAnnotations generates only compile against this generic form.
 */
package org.androidannotations.api.view;

import android.view.View;

public interface HasViews {

	<T extends View> T findViewById(int id);
}
