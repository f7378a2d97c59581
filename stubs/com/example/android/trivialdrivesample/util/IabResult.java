// Part of the small working replacement of the in-app billing helper: the outcome of a billing operation.
package com.example.android.trivialdrivesample.util;

public class IabResult
{
    private static final String[] DESCRIPTIONS = { "0:OK", "1:User Canceled", "2:Unknown", "3:Billing Unavailable",
        "4:Item unavailable", "5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned" };

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        // Negative helper codes such as -1005 read "Unknown IAB Helper Error" here, while the real
        // helper gives each its own name.
        final String description = response >= 0 && response < DESCRIPTIONS.length
            ? DESCRIPTIONS[response] : response + ":Unknown IAB Helper Error";
        mMessage = message + " (response: " + description + ")";
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + mMessage; }
}
