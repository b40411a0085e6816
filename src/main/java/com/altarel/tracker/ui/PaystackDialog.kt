/*
 * Lets the user pick a plan and then pay for it in a full-screen WebView that runs the Paystack
 * inline checkout script. PayPlanDialog keeps the chosen plan in Compose state. While that is null
 * it shows the plan list, and once it is set it switches to PaystackCheckout. PaystackCheckout
 * builds an HTML page with the e-mail, amount and reference filled in, and loads it into a
 * WebView. That WebView exposes an "Android" JavaScript bridge whose paid and closed calls are
 * posted back to the view and become onPaid or onCancel. onPaid passes the plan and the Paystack
 * reference to the view model, then dismisses.
 */
package com.altarel.tracker.ui

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.UiState
import com.altarel.tracker.data.Plan

// Publishable key, embedded in the checkout page.
private const val PAYSTACK_PUBLIC_KEY = "YOUR_PAYSTACK_PUBLIC_KEY"

/** Plan picker, then an in-app Paystack checkout (M-Pesa / card). Success is reported to the view model. */
@Composable
fun PayPlanDialog(state: UiState, model: AppViewModel, onDismiss: () -> Unit) {
    // The selection survives recomposition through remember but resets if this dialog leaves
    // composition; null means the picker is showing.
    var plan by remember { mutableStateOf<Plan?>(null) }
    // Copied into a local val so the null check smart-casts it in the else branch, which a
    // delegated var does not allow.
    val chosen = plan

    if (chosen == null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
            title = { Text("Choose a plan") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One button per Plan constant, in declaration order; tapping sets plan, and
                    // the recomposition swaps the picker for the checkout.
                    Plan.values().forEach { p ->
                        OutlinedButton(onClick = { plan = p }, modifier = Modifier.fillMaxWidth()) {
                            Text("${p.label}  -  KES ${p.priceKes}")
                        }
                    }
                    Text("Pay with M-Pesa or card.", color = Gray500, fontSize = 12.sp)
                }
            },
        )
    } else {
        // With no user or no e-mail, an empty string is passed to the checkout page.
        val email = state.user?.email ?: ""
        PaystackCheckout(
            email = email,
            plan = chosen,
            onPaid = { ref ->
                model.paymentSuccess(chosen, ref)
                onDismiss()
            },
            onCancel = onDismiss,
        )
    }
}

@Composable
private fun PaystackCheckout(
    email: String,
    plan: Plan,
    onPaid: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Built once per checkout from the clock in milliseconds, so recompositions reuse the same
    // reference; a reading of 123 gives PAYREF_123.
    val ref = remember { "PAYREF_${System.currentTimeMillis()}" }
    // Remembered without keys, so the page is built once and later changes to email or plan do not
    // rebuild it. The amount is sent in hundredths of a shilling, so a 500 KES plan becomes 50000.
    // The script waits 400 ms after load, then shows an offline message if the inline script never
    // defined PaystackPop.
    val html = remember {
        // Escape the e-mail so it cannot break out of the JavaScript string literal.
        val safeEmail = email.replace("\\", "\\\\").replace("'", "\\'")
        """
        <!doctype html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
        <style>body{font-family:sans-serif;background:#f3f4f6;display:flex;align-items:center;justify-content:center;height:100vh;margin:0;color:#374151}</style>
        <script src="https://js.paystack.co/v1/inline.js"></script></head>
        <body><div id="m">Opening secure payment...</div>
        <script>
        function start(){
          if(typeof PaystackPop==='undefined'){document.getElementById('m').innerText='No internet connection. Cancel and try again.';return;}
          var h=PaystackPop.setup({
            key:'$PAYSTACK_PUBLIC_KEY', email:'$safeEmail', amount:${plan.priceKes * 100}, currency:'KES', ref:'$ref',
            channels:['mobile_money','card'],
            metadata:{custom_fields:[{display_name:'Plan',variable_name:'plan_type',value:'${plan.id}'}]},
            callback:function(r){Android.paid(r.reference);},
            onClose:function(){Android.closed();}
          });
          h.openIframe();
        }
        window.onload=function(){setTimeout(start,400);};
        </script></body></html>
        """.trimIndent()
    }

    // Outside taps are ignored so a payment in progress is not dropped by accident, while the back
    // press still reaches onCancel; usePlatformDefaultWidth false lets the Surface fill the
    // screen.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title all leftover width, which pushes Cancel to the
                    // row's end.
                    Text("${plan.label} plan - KES ${plan.priceKes}", Modifier.weight(1f).padding(start = 8.dp),
                        fontWeight = FontWeight.Bold)
                    TextButton(onClick = onCancel) { Text("Cancel") }
                }
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // Without JavaScript neither the Paystack script nor the Android
                            // bridge calls would run.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.javaScriptCanOpenWindowsAutomatically = true
                            // A plain WebViewClient keeps page navigation inside this WebView
                            // instead of handing URLs to an outside browser.
                            webViewClient = WebViewClient()
                            addJavascriptInterface(object {
                                // Bridge methods are called off the UI thread, so post moves
                                // onPaid and onCancel onto the view's thread before they change
                                // Compose state or dismiss.
                                @JavascriptInterface fun paid(r: String) { post { onPaid(r) } }
                                @JavascriptInterface fun closed() { post { onCancel() } }
                            }, "Android")
                            // An https base URL gives the inline page a normal web origin rather
                            // than the opaque origin of a data URL.
                            loadDataWithBaseURL("https://checkout.example/", html, "text/html", "utf-8", null)
                        }
                    },
                )
            }
        }
    }
}
