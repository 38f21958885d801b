// Stand-in for the package-information plugin,
// a Flutter plugin that is not served on Maven Central: registered with the engine as a
// FlutterPlugin and nothing more (its Dart side is absent).
package info;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class InfoPlugin implements FlutterPlugin {
}
