/*
 * Point-purchase screen. Tapping a row of the buy_point label list asks InAppBilling to buy the
 * product id at the same index of the buy_product array. The result comes back to
 * onPurchaseFinished, which logs it and shows a toast.
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;
import com.rennovan.lip.R;
import com.rennovan.lip.util.DLog;

/**
 * 포인트 구매 (유료). 상품을 누르면 앱스토어 결제를 요청한다.
 */
public class BuyActivity extends Activity implements InAppBilling.PurchaseListener {

	private static final String DEBUG_TAG = "##BuyActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buy);

		// The two string arrays are matched by position: row n of buy_point buys products[n], so
		// both arrays must keep the same order and length.
		final String[] products = getResources().getStringArray(R.array.buy_product);
		ListView buy_list = (ListView) findViewById(R.id.buy_list);
		buy_list.setAdapter(ArrayAdapter.createFromResource(this, R.array.buy_point, android.R.layout.simple_list_item_1));
		buy_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This activity is both the calling activity and the listener, so the result comes
				// back to onPurchaseFinished below.
				InAppBilling.purchase(BuyActivity.this, products[position], BuyActivity.this);
			}
		});
	}

	@Override
	public void onPurchaseFinished(String productId, boolean paid) {
		DLog.d(DEBUG_TAG, "purchase " + productId + " : " + paid);
		// Only a toast is shown here; nothing in this class records the purchase.
		if (paid) {
			Toast.makeText(this, "구매가 완료되었습니다.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "결제가 완료되지 않았습니다.", Toast.LENGTH_SHORT).show();
		}
	}
}
