package gdt;

/** The event listener bound to one native ad item of kind 8. */
public class NativeItemCallback extends NativeAdItemCallback {
    public NativeItemCallback(NativeItem item) {
        super(item);
    }
}
