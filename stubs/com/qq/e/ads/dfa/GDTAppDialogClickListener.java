// Stand-in for the ad SDK (com.qq.e, not served on Maven Central): the download dialog's button.
package com.qq.e.ads.dfa;

public interface GDTAppDialogClickListener {
    void onButtonClick(int button);
}
