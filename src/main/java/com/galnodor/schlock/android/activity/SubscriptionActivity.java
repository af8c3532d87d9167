/*
 * Lists in-app subscription products fetched from the server and lets the user buy one through the
 * billing service or go on to redeem a token. onCreate binds the billing service and registers a
 * PurchaseObserver; the list is loaded only after the observer's onBillingSupported callback
 * reports true, which starts GetSubscriptionsTask. That task stores the server's "withholding"
 * value in shared preferences, and onPostExecute compares it with the days left before the stored
 * "expired" time to decide between the list and a "no subscriptions" view. Successful purchases
 * and purchase-state changes trigger ArchiveUpdater.update.
 */
package com.galnodor.schlock.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.billing.BasePurchaseObserver;
import com.galnodor.schlock.android.billing.BillingService;
import com.galnodor.schlock.android.billing.Consts;
import com.galnodor.schlock.android.billing.ResponseHandler;
import com.galnodor.schlock.android.util.ArchiveUpdater;
import com.galnodor.schlock.android.util.Constants;
import com.galnodor.schlock.android.util.HttpUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferences are shared with the background task: "withholding" is written there and read back on
 * the UI thread, while "expired" comes from SubscriptionTokenActivity.
 */
public class SubscriptionActivity extends Activity {
	private SharedPreferences.Editor mEditor;
	private SharedPreferences mPrefs;
	
	private ListView mList;
	private View mSpinner, mNoSubs;
	
	private Handler mHandler;
	private PurchaseObserver mPurchaseObserver;
	private BillingService mBillingService;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription);
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mPrefs.edit();
	
        mList = (ListView) findViewById(R.id.SubscriptionList);
        mSpinner = findViewById(R.id.SpinnerLayout);
        mNoSubs = findViewById(R.id.NoSubscriptions);
        
        View footer;
        LayoutInflater inflater = LayoutInflater.from(this);
        // The footer is added before any adapter is set; GetSubscriptionsTask supplies the adapter
        // later, so the "redeem token" row shows even while the list is loading.
        footer = inflater.inflate(android.R.layout.simple_list_item_1, mList, false);
		((TextView) footer.findViewById(android.R.id.text1)).setText(R.string.redeem_token);
		mList.addFooterView(footer);
        
        // Create handler for in app billing.
        mHandler = new Handler();
        mPurchaseObserver = new PurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        // The observer must be registered before checkBillingSupported, because the
        // supported/unsupported answer is delivered back through it and that is what starts
        // loading the list.
        ResponseHandler.register(mPurchaseObserver);
        
	    if (!mBillingService.checkBillingSupported()) {
    		showBillingNotSupportedDialog();
    	}
    }
    
    @Override
    protected void onDestroy() {
        // Unbind from in app billing service.
    	mBillingService.unbind();
        super.onDestroy();
    }

	@Override
    protected void onResume() {
        super.onResume();
 
        // An account (stored under "email") is needed; the user either goes to AccountActivity or
        // this screen closes, and the check runs again on every resume.
        if (!mPrefs.contains("email")) {
        	new AlertDialog.Builder(this)
        		.setTitle(R.string.account_required)
            	.setMessage(R.string.account_required_description)
            	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
        				startActivity(new Intent(SubscriptionActivity.this, AccountActivity.class));
        			}
        		})
        		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
        				finish();
        			}
        		}).create().show();
        }
        
        // Set onClick listener.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The listview footer item returns null.  Catch it.
				Subscription sub = (Subscription) adapterView.getItemAtPosition(position);
				if (sub == null) {
					startActivity(new Intent(SubscriptionActivity.this, SubscriptionTokenActivity.class));
				}
				else {
			    	// A false return means the purchase request could not be sent, which is
			    	// reported the same way as unsupported billing.
			    	if (!mBillingService.requestPurchase(sub.Code, sub.Description)) {
			    		showBillingNotSupportedDialog();
			    	}
				}
			}
        });
    }
	
	private void showBillingNotSupportedDialog() {
		new AlertDialog.Builder(this)
    		.setTitle(R.string.warning)
        	.setIcon(android.R.drawable.stat_sys_warning)
        	.setMessage(R.string.billing_not_supported_message)
        	.setCancelable(false)
    		.setPositiveButton(android.R.string.ok, null)
        	.create().show();
	}
    
    private class PurchaseObserver extends BasePurchaseObserver {        
    	public PurchaseObserver(Handler handler) {
            super(SubscriptionActivity.this, handler);
        }

    	@Override
        public void onBillingSupported(final boolean supported) {
        	if (supported) {
        		// Populate the subscription list only once we know that billing is supported.
        		new GetSubscriptionsTask().execute();
        	}
        	else {
        		showBillingNotSupportedDialog();
        	}
        }
    
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                long purchaseTime, String developerPayload) {
        	// Not interested in an update if it hasn't been purchased.
        	if (purchaseState == Consts.PurchaseState.PURCHASED) {
        		// Only PURCHASED states reload archives; other states are ignored here.
        		ArchiveUpdater.update(SubscriptionActivity.this);
        	}
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        	// Show the purchase result; reload archives on success.
        	AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionActivity.this);
        	// Every outcome shows one non-cancelable OK dialog; only RESULT_OK also reloads
        	// archives.
        	builder.setCancelable(false).setPositiveButton(android.R.string.ok, null);
        	if (responseCode == Consts.ResponseCode.RESULT_OK) {
        		builder.setTitle(R.string.purchased).setMessage(R.string.purchase_success);
        		ArchiveUpdater.update(SubscriptionActivity.this);
        	}
        	else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
        		builder.setTitle(R.string.warning).setIcon(android.R.drawable.stat_sys_warning)
        			.setMessage(R.string.user_cancelled);
        	}
        	else {
        		builder.setTitle(R.string.error).setIcon(android.R.drawable.stat_sys_warning)
        			.setMessage(R.string.purchase_error);
        	}
        	builder.create().show();
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
        	// Nothing to do here.
        }
    }

    private class GetSubscriptionsTask extends AsyncTask<Void, Void, ArrayList<Subscription>> {
		@Override
		protected ArrayList<Subscription> doInBackground(Void... unused) {
			// Get products & prices from the server.
			ArrayList<Subscription> subs = new ArrayList<Subscription>();
			// The JSON fetch runs off the UI thread; the result feeds both the product list and
			// the "withholding" preference.
			JSONObject result = HttpUtil.getJSON(SubscriptionActivity.this,
					"https://comics.example/subscribe_available_json.php",
					null);
			try {
				// Store withholding days for the check in onPostExecute.
				mEditor.putInt("withholding", result.getInt("withholding"));
				// The commit happens in the background thread before onPostExecute runs, so the
				// later read of "withholding" sees this value.
				mEditor.commit();

				JSONArray subsJson = result.getJSONArray("products");
				for (int i = 0; i < subsJson.length(); i++) {
					JSONObject subJson = subsJson.getJSONObject(i);
					Subscription sub = new Subscription();
					sub.Description = subJson.getString("description");
					sub.Code = subJson.getString("code");
					// The price is read as an int and widened to the float field.
					sub.Price = subJson.getInt("price");
					sub.Currency = subJson.getString("currency");
					subs.add(sub);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			return subs;
		}
    	
		@Override
		protected void onPostExecute(ArrayList<Subscription> result) {
			// If there are no withheld comics in the new subscription period, put up a message
			// indicating that there's nothing available for purchase.
			long expiry = mPrefs.getLong("expired", 0);
			int withheld = mPrefs.getInt("withholding", 0);
			Date now = new Date();
			// Integer division truncates, e.g. an expiry 10.5 days away gives 10 days remaining.
			int days_remaining = (int) ((expiry - now.getTime()) / Constants.MILLISECONDS_PER_DAY);
	    	// With 10 days remaining and withholding 7, 7 < 10 hides the list and shows the "no
	    	// subscriptions" view; with withholding 14 the list is shown.
	    	if (withheld < days_remaining) {
	    		mSpinner.setVisibility(View.GONE);
	    		mNoSubs.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		mList.setAdapter(new SubscriptionAdapter(result));
	    		mSpinner.setVisibility(View.GONE);
	    	}
		}
    }
    
    /**
     * One product row parsed from the server's "products" array; Code is the item id passed to
     * requestPurchase and Description is the text shown.
     */
    private static class Subscription {
    	public String Description;
    	public String Code;
    	public float Price;
    	public String Currency;
    }
    
    private class SubscriptionAdapter extends BaseAdapter {	
    	private ArrayList<Subscription> mList;
    	private LayoutInflater mInflater;

		public SubscriptionAdapter(ArrayList<Subscription> list) {
			mList = list;
			mInflater = LayoutInflater.from(SubscriptionActivity.this);
		}
		
		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * simple_list_item_1's root is the text1 TextView, so returning the found view returns the
		 * whole row, and a recycled row is reused as is.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Subscription sub = mList.get(position);
			View output = convertView;
			if (output == null) {
				output = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			TextView view = ((TextView) output.findViewById(android.R.id.text1));
			view.setText(sub.Description);

			return view;
		}
    }
}
