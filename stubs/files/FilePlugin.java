// Stand-in for the file plugin,
// a Flutter plugin that is not served on Maven Central: registered with the engine as a
// FlutterPlugin and nothing more (its Dart side is absent).
package files;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FilePlugin implements FlutterPlugin {
}
