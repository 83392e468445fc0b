// Stand-in for the URL launcher plug-in's WebViewActivity (not served by any registry); see README.
package io.flutter.plugins.urllauncher;

public class WebViewActivity extends android.app.Activity {}
