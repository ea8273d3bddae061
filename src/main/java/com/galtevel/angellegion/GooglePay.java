/*
 * Connects Google Play Billing to the Unity game for one-time in-app products. purchaseReady
 * parses a request string from the game into product, order and user ids, then queryPurchase
 * either forwards an already-paid purchase to Unity or goes on to queryProduct and startToPay to
 * launch the billing flow. Flow results come back through the client listener into
 * AfterPurchaseDeal, which hands each purchase to tounityserver; m_toConsumePurchase later
 * consumes the purchase stored there. The fields are shared state across these asynchronous
 * callbacks, so purchaseReady must run before a product query can do anything, and pay_done
 * reports revenue to AppsFlyer.
 */
package com.galtevel.angellegion;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GooglePay {

	/**
	 * Builds the billing client with pending one-time purchases enabled and begins connecting at
	 * once, so a later purchaseReady usually finds mIsConnectGoogle already true.
	 */
	GooglePay(MainActivity _act)
	{
		// Init.
		m_act = _act;
		
		// Init pay system.
		mBillingClient = BillingClient.newBuilder(m_act)
				.enablePendingPurchases(
						PendingPurchasesParams.newBuilder()
								.enableOneTimeProducts()
								.build())
				.setListener((billingResult, list) -> {
					m_act.log_d("onPurchasesUpdated()");
					// Every billing flow result, success or failure, reaches the game through this
					// listener.
					AfterPurchaseDeal(billingResult, list);
				})
				.build();
		// No follow-up runnable and isAgain false, so a failed first connection shows no toast,
		// only a log and loading(false).
		startServiceConnection(null, false);
	}

	/**
	 * Owning activity, used for logging, toasts, the loading view, string resources and as the
	 * billing flow host.
	 */
	private MainActivity m_act;
	/**
	 * Pay id from field 13 of the request, also sent to AppsFlyer as the content id.
	 */
	private String m_pay_id = "";
	private BillingClient mBillingClient;
	/**
	 * "ios_001" marks that no request has been parsed yet; queryProduct and startToPay return
	 * early while it holds.
	 */
	private String mProductId = "ios_001";
	/**
	 * Game-side order id, taken from field 17 of the request or from toConsumePurchase, and
	 * appended as the last field of every tounityserver message.
	 */
	private String mOrderId = "";
	private String muid = "";
	/**
	 * Set only by the connection callbacks: true on setup OK, false on disconnect.
	 */
	private boolean mIsConnectGoogle;														
	/**
	 * Purchase last handed to Unity, kept until a consume succeeds and clears it.
	 */
	Purchase m_purchase;
	/**
	 * 1 after tounityserver, dropped to 0 by the first consume failure report, so Unity hears of
	 * at most one failure per forwarded purchase.
	 */
	int consumeFailureReportsLeft;
	//  Start ready to play
	void purchaseReady(String pay_param)
	{
		//   Read parameter.
		String[] pay_arr = pay_param.split("_-_");
		// A request with fewer than 18 "_-_" fields throws here, is logged, and leaves earlier ids
		// unchanged, though m_pay_id and mProductId may already be overwritten if only the later
		// fields are missing.
		try
		{
			m_pay_id = pay_arr[13];
			// For example, field 13 "12" gives the product id "goo_121".
			mProductId = "goo_" + m_pay_id + "1"; // Product ids carry a trailing "1".
			mOrderId = pay_arr[17];
			muid = pay_arr[0];
		}
		catch (Exception e)
		{
			// Returning here skips both the reconnect and the purchase query.
			m_act.log_e("payReady(): " + e.toString());
			return;
		}
		
		// Reconnect to google play.
		if (!mIsConnectGoogle)
			startServiceConnection(null, true);
		
		// Init pay.
			 
		if(mIsConnectGoogle)
			queryPurchase(true);
			
	}
	
	
	
   /**
    * Set by queryPurchase to the first PURCHASED entry it finds; toConsumePurchase forwards it.
    */
   Purchase m_unconsumedPurchase;


   
 // Looks for an unconsumed purchase; otherwise starts the product query when asked to.
    void  queryPurchase(boolean queryProductIfNone) {
	   
	   
	   //Query the information we need.
		PurchasesResponseListener purchasesResponseListener =
		new PurchasesResponseListener() {
	 		@Override
		public void onQueryPurchasesResponse(
				BillingResult billingResult,
				List<Purchase> purchases) {
				//determin the transaction occur
				if (!purchases.isEmpty()) {
			    	// Only PURCHASED entries count; PENDING ones are skipped, so a list of only
			    	// pending purchases falls through to the product query.
			    	for(Purchase purchase: purchases){
						int purchaseState = purchase.getPurchaseState();
						if (purchaseState == Purchase.PurchaseState.PURCHASED) {
							m_unconsumedPurchase=purchase;
							// Uses Google's own order id as the last field, unlike tounityserver,
							// which uses mOrderId.
							String sign = purchase.getPackageName() + ","
									+ purchase.getProducts().get(0) + "," +
									purchase.getPurchaseToken() + ","
									+ purchase.getOrderId() ;
							m_act.log_d("queryPurchase: " + sign);
							UnityPlayer.UnitySendMessage("game_main", "AndroidGetOrdernew", sign);// to unity sever
							// Stopping at the first paid purchase means no new billing flow starts
							// while an old purchase is still owned.
							return;
						}

					}

				}
				// An empty list, or one with no PURCHASED entry, lands here.
				if (queryProductIfNone) {
					
					queryProduct();//query product
					
				}

			}
			};
			// Start query.
		mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP).build(),
				purchasesResponseListener);
			
		};
		
	// Sends the pending purchase to Unity with the given order id.
		void   toConsumePurchase(String _orderid)
		{
			// The game's order id replaces mOrderId before sending, because tounityserver uses it
			// as the fourth field. m_unconsumedPurchase must already be set by queryPurchase.
			mOrderId=_orderid;
			
			
			// If queryPurchase has not found a purchase, m_unconsumedPurchase is null and
			// tounityserver throws when reading its products.
			tounityserver(m_unconsumedPurchase);
			
		};
	
		
    /**
     * Looks up the details of mProductId and, only when they are returned, starts the billing flow
     * for that product.
     */
    private void queryProduct() {
        	//query the transaction
        	if (mProductId.equals("ios_001")) return;
			// Copied into a final local so the callback compares against the id asked for, even if
			// mProductId changes before the response arrives.
			final String FProductID = mProductId;
        	List<QueryProductDetailsParams.Product> productList= new ArrayList<>();
			productList.add(
					QueryProductDetailsParams.Product.newBuilder()
							.setProductId(FProductID)
							.setProductType(BillingClient.ProductType.INAPP)
							.build());

			QueryProductDetailsParams queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
							.setProductList(productList)
							.build();




        	mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
				@Override
				public void onProductDetailsResponse(BillingResult billingResult,
													 QueryProductDetailsResult productDetailsResult) {
					int responseCode = billingResult.getResponseCode();
					String responseStr = getBillingResponseCode(responseCode, "");
					m_act.log_d("queryProduct() onSkuDetailsResponse() Code: " + responseStr);
					boolean isHasSkuDetails = false;

					// If the wanted product is missing from the
					// result, the loading view is closed and no pay flow starts.
					if (responseCode == BillingClient.BillingResponseCode.OK) {
						// Any OK response without the wanted id closes the loading view and stops
						// here.
						for (ProductDetails skuDetails : productDetailsResult.getProductDetailsList()) {
							if (skuDetails.getProductId().equals(FProductID)) {
								isHasSkuDetails = true;
								break;
							}
						}
						if (isHasSkuDetails) {
							m_act.log_e("queryProduct() HasProduct: " + FProductID);
							m_act.log_e("After queryProduct");
						} else {
							m_act.toasts("No This Product");
							m_act.log_e("queryProduct() no this Product: " + FProductID);
							m_act.loading(false);
							return;
						}
					}

					// By this point an OK response is known to contain the product, so this loop
					// always finds it and pays once.
					if (responseCode == BillingClient.BillingResponseCode.OK) {
						// query product success
						for (ProductDetails skuDetails : productDetailsResult.getProductDetailsList()) {
							if (!skuDetails.getProductId().equals(FProductID))
								continue;
							startToPay(skuDetails);
							break;
						}
					} else {
						// On a non-OK code the toast shows the raw code name, such as
						// "SERVICE_UNAVAILABLE", not the localized text.
						m_act.loading(false);
						m_act.toasts(responseStr);
					}
				}
			});
    }

    // Start pay.
    private void startToPay(ProductDetails skuDetails) {
    	// Same guard as queryProduct, so a flow is never launched for the placeholder id.
    	if (mProductId.equals("ios_001")) return;

    	List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
		productDetailsParamsList.add(
				BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(skuDetails)
						.build());

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(productDetailsParamsList )
				.setObfuscatedAccountId(muid)
				.setObfuscatedProfileId(mOrderId)
				.build();

		// Launch the billing flow
		mBillingClient.launchBillingFlow(m_act, billingFlowParams);

		// The loading view closes right after launch; the outcome arrives later in
		// AfterPurchaseDeal.
		m_act.loading(false);
	}

    // Result after pay.
	private void AfterPurchaseDeal(BillingResult billingResult, List<Purchase> purchases) {
		int responseCodeInt = billingResult.getResponseCode();
		m_act.log_d(getBillingResponseCode(responseCodeInt, "AfterPurchaseDeal(): ResponseCode: "));
		m_act.log_d("AfterPurchaseDeal(): PurchasesSize: " + (purchases == null ? "null" : purchases.size()));
		// Only an OK result forwards purchases; all other codes show a localized toast and leave
		// m_purchase as it was.
		if (responseCodeInt == BillingClient.BillingResponseCode.OK) {
			if (purchases != null) {
				for (Purchase purchase : purchases) {
					// Each purchase overwrites m_purchase, so with several purchases only the last
					// one remains for m_toConsumePurchase.
					tounityserver(purchase);
				}
			}
		} else if (responseCodeInt == BillingClient.BillingResponseCode.USER_CANCELED) {
			m_act.log_d("AfterPurchaseDeal() BillingResponseCode.USER_CANCELED");
			m_act.toasts(getResponseDesc(responseCodeInt));
		} else if (responseCodeInt == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			// The item is already owned.
			m_act.log_e("You have already owned the item");
			m_act.toasts(getResponseDesc(responseCodeInt));
		}else {
			m_act.log_e("AfterPurchaseDeal() else");
			// Handle any other error code.
			m_act.toasts(getResponseDesc(responseCodeInt));
		}
	}



   //the purchase information to unity server
    private void tounityserver(Purchase purchase)
    {
	   
   	  
        // Storing the purchase here is what lets m_toConsumePurchase consume it later.
        m_purchase = purchase;
        // Keeps mProductId in step with the purchase, since a restored or toConsumePurchase
        // purchase may differ from the last request.
        if (!mProductId.equals(m_purchase.getProducts().get(0)))
            mProductId = m_purchase.getProducts().get(0);
             
      // One consume-failure report to Unity is allowed for this purchase.
      consumeFailureReportsLeft=1;//Has purchase information to unity sever status
    //Set string to send unity 
        String unity_sync_sign=purchase.getPackageName() + ","
                                        + mProductId + "," +
                                        m_purchase.getPurchaseToken() + ","
                                        + mOrderId ;
    

        m_act.log_d("consume after: " + unity_sync_sign);
       
       
        
       
    	// For example, package "com.example", product "goo_121", token "abc" and order "9001" give
    	// "com.example,goo_121,abc,9001".
    	UnityPlayer.UnitySendMessage("game_main", "AndroidExcute", unity_sync_sign);
   
  
    };
    
    // Consume a purchased item.
	private void toConsumeItem(final Purchase purchase) {
        // Consumes the purchase when it is paid and not acknowledged; PENDING purchases are only
        // logged.
        int purchaseState = purchase.getPurchaseState();
        final String purchaseDetails = (purchaseState == Purchase.PurchaseState.PURCHASED) ? "PURCHASED" :
                (purchaseState == Purchase.PurchaseState.PENDING) ? "PENDING" : "UNSPECIFIED_STATE";
        m_act.log_d("handlePurchase() PurchaseState: " + purchaseDetails);
        
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            m_act.log_d("purchase.isAcknowledged " + purchase.getSignature()+ ": " + purchase.isAcknowledged());
            // An acknowledged purchase is left alone here, so no consume request is sent for it.
            if (!purchase.isAcknowledged()) {

            	ConsumeParams consumeParams = ConsumeParams.newBuilder()
    					.setPurchaseToken(purchase.getPurchaseToken())
    					.build();
               
			    m_act.log_e("ConsumeParams: token、load: "+consumeParams.getPurchaseToken()+"、");
            	mBillingClient.consumeAsync(consumeParams,
        			    (billingResult, outToken) -> {
        			    	
        			        int response = billingResult.getResponseCode() ;
            			    final String responseStr  = getBillingResponseCode(response, "toConsumeItem() onConsumeResponse Code: ");
       
            			    m_act.log_e(responseStr );
            			    
            			    // Clearing m_purchase on success makes a repeated m_toConsumePurchase
            			    // call do nothing.
            			    if (response == BillingClient.BillingResponseCode.OK) {
                			    m_purchase = null;
        			          
        			        } else { // not success

        			        	
        			        	// The toast always shows the ITEM_NOT_OWNED text, whatever code
        			        	// the consume returned.
        			        	m_act.toasts(getResponseDesc(BillingClient.BillingResponseCode.ITEM_NOT_OWNED));
        			        	// The failure report goes to Unity at most once until
        			        	// tounityserver sets it again.
        			        	if(consumeFailureReportsLeft==1) {
        			        		consumeFailureReportsLeft=0;
        			        		// Sends "orderId,code" to Unity, for example "9001,6" for a
        			        		// consume that returned code 6.
        			        		UnityPlayer.UnitySendMessage("game_main", "consumePurchase", mOrderId + "," + response);

        			        	}
            			    }
        			    }
            	);
            }

        }
    }
	
    
    // Consume the last purchase sent to Unity.
	void m_toConsumePurchase() {
		// Does nothing until tounityserver has stored a purchase or after a successful consume
		// cleared it.
		if (m_purchase != null) {
			toConsumeItem(m_purchase);
		}
	}
  
  
	// Pay done. Report the purchase to AppsFlyer.
	void pay_done(int priceCents) {
		Map<String, Object> eventValues = new HashMap<String, Object>();
        // The price comes in cents, so 499 becomes 4.99 as a float.
        eventValues.put("af_revenue", priceCents * 0.01F);
        eventValues.put("af_content_type", "normal");
        eventValues.put("af_content_id", m_pay_id);
        eventValues.put("af_currency", "USD");

        // The event is named "PURCHASE_OK" and always reports the currency as USD.
        AppsFlyerLib.getInstance().logEvent(m_act.getApplicationContext(), "PURCHASE_OK", eventValues);
	}

    // start connection to billing manager.
	private void startServiceConnection(final Runnable executeOnSuccess, final boolean isAgain) {
        // Connects to the Play billing service; the result arrives later in
        // onBillingSetupFinished, not as a return value.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int responseCode = result.getResponseCode();
                final String responseStr = getBillingResponseCode(responseCode, "startServiceConnection() finished code: ");
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                	m_act.log_d(responseStr);
                    // The runnable runs only after setup succeeds, so it can rely on a live
                    // connection.
                    mIsConnectGoogle = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    m_act.log_e(responseStr);
                	// isAgain is true for the reconnect from purchaseReady, so only that retry
                	// shows a toast on failure.
                	if (isAgain) {
                		m_act.toasts("BILLING UNAVAILABLE");
                	}
                	m_act.loading(false);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {

                // Clearing the flag makes the next purchaseReady start a new connection.
                mIsConnectGoogle = false;
            }
        });
    }
	
	
    // Get text description of billing result by code.
    private String getBillingResponseCode(int code, String header) {
    	// Maps a billing code to its constant name for logs and toasts, prefixed by header.
    	String ret = "";
    	switch(code) {
	    	case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
	    		ret = "SERVICE_TIMEOUT";
	    		break;
	    	case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
	    		ret = "FEATURE_NOT_SUPPORTED";
	    		break;
	    	case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				ret = "SERVICE_DISCONNECTED";
				break;
	    	case BillingClient.BillingResponseCode.OK:
	    		ret = "OK";
	    		break;
	    	case BillingClient.BillingResponseCode.USER_CANCELED:
	    		ret = "USER_CANCELED";
	    		break;
	    	case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
	    		ret = "SERVICE_UNAVAILABLE";
	    		break;
	    	case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
	    		ret = "BILLING_UNAVAILABLE";
	    		break;
	    	case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
	    		ret = "ITEM_UNAVAILABLE";
				break;
	    	case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
	    		ret = "DEVELOPER_ERROR";
				break;
	    	case BillingClient.BillingResponseCode.ERROR:
	    		ret = "ERROR";
				break;
	    	case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
	    		ret = "ITEM_ALREADY_OWNED";
				break;
	    	case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
	    		ret = "ITEM_NOT_OWNED";
				break;
			default:
				// An unlisted code is written as its number, so code 99 with header "x: " yields
				// "x: 99".
				ret = ret + code;
				break;
    	}
    	return header + ret;
    }
    
    /**
     * Maps a billing code to a localized message from string resources; OK and unlisted codes give
     * an empty string.
     */
    private String getResponseDesc(int code) {
        String ret = "";
        switch(code) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                ret = m_act.getText(R.string.SERVICE_TIMEOUT).toString();
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                ret = m_act.getText(R.string.FEATURE_NOT_SUPPORTED).toString();
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                ret = m_act.getText(R.string.SERVICE_DISCONNECTED).toString();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                ret = m_act.getText(R.string.USER_CANCELED).toString();
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                ret = m_act.getText(R.string.SERVICE_UNAVAILABLE).toString();
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                ret = m_act.getText(R.string.BILLING_UNAVAILABLE).toString();
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                ret = m_act.getText(R.string.ITEM_UNAVAILABLE).toString();
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                ret = m_act.getText(R.string.DEVELOPER_ERROR).toString();
                break;
            case BillingClient.BillingResponseCode.ERROR:
                ret = m_act.getText(R.string.ERROR).toString();
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                ret = m_act.getText(R.string.ITEM_ALREADY_OWNED).toString();
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                ret = m_act.getText(R.string.ITEM_NOT_OWNED).toString();
                break;
        }
        return ret;
    }	
};
