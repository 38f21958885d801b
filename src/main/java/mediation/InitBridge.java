package mediation;

import com.bytedance.msdk.adapter.gdt.base.config.MediationInitConfig;

/** The mediation SDK's start-up, whose callback hears the ad SDK's dialog buttons. */
public class InitBridge {
    public MediationInitConfig initConfig;
}
