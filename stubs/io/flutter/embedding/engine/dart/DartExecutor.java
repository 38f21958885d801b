// Stand-in for the Flutter embedding's DartExecutor (not served on Maven Central): it only carries
// the engine's messenger. No Dart code is executed.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
