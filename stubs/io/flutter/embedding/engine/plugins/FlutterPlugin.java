// Stand-in for the Flutter embedding's FlutterPlugin (not served on Maven Central): the type that
// the engine's plugin registry holds.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
}
