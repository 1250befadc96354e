// Stand-in for the T store IAP library (billing, not rebuilt): a type its listener names.
package com.feelingk.iap.net;

public class ItemUse {
}
