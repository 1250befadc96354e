// Stand-in for the 360 game SDK's screen (a sign-in and billing service, not rebuilt): a plain Activity.
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
