// Stand-in for the storage plugin,
// a Flutter plugin that is not served on Maven Central: registered with the engine as a
// FlutterPlugin and nothing more (its Dart side is absent).
package storage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class StoragePlugin implements FlutterPlugin {
}
