/*
 * Runs GooglePay through MainActivity's game-facing methods with BillingClient replaced by a
 * Mockito mock. setUp makes the static BillingClient.newBuilder return a builder that captures the
 * PurchasesUpdatedListener and builds the shared mock. The answer helpers make each asynchronous
 * client call invoke its listener at once, so a whole flow completes inside the call that triggers
 * it. Messages to the game are read back from the "UnityPlayer" log tag, where UnitySendMessage
 * writes object, method and text; toasts come from ShadowToast. Answers must be stubbed before the
 * call that needs them, and the connection answer before the activity is built.
 */
package com.galtevel.angellegion;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Play Store is not here: each test answers for it through a mocked BillingClient. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    private static final String PACKAGE = "com.galtevel.angellegion";

    /**
     * Shared by every answer helper; a later doAnswer on the same method replaces the earlier one.
     */
    private final BillingClient client = mock(BillingClient.class);
    /**
     * Open from setUp to tearDown; Mockito refuses a second static mock of the same class on one
     * thread, so it must be closed after each test.
     */
    private MockedStatic<BillingClient> billing;
    /**
     * Captured from the builder, so a test can report purchase updates the way Play would after a
     * billing flow.
     */
    private PurchasesUpdatedListener purchases;
    /**
     * The listener from the latest startConnection call, kept so a test can report a disconnect.
     */
    private BillingClientStateListener connection;
    private MainActivity activity;

    @Before
    public void setUp() {
        // RETURNS_SELF lets every chained setter return the builder without stubbing each one.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.setListener(any())).thenAnswer(i -> {
            purchases = i.getArgument(0);
            return builder;
        });
        when(builder.build()).thenReturn(client);
        // The static mock and the connection answer are in place before the activity is built,
        // because building it creates GooglePay and, as the single startConnection counted in the
        // short-pay-param test shows, connects billing.
        billing = mockStatic(BillingClient.class);
        billing.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        answerConnection(BillingResponseCode.OK);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        billing.close();
    }

    // Buy an item.
    @Test
    public void buyLaunchesTheFlowForTheProductAndSendsThePurchase() throws Exception {
        BillingFlowParams.Builder flow = buy();

        // Field 0 of the pay param becomes the account id and field 17 the profile id.
        verify(flow).setObfuscatedAccountId("u42");
        verify(flow).setObfuscatedProfileId("order-9");
        verify(client).launchBillingFlow(eq(activity), any());
        // The message ends with the game's order id from field 17, not Play's GPA.1, after the
        // package, product and purchase token.
        assertEquals(List.of("game_main AndroidExcute " + PACKAGE + ",goo_121,token-1,order-9"), engine());
    }

    @Test
    public void buyStartsNothingForAShortPayParamOrAFailedReconnect() {
        // Two fields only, short of the 18 that payParam builds, so no purchase query is made and
        // startConnection stays at the one call from activity creation.
        activity.purchaseReady("u42_-_12");
        verify(client, never()).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        verify(client, times(1)).startConnection(any());

        // Dropping the connection makes the next purchaseReady reconnect; that reconnect is
        // answered BILLING_UNAVAILABLE, which toasts and stops before any query.
        connection.onBillingServiceDisconnected();
        answerConnection(BillingResponseCode.BILLING_UNAVAILABLE);
        activity.purchaseReady(payParam("12"));
        verify(client, times(2)).startConnection(any());
        verify(client, never()).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        assertEquals("BILLING UNAVAILABLE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyToastsAMissingProductAndACancelledResult() throws Exception {
        answerPurchases();
        // buy() shows pay id 12 leading to goo_121, so details listing only goo_991 give no match
        // and no billing flow.
        answerProducts("goo_991");
        activity.purchaseReady(payParam("12"));
        verify(client, never()).launchBillingFlow(any(), any());
        assertEquals("No This Product", ShadowToast.getTextOfLatestToast());

        // A cancel arrives with a null purchase list; it must toast and send nothing to the game.
        purchases.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertEquals("The purchase was cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), engine());
    }

    // Recover an unconsumed purchase.
    @Test
    public void recoverSendsTheUnconsumedPurchase() throws Exception {
        answerPurchases(purchase("goo_121"));
        // With one unconsumed purchase found, the game gets AndroidGetOrdernew carrying Play's
        // order id GPA.1.
        activity.queryPurchase(false);
        assertEquals(List.of("game_main AndroidGetOrdernew " + PACKAGE + ",goo_121,token-1,GPA.1"), engine());
    }

    // Re-send the pending purchase under the game's order id.
    @Test
    public void resendSendsThePurchaseUnderTheGamesOrderId() throws Exception {
        answerPurchases(purchase("goo_121"));
        activity.queryPurchase(false);
        activity.toConsumePurchase("order-77");
        // Entry 0 is the recovery message; the re-send keeps the product and token but uses
        // order-77.
        assertEquals("game_main AndroidExcute " + PACKAGE + ",goo_121,token-1,order-77", engine().get(1));
    }

    // Consume the delivered purchase.
    @Test
    public void consumeOnceThenNothingMore() throws Exception {
        buy();
        answerConsume(BillingResponseCode.OK);
        // The first call consumes; after an OK answer the second call reaches no consumeAsync.
        activity.m_toConsumePurchase();
        activity.m_toConsumePurchase();
        verify(client, times(1)).consumeAsync(any(), any());
    }

    @Test
    public void consumeFailureToastsAndReportsOnce() throws Exception {
        buy();
        answerConsume(BillingResponseCode.ERROR);
        // After an ERROR answer both calls consume again, while the consumePurchase report reaches
        // the game only once.
        activity.m_toConsumePurchase();
        activity.m_toConsumePurchase();
        verify(client, times(2)).consumeAsync(any(), any());
        assertEquals("The purchase could not be completed; the item is not owned.", ShadowToast.getTextOfLatestToast());
        // The report is the game's order id and the response code; 6 is the value of
        // BillingResponseCode.ERROR.
        assertEquals(1, engine().stream().filter(m -> m.equals("game_main consumePurchase order-9,6")).count());
    }

    // Purchase event to AppsFlyer.
    @Test
    @SuppressWarnings("unchecked")
    public void payDoneLogsThePurchaseEvent() {
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        // purchaseReady comes first so pay id 12 from field 13 is known when pay_done reports it
        // as af_content_id.
        activity.purchaseReady(payParam("12"));
        try (MockedStatic<AppsFlyerLib> lib = mockStatic(AppsFlyerLib.class)) {
            lib.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            // getInstance is mocked only inside this block, so pay_done must run here; 499 cents
            // becomes af_revenue 4.99.
            activity.pay_done(499);
        }
        ArgumentCaptor<Map<String, Object>> values = ArgumentCaptor.forClass(Map.class);
        verify(appsFlyer).logEvent(eq(activity.getApplicationContext()), eq("PURCHASE_OK"), values.capture());
        assertEquals(4.99f, (Float) values.getValue().get("af_revenue"), 0.0001f);
        assertEquals("normal", values.getValue().get("af_content_type"));
        assertEquals("12", values.getValue().get("af_content_id"));
        assertEquals("USD", values.getValue().get("af_currency"));
    }

    /** Buys goo_121 for uid u42 and order order-9; returns the billing flow's builder. */
    private BillingFlowParams.Builder buy() throws Exception {
        answerPurchases();
        answerProducts("goo_121");
        // The spy wraps a real builder made before the static mock opens; CALLS_REAL_METHODS keeps
        // the other static methods of BillingFlowParams real, so only newBuilder hands back this
        // spy.
        BillingFlowParams.Builder flow = spy(BillingFlowParams.newBuilder());
        try (MockedStatic<BillingFlowParams> params = mockStatic(BillingFlowParams.class, CALLS_REAL_METHODS)) {
            params.when(BillingFlowParams::newBuilder).thenReturn(flow);
            activity.purchaseReady(payParam("12"));
        }
        // Play's answer to the flow is delivered by hand: an OK update carrying a goo_121
        // purchase.
        purchases.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase("goo_121")));
        return flow;
    }

    private static String payParam(String payId) {
        // Eighteen fields joined by "_-_", all "x" except uid u42 at 0, the pay id at 13 and
        // order-9 at 17; payParam("12") gives u42_-_x_-_…_-_12_-_x_-_x_-_x_-_order-9.
        String[] fields = new String[18];
        Arrays.fill(fields, "x");
        fields[0] = "u42";
        fields[13] = payId;
        fields[17] = "order-9";
        return String.join("_-_", fields);
    }

    private static List<String> engine() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static Purchase purchase(String product) throws Exception {
        // Every purchase made here has order GPA.1 and token token-1 and is unacknowledged; only
        // the product varies.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"" + PACKAGE + "\",\"productId\":\"" + product
                + "\",\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "signature");
    }

    private void answerConnection(int code) {
        // Each startConnection stores its listener and answers with the given code at once.
        doAnswer(i -> {
            connection = i.getArgument(0);
            connection.onBillingSetupFinished(result(code));
            return null;
        }).when(client).startConnection(any());
    }

    /**
     * With no arguments the query reports an empty list, as when no purchase is left unconsumed.
     */
    private void answerPurchases(Purchase... found) {
        doAnswer(i -> {
            i.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(result(BillingResponseCode.OK), List.of(found));
            return null;
        }).when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
    }

    private void answerProducts(String productId) throws Exception {
        // ProductDetails is built from its JSON through a non-public constructor reached by
        // reflection; 4990000 price micros is $4.99.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        List<ProductDetails> list = new ArrayList<>();
        list.add(details.newInstance("{\"productId\":\"" + productId + "\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"name\":\"Gems\",\"description\":\"Gems\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":4990000,"
                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$4.99\"}}"));
        doAnswer(i -> {
            i.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(
                    result(BillingResponseCode.OK), QueryProductDetailsResult.create(list, new ArrayList<>()));
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
    }

    private void answerConsume(int code) {
        doAnswer(i -> {
            // The answer names token-1, the token of every purchase() made here.
            i.<ConsumeResponseListener>getArgument(1).onConsumeResponse(result(code), "token-1");
            return null;
        }).when(client).consumeAsync(any(), any());
    }
}
