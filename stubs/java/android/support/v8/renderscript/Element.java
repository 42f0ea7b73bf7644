// Stand-in for the RenderScript support library's Element: every allocation holds ARGB pixels.
package android.support.v8.renderscript;

public class Element {
}
