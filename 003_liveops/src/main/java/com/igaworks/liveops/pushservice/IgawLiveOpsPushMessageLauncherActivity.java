/*
 * Trampoline activity started from a push notification: it routes the intent's deep-link extras to
 * a target and then finishes itself. A non-empty deepLinkUrl takes priority over deepLink. An http
 * or https URL opens with ACTION_VIEW, and any other scheme opens with ACTION_VIEW plus
 * CATEGORY_BROWSABLE. A deepLink that parses as JSON goes to the Unity listener on PushServiceImpl
 * when one is set, or into PushServiceImpl.jsonPayload otherwise. The app's launch activity is
 * then opened. Text that fails to parse as JSON is opened as a scheme URI. Failed launches and the
 * no-link case fall back to the app's launch intent with CLEAR_TOP and SINGLE_TOP.
 */
package com.igaworks.liveops.pushservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.utils.LiveOpsLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class IgawLiveOpsPushMessageLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LiveOps is resumed before routing. The initial intent is passed through onNewIntent so
        // the first launch and later deliveries share ParseIntent.
        IgawLiveOps.resume(getApplicationContext());
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ParseIntent(this, intent);
    }

    /**
     * Only one target is started per intent. For example, with both extras set, only deepLinkUrl
     * is used and deepLink is ignored.
     */
    private void ParseIntent(Context ctx, Intent intent) {
        String deepLinkStr = intent.getStringExtra("com.igaworks.liveops.deepLink");
        String deepLinkUrl = intent.getStringExtra("com.igaworks.liveops.deepLinkUrl");

        try {
            // If exists deeplink URL, ignore deeplink Schema
            if (deepLinkUrl != null && !deepLinkUrl.equals("")) {
                // Any failure to start the view intent falls back to the app's launch intent, for
                // example when no activity handles the URI. The tap therefore still opens the app.
                if (deepLinkUrl.startsWith("http://") || deepLinkUrl.startsWith("https://")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(deepLinkUrl));
                        ctx.startActivity(i);
                    } catch (Exception e) {
                        Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink URL : " + deepLinkUrl + " >> Error: " + e.getMessage().toString());

                        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        ctx.startActivity(i);
                    }
                } else {
                    try {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setData(Uri.parse(deepLinkUrl));
                        ctx.startActivity(i);
                    } catch (Exception e) {
                        Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink Schema: " + deepLinkUrl + " >> Error: " + e.getMessage().toString());

                        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        ctx.startActivity(i);
                    }
                }
            } else if (deepLinkStr != null && !deepLinkStr.equals("")) {
                try {
                    JSONObject json = new JSONObject(deepLinkStr);
                    if (PushServiceImpl.mLiveOpsJsonDeeplinkPayloadForUnity != null && json != null) {
                        try {
                            final String payload = json.toString();
                            LiveOpsLogger.logging(ctx, "LiveOps", "Deeplink: JSON type >> " + payload, LiveOpsLogger.LOG_D, true);

                            // The Unity listener is invoked on the UI thread with the JSON
                            // re-serialized by org.json, not the raw extra.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PushServiceImpl.mLiveOpsJsonDeeplinkPayloadForUnity.onPushReceived(payload);
                                }
                            });
                        } catch (Exception e) {

                        }
                    } else {
                        PushServiceImpl.jsonPayload = json.toString();
                    }

                    LiveOpsLogger.logging(ctx, "LiveOps", "Deeplink: JSON type >> Forward to LAUNCHER activity", LiveOpsLogger.LOG_D, true);

                    Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                    // The launch activity receives the raw deepLink string as an extra in both the
                    // listener and the stored-payload cases.
                    i.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ctx.startActivity(i);
                } catch (JSONException e) {
                    Log.d("LiveOps", "Deeplink schema: " + deepLinkStr);

                    try {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setData(Uri.parse(deepLinkStr));
                        ctx.startActivity(i);
                    } catch (Exception e2) {
                        Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink Schema: " + deepLinkStr + " >> Error: " + e.getMessage().toString());

                        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        ctx.startActivity(i);
                    }
                }
            } else {
                // With neither extra set, the app is simply opened. The deepLink extra passed
                // along here is null or "".
                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                i.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ctx.startActivity(i);
            }
        } catch (Exception e) {
            // Any exception that escapes the branches, including one from a fallback launch, is
            // only logged.
            Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity Error: " + e.getMessage().toString());
        }

        // finish runs after every branch, including the outer catch, so this activity never stays
        // on screen.
        IgawLiveOpsPushMessageLauncherActivity.this.finish();
    }
}
