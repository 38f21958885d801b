/*
 * Adapts callbacks from an ad SDK's listener interfaces, and from a coroutine Flow, onto a single
 * `target` object whose class depends on `kind`. Each callback casts `target` to the class that
 * its `kind` expects. Most then build a SparseArray of fixed integer keys and values and pass it
 * to a callback that the target holds, or call a notify method on a bridge object. The constructor
 * must pair a `kind` with a matching target, or the casts throw ClassCastException when an event
 * arrives. Cursor lookup, localized string lookup and flow collection reuse the same `target`
 * field with their own expected classes.
 */
package app.ads.bridge;

import core.CursorHolder;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import core.FlowCollectorAdapter;

import bridge.Logger;

import ui.IconCodeMap;
import ui.HostView;

import mouse.PointerHost;

import android.content.Context;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.PointerIcon;

import com.bytedance.msdk.adapter.gdt.base.config.MediationInitConfig;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.dfa.GDTAppDialogClickListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import kotlin.Unit;

import gdt.AdErrorWrapper;
import gdt.AdDetail;
import gdt.AdState;
import gdt.InterstitialAd;
import gdt.InterstitialHolder;
import gdt.NativeAdItem;
import gdt.NativeAdItemCallback;
import gdt.NativeItem;
import gdt.NativeItemCallback;
import gdt.NativeListState;
import gdt.NativeState;
import gdt.ExpressState;
import gdt.SplashAd;
import gdt.SplashState;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mediation.MediationConfig;
import mediation.InitBridge;
import mediation.RewardBridge;
import mediation.InterstitialBridge;
import mediation.BannerBridge;

/**
 * One instance serves one target. The listener methods switch on `kind` to choose the cast, and
 * most of them send any unlisted kind to their `default` branch. That branch often casts to
 * BannerBridge, so a new kind needs a case in every method whose default does not fit it.
 */
public final class AdEventRouter implements Flow, 
    NativeADUnifiedListener, 
    UnifiedInterstitialADListener, 
    NativeExpressMediaListener, 
    RewardVideoADListener, 
    SplashADListener, 
    NativeADEventListener, 
    UnifiedBannerADListener, 
    GDTAppDialogClickListener {

    // selects which kind of target this listener forwards events to
    public final int kind;
    /**
     * Public and non-final, so it can be replaced after construction. Each method re-reads and
     * re-casts it on every call rather than caching a typed reference.
     */
    public Object target;

    /**
     * Expects `target` to be a CursorHolder whose own `target` is a PointerHost that is also a
     * HostView, because the icon lookup below takes its Context from the HostView cast.
     */
    public void setCursorByName(String cursorName) {
        CursorHolder holder = (CursorHolder) target;
        PointerHost pointerHost = (PointerHost) holder.target;
        
        // The cursor table is filled lazily on first use. Several names share one type: "move" and
        // "allScroll" are both TYPE_ALL_SCROLL, and the four horizontal resize names are all
        // TYPE_HORIZONTAL_DOUBLE_ARROW.
        IconCodeMap map = CursorHolder.systemCursors;
        if (map == null) {
            map = new IconCodeMap(0);
            map.put("alias", PointerIcon.TYPE_ALIAS);
            map.put("allScroll", PointerIcon.TYPE_ALL_SCROLL);
            map.put("basic", PointerIcon.TYPE_ARROW);
            map.put("cell", PointerIcon.TYPE_CELL);
            map.put("click", PointerIcon.TYPE_HAND);
            map.put("contextMenu", PointerIcon.TYPE_CONTEXT_MENU);
            map.put("copy", PointerIcon.TYPE_COPY);
            map.put("forbidden", PointerIcon.TYPE_NO_DROP);
            map.put("grab", PointerIcon.TYPE_GRAB);
            map.put("grabbing", PointerIcon.TYPE_GRABBING);
            map.put("help", PointerIcon.TYPE_HELP);
            map.put("move", PointerIcon.TYPE_ALL_SCROLL);
            map.put("none", PointerIcon.TYPE_NULL);
            map.put("noDrop", PointerIcon.TYPE_NO_DROP);
            map.put("precise", PointerIcon.TYPE_CROSSHAIR);
            map.put("text", PointerIcon.TYPE_TEXT);
            map.put("resizeColumn", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
            map.put("resizeDown", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
            map.put("resizeDownLeft", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
            map.put("resizeDownRight", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
            map.put("resizeLeft", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
            map.put("resizeLeftRight", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
            map.put("resizeRight", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
            map.put("resizeRow", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
            map.put("resizeUp", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
            map.put("resizeUpDown", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
            map.put("resizeUpLeft", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
            map.put("resizeUpRight", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
            map.put("resizeUpLeftDownRight", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
            map.put("resizeUpRightDownLeft", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
            map.put("verticalText", PointerIcon.TYPE_VERTICAL_TEXT);
            map.put("wait", PointerIcon.TYPE_WAIT);
            map.put("zoomIn", PointerIcon.TYPE_ZOOM_IN);
            map.put("zoomOut", PointerIcon.TYPE_ZOOM_OUT);
            CursorHolder.systemCursors = map;
        }
        
        // Names missing from the map fall back to TYPE_ARROW, the same type "basic" maps to. The map
        // is built once and cached in CursorHolder.systemCursors, so every later call reuses it.
        int cursorType = CursorHolder.systemCursors.getOrDefault(cursorName, PointerIcon.TYPE_ARROW);
        // PointerIcon.getSystemIcon needs a Context, which only the HostView view of the same
        // object supplies. A PointerHost that is not a HostView fails here, after the map has
        // already been built.
        PointerIcon icon = PointerIcon.getSystemIcon(((HostView) pointerHost).getContext(), cursorType);
        pointerHost.setPointerIcon(icon);
    }

    // digits, '#' or '*'
    public static boolean isSelectorChar(int charCode) {
        // For example, isSelectorChar('5') is true and isSelectorChar('A') is false.
        return (charCode >= '0' && charCode <= '9') || charCode == '#' || charCode == '*';
    }

    /**
     * Expects `target` to be a LocaleHelper. With a null `localeStr`, lookup uses the helper's own
     * context and its current locale. Otherwise lookup goes through a derived context whose
     * configuration carries the parsed locale. The result is null when no string resource has the
     * name `key`.
     */
    public String getLocalizedString(String key, String localeStr) {
        LocaleHelper helper = (LocaleHelper) target;
        Context context = helper.context;
        
        if (localeStr != null) {
            Locale locale = LocaleHelper.parseLocale(localeStr);
            // Copies the current configuration before setting the locale, so the helper's own
            // context keeps its configuration. Only the derived context from
            // createConfigurationContext sees the new locale.
            Configuration config = new Configuration(helper.context.getResources().getConfiguration());
            config.setLocale(locale);
            context = helper.context.createConfigurationContext(config);
        }
        
        // The package name comes from the helper's context in both branches. With a derived
        // context, resource names are still resolved in the app's own package.
        String packageName = helper.context.getPackageName();
        int resId = context.getResources().getIdentifier(key, "string", packageName);
        
        // getIdentifier returns 0 when no resource matches, so an unknown key yields null rather
        // than a Resources.NotFoundException from getString.
        return resId != 0 ? context.getResources().getString(resId) : null;
    }

    /**
     * Delegates collection to the Flow held in `target`, wrapping the caller's collector in a
     * FlowCollectorAdapter. When the inner collect suspends, its COROUTINE_SUSPENDED marker passes
     * through so the caller suspends too. Any other completion value is replaced by Unit.INSTANCE.
     */
    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        Flow flow = (Flow) target;
        FlowCollectorAdapter adapter = new FlowCollectorAdapter(collector, 2);
        Object result = flow.collect(adapter, continuation);
        return (result == CoroutineSingletons.COROUTINE_SUSPENDED) ? result : Unit.INSTANCE;
    }

    /**
     * For an AdState target. Fires only once `detail` exists, which onADLoad and onVideoCached
     * create through ensureDetail. A click before either of those is dropped silently. Sends key
     * -99999987 with 60004 and key -99999985 with Void.class.
     */
    @Override
    public void onADClick() {
        Logger.log("adn onADClick");
        AdState adState = (AdState) target;
        AdDetail detail = adState.detail;
        if (detail != null && detail.callback != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 60004);
            result.put(-99999985, Void.class);
            detail.callback.apply(result);
        }
    }

    /**
     * Kinds 5, 6 and 10 each reach an ad wrapper through their state object and send the same pair
     * as onADClick: 60004, then Void.class. Kinds 14 and 15 call the bridge's notify method with
     * no payload. Every other kind is cast to BannerBridge and sends 1009 instead of 60004 to
     * `mGMAd`.
     */
    @Override
    public void onADClicked() {
        switch (kind) {
            case 5:
                Logger.log("onADClicked");
                NativeState nativeState = (NativeState) target;
                InterstitialAd interstitialAd1 = nativeState.ad;
                // The wrapper is null until onADReceive or onVideoCached calls ensureAd, so a
                // click before receipt sends nothing.
                if (interstitialAd1 != null && interstitialAd1.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60004);
                    result.put(-99999985, Void.class);
                    interstitialAd1.callback.apply(result);
                }
                break;
            case 6:
                Logger.log("onADClicked");
                InterstitialHolder interstitialHolder = (InterstitialHolder) target;
                InterstitialAd interstitialAd2 = interstitialHolder.ad;
                if (interstitialAd2 != null && interstitialAd2.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60004);
                    result.put(-99999985, Void.class);
                    interstitialAd2.callback.apply(result);
                }
                break;
            case 10:
                Logger.log("onADClicked");
                SplashState splashState = (SplashState) target;
                SplashAd splashAd = splashState.ad;
                if (splashAd != null && splashAd.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60004);
                    result.put(-99999985, Void.class);
                    splashAd.callback.apply(result);
                }
                break;
            case 14:
                ((RewardBridge) target).notifyOnClickAd();
                break;
            case 15:
                ((InterstitialBridge) target).notifyOnClickAd();
                break;
            default:
                BannerBridge bannerBridge = (BannerBridge) target;
                // The banner payload goes to `mGMAd` itself, unlike the other branches, which call
                // a `callback` field on a wrapper.
                if (bannerBridge.mGMAd != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 1009);
                    result.put(-99999985, Void.class);
                    bannerBridge.mGMAd.apply(result);
                }
                break;
        }
    }

    /**
     * AdState counterpart of onADClosed's kind 5 and 6 branches. It uses the same 60006 code and
     * needs `detail` to exist already.
     */
    @Override
    public void onADClose() {
        Logger.log("adn onADClose");
        AdState adState = (AdState) target;
        AdDetail detail = adState.detail;
        if (detail != null && detail.callback != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 60006);
            result.put(-99999985, Void.class);
            detail.callback.apply(result);
        }
    }

    /**
     * Kinds 5 and 6 send 60006 through their InterstitialAd wrapper. All other kinds cast to
     * BannerBridge and send 1014, so kinds 10, 14 and 15 also take the banner branch here.
     */
    @Override
    public void onADClosed() {
        switch (kind) {
            case 5:
                Logger.log("onADClose");
                InterstitialAd interstitialAd1 = ((NativeState) target).ad;
                if (interstitialAd1 != null && interstitialAd1.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60006);
                    result.put(-99999985, Void.class);
                    interstitialAd1.callback.apply(result);
                }
                break;
            case 6:
                Logger.log("onADClose");
                InterstitialAd interstitialAd2 = ((InterstitialHolder) target).ad;
                if (interstitialAd2 != null && interstitialAd2.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60006);
                    result.put(-99999985, Void.class);
                    interstitialAd2.callback.apply(result);
                }
                break;
            default:
                BannerBridge bannerBridge = (BannerBridge) target;
                if (bannerBridge.mGMAd != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 1014);
                    result.put(-99999985, Void.class);
                    bannerBridge.mGMAd.apply(result);
                }
                break;
        }
    }

    /**
     * Splash only: `target` must be a SplashState, whichever `kind` was given. The SplashAd
     * wrapper comes from onADLoaded(long). A dismiss before load finds it null and sends nothing.
     */
    @Override
    public void onADDismissed() {
        Logger.log("onADDismissed");
        SplashState splashState = (SplashState) target;
        SplashAd splashAd = splashState.ad;
        if (splashAd != null && splashAd.callback != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 60013);
            result.put(-99999985, Void.class);
            splashAd.callback.apply(result);
        }
    }

    @Override
    public void onADError(AdError adError) {
    }

    @Override
    public void onADExpose() {
    }

    /**
     * Kind 14 casts to RewardBridge. Any other kind is treated as an InterstitialBridge, so kind
     * 15 relies on this default branch.
     */
    @Override
    public void onADExposed() {
        switch (kind) {
            case 14:
                ((RewardBridge) target).notifyOnShowAd();
                break;
            default:
                ((InterstitialBridge) target).notifyOnShowAd();
                break;
        }
    }

    /**
     * Kinds 5, 6 and 10 send 60009 with Void.class through their wrapper. The banner default sends
     * 1008. Each branch needs its wrapper to exist already, so an exposure before load or receipt
     * sends nothing.
     */
    @Override
    public void onADExposure() {
        switch (kind) {
            case 5:
                Logger.log("onADExposure");
                InterstitialAd interstitialAd1 = ((NativeState) target).ad;
                if (interstitialAd1 != null && interstitialAd1.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60009);
                    result.put(-99999985, Void.class);
                    interstitialAd1.callback.apply(result);
                }
                break;
            case 6:
                Logger.log("onADExposure");
                InterstitialAd interstitialAd2 = ((InterstitialHolder) target).ad;
                if (interstitialAd2 != null && interstitialAd2.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60009);
                    result.put(-99999985, Void.class);
                    interstitialAd2.callback.apply(result);
                }
                break;
            case 10:
                Logger.log("onADExposure");
                SplashState splashState = (SplashState) target;
                SplashAd splashAd = splashState.ad;
                if (splashAd != null && splashAd.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60009);
                    result.put(-99999985, Void.class);
                    splashAd.callback.apply(result);
                }
                break;
            default:
                BannerBridge bannerBridge = (BannerBridge) target;
                if (bannerBridge.mGMAd != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 1008);
                    result.put(-99999985, Void.class);
                    bannerBridge.mGMAd.apply(result);
                }
                break;
        }
    }

    /**
     * Kind 5 ignores the event, with no log. Kind 6 sends 60012 through the InterstitialAd
     * wrapper. Every other kind sends 1016 to the banner's `mGMAd`.
     */
    @Override
    public void onADLeftApplication() {
        switch (kind) {
            case 5:
                break;
            case 6:
                Logger.log("onADLeftApplication");
                InterstitialAd interstitialAd = ((InterstitialHolder) target).ad;
                if (interstitialAd != null && interstitialAd.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60012);
                    result.put(-99999985, Void.class);
                    interstitialAd.callback.apply(result);
                }
                break;
            default:
                BannerBridge bannerBridge = (BannerBridge) target;
                if (bannerBridge.mGMAd != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 1016);
                    result.put(-99999985, Void.class);
                    bannerBridge.mGMAd.apply(result);
                }
                break;
        }
    }

    /**
     * ensureDetail runs before the payload is built, so key 50005 carries a non-null detail. Later
     * onADClick, onADShow, onADClose, onReward and onVideoComplete reach the app through that same
     * detail. Nothing happens without a callback, and ensureDetail is skipped too.
     */
    @Override
    public void onADLoad() {
        Logger.log("adn onADLoad");
        AdState adState = (AdState) target;
        if (adState.callback != null) {
            adState.ensureDetail();
            SparseArray result = new SparseArray();
            result.put(-99999987, 60000);
            // Load and error events put null under -99999985 where most interaction events put
            // Void.class. The order of puts does not matter, since SparseArray is keyed.
            result.put(-99999985, null);
            result.put(50005, adState.detail);
            adState.callback.apply(result);
        }
    }

    /**
     * Splash load. The SplashAd wrapper is created only on the first load and reused afterwards,
     * keeping the link back to this state and its SplashAD. Key 50012 carries the raw expiry value
     * from the SDK. For example, onADLoaded(5000) sends 60000, null, the wrapper under 50005 and
     * 5000 under 50012.
     */
    @Override
    public void onADLoaded(long expireTime) {
        Logger.log("onADLoaded expireTimestamp = " + expireTime);
        SplashState splashState = (SplashState) target;
        if (splashState.callback != null) {
            if (splashState.ad == null) {
                SplashAd splashAdWrapper = new SplashAd(1);
                splashAdWrapper.splashAD = splashState.splashAD;
                splashAdWrapper.state = splashState;
                splashState.ad = splashAdWrapper;
            }
            SparseArray result = new SparseArray();
            result.put(-99999987, 60000);
            result.put(-99999985, null);
            result.put(50005, splashState.ad);
            result.put(50012, expireTime);
            splashState.callback.apply(result);
        }
    }

    /**
     * Both branches wrap each SDK item in a fresh item object with `shown` false and its own
     * callback bound to that item. The results go under key 50015 in the SDK's order: three
     * entries in give three items out. A null list logs size 0 and sends nothing. An empty list
     * sends an empty list. Kind 4 expects a SplashAd target and NativeAdItem wrappers. Every other
     * kind expects a NativeListState and NativeItem wrappers.
     */
    @Override
    public void onADLoaded(List list) {
        switch (kind) {
            case 4: {
                Logger.log("onADLoaded native list = " + list + " list.size = " + (list != null ? list.size() : 0));
                SplashAd nativeLoader = (SplashAd) target;
                if (nativeLoader.callback != null && list != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60000);
                    result.put(-99999985, null);
                    ArrayList items = new ArrayList<>(list.size());
                    // The unchecked cast means each element must be a NativeUnifiedADData, or the
                    // loop throws ClassCastException partway through and no callback runs.
                    for (NativeUnifiedADData data : (List<NativeUnifiedADData>) list) {
                        NativeAdItem item = new NativeAdItem();
                        item.shown = false;
                        item.listener = new NativeAdItemCallback(item);
                        item.data = data;
                        items.add(item);
                    }
                    result.put(50015, items);
                    nativeLoader.callback.apply(result);
                }
                break;
            }
            default: {
                Logger.log("onADLoaded native list = " + list + " list.size = " + (list != null ? list.size() : 0));
                NativeListState listState = (NativeListState) target;
                if (listState.callback != null && list != null) {
                    SparseArray result = new SparseArray();
                    ArrayList items = new ArrayList<>(list.size());
                    for (NativeUnifiedADData data : (List<NativeUnifiedADData>) list) {
                        NativeItem item = new NativeItem();
                        item.shown = false;
                        item.listener = new NativeItemCallback(item);
                        item.data = data;
                        items.add(item);
                    }
                    result.put(50015, items);
                    result.put(-99999987, 60000);
                    result.put(-99999985, null);
                    listState.callback.apply(result);
                }
                break;
            }
        }
    }

    /**
     * Kind 5 drops the event. Every other kind is cast to InterstitialHolder and sends 60011, but
     * only after onADReceive has created the wrapper.
     */
    @Override
    public void onADOpened() {
        switch (kind) {
            case 5:
                break;
            default:
                Logger.log("onADOpened");
                InterstitialHolder interstitialHolder = (InterstitialHolder) target;
                InterstitialAd interstitialAd = interstitialHolder.ad;
                if (interstitialAd != null && interstitialAd.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60011);
                    result.put(-99999985, Void.class);
                    interstitialAd.callback.apply(result);
                }
                break;
        }
    }

    @Override
    public void onADPresent() {
    }

    /**
     * Kind 5 uses ensureAd and sends 60008 with the wrapper under 50005. Kind 6 builds its
     * InterstitialAd wrapper inline around the holder's SDK object the first time, then reuses it.
     * Other kinds report banner success to the mediation loader once.
     */
    @Override
    public void onADReceive() {
        switch (kind) {
            case 5:
                Logger.log("adn onADReceive");
                NativeState nativeState = (NativeState) target;
                if (nativeState.callback != null) {
                    nativeState.ensureAd();
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60008);
                    result.put(-99999985, null);
                    result.put(50005, nativeState.ad);
                    nativeState.callback.apply(result);
                }
                break;
            case 6:
                Logger.log("adn onADReceive");
                InterstitialHolder interstitialHolder = (InterstitialHolder) target;
                if (interstitialHolder.callback != null) {
                    if (interstitialHolder.ad == null) {
                        InterstitialAd interstitialAd = new InterstitialAd(1);
                        interstitialAd.unifiedAd = interstitialHolder.interstitialAD;
                        interstitialHolder.ad = interstitialAd;
                    }
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60008);
                    result.put(-99999985, null);
                    result.put(50005, interstitialHolder.ad);
                    interstitialHolder.callback.apply(result);
                }
                break;
            default:
                BannerBridge bannerBridge = (BannerBridge) target;
                // The `finished` flag is shared with onNoAD, so whichever of success or failure
                // arrives first is the only one reported. A later receive or error for the same
                // banner is ignored.
                if (!bannerBridge.finished) {
                    bannerBridge.finished = true;
                    UnifiedBannerView bannerView = bannerBridge.bannerView;
                    MediationConfig config = bannerBridge.config;
                    if (bannerView != null) {
                        // Client bidding reads the eCPM and clamps non-positive values to 0.0. For
                        // example, 250 gives 250.0 and -1 gives 0.0. Multi-bidding reports the
                        // eCPM level instead. With neither mode, or no banner view, no price is
                        // set before notifyAdSuccess.
                        if (config.loader.isClientBidding()) {
                            int ecpm = bannerBridge.bannerView.getECPM();
                            bannerBridge.setCpm(ecpm > 0 ? ecpm : 0.0);
                        } else if (config.loader.isMultiBidding()) {
                            bannerBridge.setCpmLevel(bannerBridge.bannerView.getECPMLevel());
                        }
                    }
                    config.loader.notifyAdSuccess(bannerBridge, bannerBridge.mGMAd);
                }
                break;
        }
    }

    /**
     * Sends 60002 through the AdState's detail. Like the other detail-based events, it is dropped
     * until a load or video-cached event has created the detail.
     */
    @Override
    public void onADShow() {
        Logger.log("adn onADShow");
        AdState adState = (AdState) target;
        AdDetail detail = adState.detail;
        if (detail != null && detail.callback != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 60002);
            result.put(-99999985, Void.class);
            detail.callback.apply(result);
        }
    }

    @Override
    public void onADStatusChanged() {
    }

    @Override
    public void onADTick(long tick) {
    }

    /**
     * For an InitBridge target. Forwards a dialog button click to the init callback of the
     * mediation init config: code 8212, with the SDK's button value under key 8095. Nothing is
     * sent if either the config or its callback is null.
     */
    @Override
    public void onButtonClick(int button) {
        InitBridge initBridge = (InitBridge) target;
        MediationInitConfig config = initBridge.initConfig;
        if (config != null && config.getInitCallback() != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 8212);
            result.put(-99999985, Void.class);
            result.put(8095, button);
            initBridge.initConfig.getInitCallback().apply(result);
        }
    }

    /**
     * AdState failure path. Sends 60001 with the SDK error wrapped in an AdErrorWrapper under key
     * 50006. This path does not need `detail`, so it can report before any load.
     */
    @Override
    public void onError(AdError adError) {
        Logger.log("adnOnError adError = " + adError);
        AdState adState = (AdState) target;
        if (adState.callback != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 60001);
            result.put(-99999985, null);
            result.put(50006, new AdErrorWrapper(adError));
            adState.callback.apply(result);
        }
    }

    /**
     * Kinds 4, 5, 6 and 10 send the same 60001 payload with the wrapped error to their own state's
     * callback. Kind 8 hands the error to NativeListState.reportError. Other kinds report banner
     * failure to the mediation loader, once.
     */
    @Override
    public void onNoAD(AdError adError) {
        switch (kind) {
            case 4:
                Logger.log("onNoAD adError = " + adError);
                SplashAd splashAd = (SplashAd) target;
                if (splashAd.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60001);
                    result.put(-99999985, null);
                    result.put(50006, new AdErrorWrapper(adError));
                    splashAd.callback.apply(result);
                }
                break;
            case 5:
                Logger.log("adnOnError adError = " + adError);
                NativeState nativeState = (NativeState) target;
                if (nativeState.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60001);
                    result.put(-99999985, null);
                    result.put(50006, new AdErrorWrapper(adError));
                    nativeState.callback.apply(result);
                }
                break;
            case 6:
                Logger.log("adnOnError adError = " + adError);
                InterstitialHolder interstitialHolder = (InterstitialHolder) target;
                if (interstitialHolder.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60001);
                    result.put(-99999985, null);
                    result.put(50006, new AdErrorWrapper(adError));
                    interstitialHolder.callback.apply(result);
                }
                break;
            case 8:
                Logger.log("onNoAD adError = " + adError);
                NativeListState.reportError((NativeListState) target, adError);
                break;
            case 10:
                Logger.log("onNoAD adError = " + adError);
                SplashState splashState = (SplashState) target;
                if (splashState.callback != null) {
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60001);
                    result.put(-99999985, null);
                    result.put(50006, new AdErrorWrapper(adError));
                    splashState.callback.apply(result);
                }
                break;
            default:
                BannerBridge bannerBridge = (BannerBridge) target;
                if (!bannerBridge.finished) {
                    bannerBridge.finished = true;
                    // A null error still produces a failure report, with code -1 and a fixed
                    // message, so the loader always hears back once `finished` flips.
                    int errorCode = adError == null ? -1 : adError.getErrorCode();
                    String errorMsg = adError == null ? "位置错误" : adError.getErrorMsg();
                    bannerBridge.config.loader.notifyAdFailed(errorCode, errorMsg);
                }
                break;
        }
    }

    @Override
    public void onRenderFail() {
    }

    @Override
    public void onRenderSuccess() {
    }

    /**
     * Forwards the SDK's reward map as-is under key 50010 with code 60007. It is dropped if no
     * detail has been created yet.
     */
    @Override
    public void onReward(Map map) {
        Logger.log("adn onReward map = " + map);
        AdState adState = (AdState) target;
        AdDetail detail = adState.detail;
        if (detail != null && detail.callback != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 60007);
            result.put(-99999985, Void.class);
            result.put(50010, map);
            detail.callback.apply(result);
        }
    }

    /**
     * Kind 5 ensures the NativeState wrapper and sends 60003 with it. Kind 6 ignores the event.
     * Every other kind is handled as an AdState, creating `detail` if needed, so a cached video
     * can be the first event that creates it.
     */
    @Override
    public void onVideoCached() {
        switch (kind) {
            case 5:
                Logger.log("adn onVideoCached");
                NativeState nativeState = (NativeState) target;
                if (nativeState.callback != null) {
                    nativeState.ensureAd();
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60003);
                    result.put(-99999985, null);
                    result.put(50005, nativeState.ad);
                    nativeState.callback.apply(result);
                }
                break;
            case 6:
                break;
            default:
                Logger.log("adn onVideoCached");
                AdState adState = (AdState) target;
                if (adState.callback != null) {
                    adState.ensureDetail();
                    SparseArray result = new SparseArray();
                    result.put(-99999987, 60003);
                    result.put(-99999985, null);
                    result.put(50005, adState.detail);
                    adState.callback.apply(result);
                }
                break;
        }
    }

    /**
     * Detail-based completion for an AdState target, sending 60005. The overload that takes a
     * NativeExpressADView sends the same code to an ExpressState instead.
     */
    @Override
    public void onVideoComplete() {
        Logger.log("adn onVideoComplete");
        AdState adState = (AdState) target;
        AdDetail detail = adState.detail;
        if (detail != null && detail.callback != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 60005);
            result.put(-99999985, Void.class);
            detail.callback.apply(result);
        }
    }

    /**
     * ExpressState error path. Unlike onError and onNoAD, it sends 60010 with Void.class under
     * -99999985, along with the wrapped error under 50006. The view is logged but not included in
     * the payload.
     */
    @Override
    public void onVideoError(NativeExpressADView view, AdError adError) {
        Logger.log("onVideoError nativeExpressADView = " + view + " adError = " + adError);
        ExpressState expressState = (ExpressState) target;
        if (expressState.callback != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 60010);
            result.put(-99999985, Void.class);
            result.put(50006, new AdErrorWrapper(adError));
            expressState.callback.apply(result);
        }
    }

    @Override
    public void onVideoInit(NativeExpressADView view) {
    }

    @Override
    public void onVideoLoading(NativeExpressADView view) {
    }

    @Override
    public void onVideoPageClose(NativeExpressADView view) {
    }

    @Override
    public void onVideoPageOpen(NativeExpressADView view) {
    }

    @Override
    public void onVideoPause(NativeExpressADView view) {
    }

    @Override
    public void onVideoReady(NativeExpressADView view, long duration) {
    }

    @Override
    public void onVideoStart(NativeExpressADView view) {
    }

    @Override
    public void onVideoCached(NativeExpressADView view) {
    }

    /**
     * Sends 60005 directly to the ExpressState callback. No wrapper has to exist first, unlike
     * onVideoComplete() with no arguments.
     */
    @Override
    public void onVideoComplete(NativeExpressADView view) {
        Logger.log("onVideoComplete nativeExpressADView = " + view);
        ExpressState expressState = (ExpressState) target;
        if (expressState.callback != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 60005);
            result.put(-99999985, Void.class);
            expressState.callback.apply(result);
        }
    }

    private void onAdErrorUnused(AdError adError) {
    }

    private void onAdErrorIgnored(AdError adError) {
    }

    private void ignoreExpose() {
    }

    private void ignorePresent() {
    }

    private void ignoreTick() {
    }

    private void ignoreStatusChange() {
    }

    private void ignoreRenderFail() {
    }

    private void ignoreRenderSuccess() {
    }

    private void ignoreVideoInit() {
    }

    private void ignoreVideoLoading() {
    }

    private void ignoreVideoPause() {
    }

    /**
     * The constructor is the only place that sets `kind`, which is final. `target` must match the
     * class that each used callback expects for this kind.
     */
    public AdEventRouter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Sets kind 13 and leaves `target` null. A target must be assigned through the public field
     * before any method that reads it is called.
     */
    public AdEventRouter() {
        this.kind = 13;
    }
}
