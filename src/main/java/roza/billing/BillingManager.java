/*
 * Tracks whether the user owns premium, through one-time products or a subscription, by driving a
 * billing client and storing the result as string flags in a lazily created secure preference
 * store. A shared, reference-counted instance connects and, on successful setup, queries one-time
 * purchases first, then subscriptions if not yet premium, then product details for both types if
 * still not premium. Each reported purchase goes through processPurchase, which sets a flag and
 * acknowledges it if needed. Once both detail responses arrive, prices are filled in and the
 * listener is either notified or a pending purchase flow is resumed. The fields queryingSubs,
 * skuFirstResponseReceived and purchaseRequested carry state between these asynchronous callbacks.
 */
package roza.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import billingapi.AcknowledgeParams;
import billingapi.PurchaseResponseListener;
import billingapi.PurchaseUpdateListener;
import billingapi.ServiceListener;
import billingapi.SkuDetailsResponseListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.obvera.util.DeviceInfo;
import app.obvera.util.PreferenceStore;

import static app.obvera.util.BillingDiagnostics.billingResponseName;
import static app.obvera.util.BillingDiagnostics.connectionStateName;
import static app.obvera.util.BillingDiagnostics.describeBillingResult;
import static app.obvera.util.BillingDiagnostics.logError;
import static app.obvera.util.BillingDiagnostics.logMessage;
import static app.obvera.util.BillingDiagnostics.logThrowable;
import static app.obvera.util.BillingDiagnostics.purchaseStateName;
import static app.obvera.util.DeviceInfo.buildInfoBundle;

public class BillingManager
        implements PurchaseResponseListener, SkuDetailsResponseListener, PurchaseUpdateListener
{
    /**
     * Turns purchase timestamps into the order-time string stored with analytics; the US locale
     * keeps the digits the same on every device.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("dd.MM.yyyy HH:mm Z", Locale.US);
    /**
     * The same product id list is sent with both the one-time and the subscription detail queries.
     */
    private static final List<String> premiumSkus = Collections.unmodifiableList(new ArrayList<String>() {{
        add("baby_monitor_premium");
        add("baby_monitor_premium_ext");
        add("sub_baby_monitor_premium");
    }});

    /**
     * The single shared object; lock guards it together with instanceCount, which counts
     * getInstance calls not yet matched by dispose.
     */
    private static BillingManager instance = null;
    private static final Object lock = new Object();
    private static int instanceCount = 0;
    /**
     * Created on the first readPref or writePref call, using that caller's context, and shared by
     * all later calls.
     */
    private static SecurePreferences securePrefs = null;

    /**
     * Premium state captured just before a purchase query, so the listener is told only when the
     * query turns a non-premium user into a premium one.
     */
    private boolean premiumBeforeQuery;
    /**
     * Set true when the one-time query is issued and cleared when the subscription query is
     * issued, so true inside onQueryPurchasesResponse means the one-time response is being
     * handled.
     */
    private boolean queryingSubs;
    /**
     * Chooses which product launchPurchaseFlow buys: a one-time product for inapp, the
     * subscription for sub.
     */
    public ProductType productType = ProductType.inapp;
    public String premiumPrice = "";
    public String subPrice = "";
    /**
     * Filled from successful detail responses and keyed by product id; entries are only
     * overwritten, never removed.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    private BillingClient billingClient;
    private BillingListener dataUpdater;
    private Context context;
    /**
     * Set when a purchase is requested, so that a later detail response resumes the purchase flow;
     * restorePurchases does nothing while it is set.
     */
    private boolean purchaseRequested = false;
    private PreferenceStore analytics;

    /**
     * False until the first counted detail response arrives; the second response then reads the
     * prices.
     */
    private boolean skuFirstResponseReceived;

    /**
     * Premium if any of the three flags reads "true"; a missing or unreadable flag counts as
     * false.
     */
    public static boolean isPremium(Context context) {
        String isPremium = readPref("isPremium", context);
        return isPremium != null && Boolean.valueOf(isPremium) ||
                isPremiumExt(context) || isPremiumSub(context);
    }

    public static boolean isPremiumExt(Context context) {
        String isPremium = readPref("isPremiumExt", context);
        return isPremium != null && Boolean.valueOf(isPremium);
    }

    public static boolean isPremiumSub(Context context) {
        String isPremium = readPref("isPremiumSub", context);
        return isPremium != null && Boolean.valueOf(isPremium);
    }

    /**
     * The trial lasts one hour. A stored start more than an hour old ends it. A given
     * trialPurchaseTime ends it if it lies in the future, or if it is over an hour old, in which
     * case it is also stored as the start so later calls fail the first check. For example, a time
     * 30 minutes ago gives true, while 90 minutes ago is stored and gives false. A value that
     * cannot be parsed as a long also gives false.
     */
    public static boolean isTrialActive(Context context, String trialPurchaseTime) {
        try {
            String trialTime = readPref("trial_time", context);
            Calendar temp = Calendar.getInstance();
            Calendar currentTime = Calendar.getInstance();
            if (trialTime != null) {
                temp.setTimeInMillis(Long.valueOf(trialTime));
                temp.add(Calendar.HOUR_OF_DAY, 1);
                if (temp.compareTo(currentTime) < 0)
                    return false;
            }
            if (trialPurchaseTime != null) {
                temp.setTimeInMillis(Long.valueOf(trialPurchaseTime));
                if (temp.compareTo(currentTime) > 0)
                    return false;
                temp.add(Calendar.HOUR_OF_DAY, 1);
                if (temp.compareTo(currentTime) < 0) {
                    writePref("trial_time", trialPurchaseTime, context);
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            logThrowable(ex);
            return false;
        }
    }

    /**
     * Records only the first start, so calling it again cannot extend the trial.
     */
    public static void startTrial(Context context) {
        String trialTime = readPref("trial_time", context);
        if (trialTime == null)
            writePref("trial_time", String.valueOf(Calendar.getInstance().getTimeInMillis()),
                    context);
    }

    static void writePref(String key, String value, Context context) {
        if (securePrefs == null)
            securePrefs = new SecurePreferences(context, "file", "<secure-prefs-password>", true);
        securePrefs.put(key, value);
    }

    /**
     * An entry that cannot be decoded is deleted and reported as absent, so the premium checks
     * treat it as false.
     */
    static String readPref(String key, Context context) {
        if (securePrefs == null)
            securePrefs = new SecurePreferences(context, "file", "<secure-prefs-password>", true);
        try {
            return securePrefs.getString(key);
        } catch (SecurePreferences.SecurePreferencesException ignore) {
            securePrefs.removeValue(key);
            return null;
        }
    }

    /**
     * setDataUpdater must run first, because both PreferenceStore.getInstance and connect use the
     * context it sets.
     */
    private BillingManager(BillingListener dataUpdater) {
        logMessage("Billing(dataUpdater)");
        setDataUpdater(dataUpdater);
        analytics = PreferenceStore.getInstance(context);
        connect();
    }

    /**
     * Builds a new client each time, with this object as the purchase-update listener.
     * Disconnection is only logged; reconnection happens only when launchPurchaseFlow finds the
     * client closed or disconnected.
     */
    private void connect() {
        logMessage("Billing.initialize()");

        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .b()
                .a();

        billingClient.startConnection(new ServiceListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                logMessage("Billing.onBillingSetupFinished(" + describeBillingResult(billingResult) + ")");
                // Only a zero setup result starts the purchase query chain.
                if (billingResult.b() == 0) {
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // billing service disconnected
                logMessage("Billing.onBillingServiceDisconnected()");
            }
        });
    }

    /**
     * Only the first caller's listener is used to build the instance; later callers receive the
     * same object with its listener unchanged. Each call must be matched by one dispose call.
     */
    public static BillingManager getInstance(final BillingListener dataUpdater) {
        logMessage("Billing.getInstance(dataUpdater) " + instanceCount);
        synchronized (lock) {
            if (instance == null) {
                instance = new BillingManager(dataUpdater);
            }
            instanceCount++;
            return instance;
        }
    }

    private void setDataUpdater(BillingListener dataUpdater) {
        logMessage("Billing.setDataUpdater(dataUpdater)");
        this.dataUpdater = dataUpdater;
        this.context = dataUpdater.getContext();
    }

    /**
     * Receives both purchase queries: the one-time query first, then the subscription query, told
     * apart by queryingSubs. Any non-zero result stops the chain here.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        logMessage("Billing.onQueryPurchasesResponse(" +
                describeBillingResult(billingResult) + ", [" + purchases.size() + "])");
        if (billingResult.b() != 0)
            return;
        // An empty list clears only the flags of the type just queried, and a non-empty list sets
        // flags but never clears those of products missing from it.
        if (purchases.isEmpty()) {
            if (queryingSubs) {
                writePref("isPremium", String.valueOf(false), context);
                writePref("isPremiumExt", String.valueOf(false), context);
            }
            else
                writePref("isPremiumSub", String.valueOf(false), context);
        }
        else for (Purchase purchase : purchases) {
            processPurchase(purchase);
        }
        // When the one-time query already makes the user premium, the subscription query is
        // skipped, so isPremiumSub keeps its stored value.
        if (isPremium(context)) {
            if (!premiumBeforeQuery && dataUpdater != null)
                dataUpdater.onPremiumStatusReady();
        }
        else {
            // Still not premium after the one-time query: query subscriptions next. After the
            // subscription query, fetch product details.
            if (queryingSubs) {
                queryingSubs = false;
                // now query subscriptions
                logMessage("Billing.queryPurchasesAsync(SUBS)");
                billingClient.queryPurchasesAsync(
                        "subs", this);
            }
            else
                querySkuDetails();
        }
    }

    /**
     * The success event is logged only on a zero result; other results are dropped.
     */
    private void onPurchaseAcknowledged(BillingResult billingResult) {
        if (billingResult.b() == 0) {
            logMessage("purchase acknowledged");
            Bundle bundle = buildInfoBundle();
            analytics.logEvent("purchase_success", bundle);
        }
    }

    /**
     * Only the first product id is examined. Unknown ids return before any acknowledgement or
     * analytics write, and the premium flag is written from the product id alone.
     */
    private void processPurchase(Purchase purchase) {
        logMessage("Billing.processPurchase(" + purchaseStateName(purchase.c()) + ")");
        String userId = purchase.a();
        Long purchaseTime = purchase.d();
        String orderTime = dateFormat.format(new Date(purchaseTime));
        String orderId;
        String skuId = purchase.g().get(0);

        if (skuId.equals("baby_monitor_premium")) {
            writePref("isPremium", "true", context);
            orderId = userId;
        }
        else if (skuId.equals("baby_monitor_premium_ext")) {
            writePref("isPremiumExt", "true", context);
            orderId = userId;
        }
        else if (skuId.equals("sub_baby_monitor_premium")) {
            writePref("isPremiumSub", "true", context);
            // Subscription order ids get a suffix, so a value "abc" is stored as "abc.SUB".
            orderId = userId + ".SUB";
        }
        else
            return;

        // Sends the acknowledgement asynchronously; its result reaches onPurchaseAcknowledged.
        if (!purchase.h()) {
            logMessage("billingClient.acknowledgePurchase(...)");
            AcknowledgeParams acknowledgeParams = AcknowledgeParams.newBuilder()
                    .setPurchaseToken(purchase.e())
                    .build();
            billingClient.acknowledgePurchase(acknowledgeParams, billingResult -> onPurchaseAcknowledged(billingResult));
        }

        // The premium flag is already written, so a failure in these analytics calls is only
        // logged.
        try {
            analytics.putLong("purchaseTime", purchaseTime);
            analytics.putString("userId", userId);
            analytics.putString("orderId", orderId);
            analytics.putString("orderTime", orderTime);
            analytics.setUserId(userId);
            analytics.setCrashlyticsKey("Order id", orderId);
            analytics.setCrashlyticsKey("Order time", orderTime);
        } catch (Exception ex) {
            logThrowable(ex);
        }
    }

    /**
     * Both detail queries answer here. The four listed failure codes are not counted, so if either
     * query fails, prices stay unset and nothing is notified. Any other code counts: the first
     * counted response only sets the flag, the second reads the prices. Example: the one-time
     * answer arrives OK and fills the map, then the subscription answer fills it too and sets both
     * prices.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        logMessage("Billing.onSkuDetailsResponse(" + describeBillingResult(billingResult) +
                ", " + (skuDetailsList == null ? "NULL" : ("[" + skuDetailsList.size() + "]")) + ")");

        switch (billingResult.b()) {
            case -3:    // SERVICE_TIMEOUT
            case 2:     // SERVICE_UNAVAILABLE
            case 3:     // BILLING_UNAVAILABLE
            case 6:     // ERROR
                break;

            case 0:     // OK
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuDetailsMap.put(skuDetails.c(), skuDetails);
                    }
                }
                // falls through
            default:
                // prices are taken once both the in-app and the subscription responses arrived
                if (skuFirstResponseReceived) {
                    // Uses the same device-dependent one-time product that launchPurchaseFlow
                    // buys.
                    premiumPrice = skuDetailsMap.get(
                            DeviceInfo.isSubscriptionDevice() ? "baby_monitor_premium_ext" :
                                    "baby_monitor_premium").b();
                    subPrice = skuDetailsMap
                            .get("sub_baby_monitor_premium").b();
                    // A pending purchase is resumed with the stored listener instead of reporting
                    // status.
                    if (dataUpdater != null) {
                        if (purchaseRequested)
                            launchPurchaseFlow(dataUpdater);
                        else
                            dataUpdater.onPremiumStatusReady();
                    }
                }
                else
                    skuFirstResponseReceived = true;
                break;
        }
    }

    /**
     * Each branch clears purchaseRequested, so restorePurchases works again after any outcome.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        logMessage("Billing.onPurchasesUpdated(" + describeBillingResult(billingResult) + ", " +
                (purchases == null ? "NULL" : ("[" + purchases.size() + "]")) + ")");
        int responseCode = billingResult.b();
        switch (responseCode) {
            case 0:     // OK
                if (purchases != null) for (Purchase purchase : purchases) {
                    processPurchase(purchase);
                }
                purchaseRequested = false;
                break;
            case -3:    // SERVICE_TIMEOUT
            case -2:    // FEATURE_NOT_SUPPORTED
            case -1:    // SERVICE_DISCONNECTED
            case 2:     // SERVICE_UNAVAILABLE
            case 3:     // BILLING_UNAVAILABLE
            case 4:     // ITEM_UNAVAILABLE
            case 5:     // DEVELOPER_ERROR
            case 6:     // ERROR
            case 7:     // ITEM_ALREADY_OWNED
            case 8:     // ITEM_NOT_OWNED
                // Each listed failure is logged under one event, with the response name added as
                // data.
                Bundle bundle = buildInfoBundle();
                bundle.putString("data", billingResponseName(responseCode));
                if (analytics != null) {
                    analytics.logEvent("purchase_failed", bundle);
                }
                purchaseRequested = false;
                break;
            case 1:     // USER_CANCELED
                bundle = buildInfoBundle();
                bundle.putString("data", billingResponseName(responseCode));
                if (analytics != null) {
                    analytics.logEvent("purchase_canceled", bundle);
                }
                purchaseRequested = false;
                break;
            default:
                purchaseRequested = false;
                break;
        }
    }

    /**
     * Teardown happens only when the count reaches zero; after that the next getInstance builds a
     * new instance and reconnects.
     */
    public void dispose() {
        logMessage("Billing.dispose() " + instanceCount);
        synchronized(lock) {
            if (--instanceCount == 0) {
                logMessage("Billing.disposing");
                if (billingClient != null) {
                    logMessage("Billing.endConnection()");
                    billingClient.b();
                }
                instance = null;
                dataUpdater = null;
                if (analytics != null) {
                    analytics.dispose();
                    analytics = null;
                }
                context = null;
            }
        }
        logMessage("Billing.disposed " + instanceCount);
    }

    /**
     * Returns true only once the billing flow is launched. If the client is disconnected or
     * closed, purchaseRequested stays set and connect is called. Setup then queries purchases, and
     * if the user is not premium, the second detail response calls this method again.
     */
    public boolean launchPurchaseFlow(BillingListener dataUpdater) {
        logMessage("Billing.onGetPremiumClick(...)");

        purchaseRequested = true;

        if (!billingClient.d()) {
            int connectionState = billingClient.c();
            logError("BillingClient is not ready: " +
                    connectionStateName(connectionState));
            switch (connectionState) {
                case 0:     // DISCONNECTED
                case 3:     // CLOSED
                    connect();
                    return false;
                case 1:     // CONNECTING
                case 2:     // CONNECTED
                    // Connecting or connected but not ready: the request is dropped rather than
                    // resumed.
                    purchaseRequested = false;
                    return false;
                default:
                    return false;
            }
        }

        // Replaces the listener and context; the listener must also be an Activity, since it is
        // cast to one to launch the flow.
        setDataUpdater(dataUpdater);

        String skuId;
        if (productType == ProductType.inapp)
            skuId = DeviceInfo.isSubscriptionDevice() ? "baby_monitor_premium_ext" :
                    "baby_monitor_premium";
        else
            skuId = "sub_baby_monitor_premium";

        // Missing details start a detail query; its second response relaunches the flow because
        // purchaseRequested is still set.
        SkuDetails skuDetails = skuDetailsMap.get(skuId);
        if (skuDetails == null) {
            querySkuDetails();
            return false;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.b()
                .setSkuDetails(skuDetails)
                .a();

        logMessage("Billing.launchBillingFlow(...)");
        billingClient.launchBillingFlow((Activity)dataUpdater, billingFlowParams);
        return true;
    }

    public void restorePurchases(BillingListener dataUpdater) {
        logMessage("Billing.queryPurchasedItems(...)");
        // A purchase in progress would have its chain disturbed by a parallel query, so the
        // restore is skipped.
        if (purchaseRequested)
            return;

        setDataUpdater(dataUpdater);

        queryPurchases();
    }

    public void queryPurchases() {
        logMessage("Billing.queryPurchases()");
        // Without a ready client nothing is queried and no callback follows.
        if (!billingClient.d()) {
            logError("queryPurchases: BillingClient is not ready");
            return;
        }

        // queryingSubs is set before the call so its response is handled as the one-time stage.
        premiumBeforeQuery = isPremium(context);
        // queryPurchases for in-apps
        queryingSubs = true;
        logMessage("Billing.queryPurchasesAsync(INAPP)");
        billingClient.queryPurchasesAsync(
                "inapp", this);
    }

    public void querySkuDetails() {
        logMessage("Billing.querySkuDetails()");

        // Reset before issuing two queries so that the second counted response, not the first,
        // sets the prices.
        skuFirstResponseReceived = false;

        // in-apps
        SkuDetailsParams params = SkuDetailsParams.c()
                .setType("inapp")
                .setSkusList(premiumSkus)
                .a();
        logMessage("billingClient.querySkuDetailsAsync(INAPP)");
        billingClient.querySkuDetailsAsync(params, this);

        // subscriptions
        params = SkuDetailsParams.c()
                .setType("subs")
                .setSkusList(premiumSkus)
                .a();
        logMessage("billingClient.querySkuDetailsAsync(SUBS)");
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * getContext supplies the context used for preferences and the client; onPremiumStatusReady is
     * called when premium status changes to true or once prices are loaded.
     */
    public interface BillingListener {

        void onPremiumStatusReady();
        Context getContext();
    }

    /**
     * Names mirror the billing type strings; sub selects the subscription product.
     */
    public enum ProductType {
        inapp,
        sub,
    }
}
