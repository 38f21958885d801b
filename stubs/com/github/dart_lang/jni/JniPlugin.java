// Stand-in for the jni package's Android plugin,
// a Flutter plugin that is not served on Maven Central: registered with the engine as a
// FlutterPlugin and nothing more (its Dart side is absent).
package com.github.dart_lang.jni;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class JniPlugin implements FlutterPlugin {
}
