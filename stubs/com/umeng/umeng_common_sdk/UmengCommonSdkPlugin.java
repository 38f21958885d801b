// Stand-in for Umeng's common SDK Flutter plugin,
// a Flutter plugin that is not served on Maven Central: registered with the engine as a
// FlutterPlugin and nothing more (its Dart side is absent).
package com.umeng.umeng_common_sdk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class UmengCommonSdkPlugin implements FlutterPlugin {
}
