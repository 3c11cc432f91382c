package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the store app's buy screen, which the billing stand-in's buy intent opens. It asks
 * InAppBillingServiceStandIn for the outcome (unpaid: canceled) and returns it as the activity
 * result at once.
 */
public class PurchaseScreenStandIn extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        InAppBillingServiceStandIn service = InAppBillingServiceStandIn.current();
        Bundle answer;
        if (service != null) {
            answer = service.purchase(request.getStringExtra(InAppBillingServiceStandIn.EXTRA_PACKAGE),
                    request.getStringExtra(InAppBillingServiceStandIn.EXTRA_SKU),
                    request.getStringExtra(InAppBillingServiceStandIn.EXTRA_TYPE),
                    request.getStringExtra(InAppBillingServiceStandIn.EXTRA_PAYLOAD));
        }
        else {
            answer = new Bundle();
            answer.putInt("RESPONSE_CODE", InAppBillingServiceStandIn.RESULT_USER_CANCELED);
        }
        Intent result = new Intent();
        result.putExtras(answer);
        setResult(answer.getInt("RESPONSE_CODE") == InAppBillingServiceStandIn.RESULT_OK ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }
}
