package com.solderel.devicenative;

import android.content.Intent;

/**
 * One-shot handler that MainActivity calls with the result of the activity started under its
 * request code.
 */
public interface IActivityResultHandler
{
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
