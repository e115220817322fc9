package com.calnovia.jaguar;

import android.support.v7.app.AppCompatActivity;

/**
 * Named by ReceiptFragment, which builds an intent for it but shares through the system share
 * sheet instead, so nothing starts it.
 */
public class SocialSharingActivity extends AppCompatActivity {
}
