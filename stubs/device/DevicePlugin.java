// Stand-in for the device-information plugin,
// a Flutter plugin that is not served on Maven Central: registered with the engine as a
// FlutterPlugin and nothing more (its Dart side is absent).
package device;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class DevicePlugin implements FlutterPlugin {
}
