package mediation;

/** An interstitial slot of the mediation SDK (kind 15). */
public class InterstitialBridge extends AdBridge {
}
