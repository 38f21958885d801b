// Stand-in for the usage-statistics plugin,
// a Flutter plugin that is not served on Maven Central: registered with the engine as a
// FlutterPlugin and nothing more (its Dart side is absent).
package stat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class StatPlugin implements FlutterPlugin {
}
