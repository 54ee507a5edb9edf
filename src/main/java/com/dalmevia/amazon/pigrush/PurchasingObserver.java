/*
 * Connects the in-app purchasing SDK's callbacks to the Unity game. Each SDK callback logs its
 * response and passes it to its own AsyncTask, whose doInBackground reads the status. For a
 * confirmed purchase it sends PurchaseOrderConfirmed with the SKU to the Unity object
 * ManagerObject, and for a failed one it sends PurchaseOrderFailed with an empty string. The chain
 * starts when the SDK becomes available: a user-ID request follows, and once that succeeds the
 * user's stored offset drives a purchase-updates request that replays past receipts. The
 * currentUser field is the shared state: it names the per-user SharedPreferences file, and a
 * response for another user either switches it (purchases) or is dropped (updates).
 */
package com.dalmevia.amazon.pigrush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.mimera.Pigrush.PigrushActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.Set;

public class PurchasingObserver extends BasePurchasingObserver
{
    private static final String TAG = "Amazon-IAP";
    /**
     * Key read from the per-user preferences file to resume purchase updates; when it is absent
     * the code falls back to the beginning.
     */
    private static final String OFFSET = "offset";
    private final PigrushActivity baseActivity;
    /**
     * Null until a user-ID or purchase response sets it; it doubles as the preferences file name,
     * so every per-user read depends on it being set first.
     */
    private String currentUser;
 
    public PurchasingObserver(PigrushActivity activity)
    {
        super(activity);
        baseActivity = activity;
    }
    @Override
    public void onSdkAvailable(final boolean isSandboxMode)
    {
        Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        // Requesting the user ID first starts the whole chain, because the purchase-updates
        // request is only issued once currentUser is known.
        PurchasingManager.initiateGetUserIdRequest();
    }
    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse)
    {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        // The response is handed to a background task so this callback returns at once; the user
        // ID is stored there, not here.
        new GetUserIdAsyncTask().execute(getUserIdResponse);
    }
    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse)
    {
        Log.v(TAG, "onItemDataResponse recieved");
        Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
        new ItemDataAsyncTask().execute(itemDataResponse);
    }
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
    {
        Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        new PurchaseAsyncTask().execute(purchaseResponse);
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
        Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
    }

    /**
     * Called after each handled receipt, so the log shows type, SKU and subscription period
     * alongside the status lines.
     */
    private void printReceipt(final Receipt receipt)
    {
        Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
    }
    private String getCurrentUser()
    {
        return this.currentUser;
    }
    private void setCurrentUser(final String currentUser) {
        this.currentUser = currentUser;
    }
    /**
     * Each user gets a separate private preferences file named after currentUser, and the editor
     * below writes into that same file.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        return this.baseActivity.getSharedPreferences(this.currentUser, Context.MODE_PRIVATE);
    }
    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return this.getSharedPreferencesForCurrentUser().edit();
    }
    
    /**
     * doInBackground stores the user ID only on SUCCESSFUL and returns whether it did;
     * onPostExecute then runs on the UI thread and requests updates only on success.
     */
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>{

        @Override
        protected Boolean doInBackground(GetUserIdResponse... params) {
            final GetUserIdResponse response = params[0];
            if(response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
            {
            	
            	final String userId = response.getUserId();
            	// Must be set before onPostExecute runs, because that method names the preferences
            	// file from getCurrentUser().
            	setCurrentUser(userId);
            	return true;
            }
            else{
            	
                Log.v(TAG,"onGetUserIdResponse: Unable to get user ID.");
			    return false;
            }
        }
    	@Override
    	protected void onPostExecute(Boolean success){
    		super.onPostExecute(success);
    		if(success){
    			final SharedPreferences prefs = baseActivity.getApplicationContext().getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE);
                // With no saved offset, the default is BEGINNING's string form, which fromString
                // turns back into an Offset, so a first run asks for every past receipt.
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(prefs.getString(OFFSET, Offset.BEGINNING.toString())));
    		}
    	}
    }
    
    /**
     * Only logs item data; nothing is sent to Unity.
     */
    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void>{

 
        @Override
        protected Void doInBackground(ItemDataResponse... params) {
            final ItemDataResponse response = params[0];
            switch(response.getItemDataRequestStatus())
            {
            // There is no break here, so after the unavailable SKUs are logged the code falls
            // through to SUCCESSFUL and the available items are still listed.
            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                for (final String sku : response.getUnavailableSkus()) {
                    Log.v(TAG, "Unavailable SKU:" + sku);
                }
            case SUCCESSFUL:
            	Map<String,Item> items = response.getItemData();
            	for(String key : items.keySet()){
            		Item item = items.get(key);
            		Log.v(TAG,String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", item.getTitle(), item.getItemType(), item.getSku(), item.getPrice(), item.getDescription()));
            	}
                break;
            // FAILED and any other status are ignored.
            case FAILED:
                break;
            default:
                break;
            }
            return null;
    	}
    }

    /**
     * Turns one purchase result into a single Unity message and returns true for statuses that
     * count as success.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>{
        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
           	final PurchaseResponse response = params[0];
            final String userId = getCurrentUser();    
            // A response for a different user, including the case where currentUser is still null
            // (equals(null) is false), switches the current user and starts a fresh
            // purchase-updates request from that user's saved offset.
            if(!response.getUserId().equals(userId))
            {
            	//if different, set the current user, and initiate a purchase updates request
            	setCurrentUser(response.getUserId());
                final SharedPreferences prefs = baseActivity.getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE);
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(prefs.getString(OFFSET, Offset.BEGINNING.toString())));
            }
            boolean result;
            // The editor is fetched after the possible user switch, so it targets the file of the
            // user in the response.
            final SharedPreferences.Editor prefsEditor = getSharedPreferencesEditor();
            final Receipt rec;
            final String sku;
            switch(response.getPurchaseRequestStatus())
            {
                case SUCCESSFUL:
                    rec = response.getReceipt();
                    sku = rec.getSku();
                    
                    // Consumable and entitled items both confirm the SKU to Unity, while a
                    // subscription is only logged. The receipt is printed for all three.
                    switch(rec.getItemType())
                    {
                    case CONSUMABLE:
                    	Log.v(TAG, "SUCCESSFUL CONSUMABLE : " + sku);
                        UnityPlayer.UnitySendMessage("ManagerObject", "PurchaseOrderConfirmed", sku );
                        break;
                    case ENTITLED:
                    	Log.v(TAG, "SUCCESSFUL ENTITLED : " + sku);
                        UnityPlayer.UnitySendMessage("ManagerObject", "PurchaseOrderConfirmed", sku );
                        break;
                    case SUBSCRIPTION:
                    	Log.v(TAG, "SUCCESSFUL SUBSCRIPTION : " + sku);
                        break;
                    }
                    prefsEditor.commit();
                    printReceipt(response.getReceipt());
                    result = true;
                    break;
                // An item that is already owned sends the same confirmation as a new purchase, so
                // Unity handles both cases with one path.
                case ALREADY_ENTITLED:
                    rec = response.getReceipt();
                    sku = rec.getSku();
                	Log.v(TAG, "ALREADY_ENTITLED success: " + sku);
                	UnityPlayer.UnitySendMessage("ManagerObject", "PurchaseOrderConfirmed", sku );
                	result = true;
                	break;
                // No receipt is used for INVALID_SKU or FAILED, so Unity receives an empty string
                // in place of a SKU.
                case INVALID_SKU:
                	Log.v(TAG, "INVALID_SKU");
                	UnityPlayer.UnitySendMessage("ManagerObject", "PurchaseOrderFailed", "" );
                    result = false;
                	break;
                case FAILED:
                	Log.v(TAG, "FAILED");
                	UnityPlayer.UnitySendMessage("ManagerObject", "PurchaseOrderFailed", "" );
                    result = false;
                	break;
                // Other statuses return false and send nothing to Unity.
                default:
                    result = false;
                    break;
            }
            return result;
        }
    	
    	@Override
    	protected void onPostExecute(Boolean result){
    		super.onPostExecute(result);
    		if(result){
    			Log.v(TAG, "onPostExecute success");
    		}
    	}
    }
    
    /**
     * Replays the receipts the SDK reports for the current user and confirms each one to Unity.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
            final PurchaseUpdatesResponse response = params[0];
            // Updates for any user other than currentUser are dropped, with no message to Unity,
            // so this relies on the user ID having been stored first.
            if (!response.getUserId().equals(getCurrentUser())) {
                return false;
            }
            // Revoked SKUs are only logged and are not passed on to Unity.
            final Set<String> revokedSkus = response.getRevokedSkus();
            for (final String sku : revokedSkus) {
                Log.v(TAG, "PurchaseUpdates Revoked Sku:" + sku);
            }
            boolean result;
            switch (response.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                    // Each receipt produces its own message. For example, two entitled receipts
                    // and one consumable receipt give three PurchaseOrderConfirmed calls.
                    // Subscription receipts send nothing but are still printed.
                    for (final Receipt receipt : response.getReceipts()) {
                        String sku = receipt.getSku();
                    	switch (receipt.getItemType()) {
                    	case ENTITLED:
	                            Log.v(TAG, "PurchaseUpdates SUCCESSFUL ENTITLED : " + sku);
	                            UnityPlayer.UnitySendMessage("ManagerObject", "PurchaseOrderConfirmed", sku);
                            break;
	                    case CONSUMABLE:
                            Log.v(TAG, "PurchaseUpdates SUCCESSFUL CONSUMABLE : " + sku);
                            UnityPlayer.UnitySendMessage("ManagerObject", "PurchaseOrderConfirmed", sku);
	                        break;
	                    default:
	                        break; 
                    	}
                        printReceipt(receipt);
                    }
                    result = true;
                    break;
                // A failed update sends PurchaseOrderFailed with an empty string, the same message
                // as a failed purchase.
                case FAILED:
                    Log.v(TAG, "PurchaseUpdates FAILED");
                    UnityPlayer.UnitySendMessage("ManagerObject", "PurchaseOrderFailed", "" );
                    result = false;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
        }
    }

 
}
