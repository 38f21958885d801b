package mediation;

import com.qq.e.ads.banner2.UnifiedBannerView;

/** A banner slot of the mediation SDK; finished is set once success or failure has been told. */
public class BannerBridge extends AdBridge {
    public boolean finished;
    public UnifiedBannerView bannerView;
    public MediationConfig config;
    public double cpm;
    public String cpmLevel;

    public void setCpm(double cpm) {
        this.cpm = cpm;
    }

    public void setCpmLevel(String cpmLevel) {
        this.cpmLevel = cpmLevel;
    }
}
