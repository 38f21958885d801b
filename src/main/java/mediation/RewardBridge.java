package mediation;

/** A reward video slot of the mediation SDK (kind 14). */
public class RewardBridge extends AdBridge {
}
