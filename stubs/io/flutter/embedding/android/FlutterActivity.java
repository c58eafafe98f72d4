// Stand-in for the Flutter engine's embedding, which no registry here serves: a plain Activity,
// so that MainActivity can run. The Flutter screens themselves are not part of this build.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
