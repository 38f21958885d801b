package gdt;

/** One ad of a native list loaded through kind 8. */
public class NativeItem extends NativeAdItem {
}
