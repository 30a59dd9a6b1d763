/*
 * Declares three Compose alert dialogs that gather a choice or a value and hand it back through
 * callbacks. The simulation dialog passes a tapped scenario to onRunScenario. The forwarding
 * dialog turns a typed number into a dial string and opens the phone dialer with it. The server
 * dialog edits a URL and passes it to onSaveUrl. None of them holds a visibility flag, so a dialog
 * closes only when the caller stops composing it after onDismiss runs. Typed text lives in
 * remembered local state and is lost whenever the dialog leaves composition.
 */
package com.mirelio.aicallassistant.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirelio.aicallassistant.BuildConfig
import com.mirelio.aicallassistant.data.SimulationScenario
import com.mirelio.aicallassistant.ui.theme.BrandPrimary
import com.mirelio.aicallassistant.ui.theme.BrandSecondary
import com.mirelio.aicallassistant.ui.theme.DarkBackground
import com.mirelio.aicallassistant.ui.theme.DarkSurface
import com.mirelio.aicallassistant.ui.theme.DarkSurfaceVariant
import com.mirelio.aicallassistant.ui.theme.StatusGreen
import com.mirelio.aicallassistant.ui.theme.TextSecondary

/**
 * Shows a fixed list of test scenarios. Tapping one starts it and closes the dialog in one step.
 * While isSimulating is true the list still renders, but every entry ignores taps.
 */
@Composable
fun SimulationDialog(
    isSimulating: Boolean,
    onDismiss: () -> Unit,
    onRunScenario: (SimulationScenario) -> Unit
) {
    // The list is built once per time the dialog enters composition, not on every recomposition.
    // Each scenario opens with an answer to the recording question, and its subtitle states the
    // consent outcome it is labelled with. The other utterances carry the inquiry in the
    // scenario's language code.
    val scenarios = remember {
        listOf(
            SimulationScenario(
                title = "🌐 Acme Website Inquiry (English)",
                subtitle = "Consent GRANTED • Inquires about custom website",
                callerNumber = "+919876543210",
                language = "en",
                utterances = listOf(
                    "Yes, I agree to recording this conversation.",
                    "Hello, I am looking for a website for my retail shop through Acme Web Services.",
                    "My name is Amit. Can Kiran call me back this evening with a consultation?"
                )
            ),
            SimulationScenario(
                title = "🎓 B.Tech Project Consultation (Telugu)",
                subtitle = "సమ్మతి ఇవ్వబడింది • AI & Python Project Discussion",
                callerNumber = "+919000012345",
                language = "te",
                utterances = listOf(
                    "సరేనండి, రికార్డింగ్ చేసుకోవచ్చు.",
                    "నమస్తే అండి, కాలేజ్ B.Tech ప్రాజెక్ట్ గైడెన్స్ కోసం కిరణ్ గారిని కలవాలనుకుంటున్నాను.",
                    "నా పేరు సురేష్. ఆయన ఎప్పుడు అందుబాటులో ఉంటారో చెప్పగలరా?"
                )
            ),
            SimulationScenario(
                title = "🛍️ E-Commerce Store Inquiry (Hindi)",
                subtitle = "Consent DECLINED • Zero audio stored on disk",
                callerNumber = "+919123456789",
                language = "hi",
                utterances = listOf(
                    "नहीं, मुझे रिकॉर्डिंग नहीं चाहिए।",
                    "नमस्ते, मुझे अपने नए क्लोदिंग ब्रांड के लिए ऑनलाइन ई-कॉमर्स स्टोर बनवाना है।",
                    "मेरा नाम राहुल है, क्या मुझे कोटेशन मिल सकती है?"
                )
            ),
            SimulationScenario(
                title = "🚨 Server Outage Alert (Emergency)",
                subtitle = "EMERGENCY priority • Immediate callback notification",
                callerNumber = "+919999000111",
                language = "en",
                utterances = listOf(
                    "Yes, record this urgent notice.",
                    "Emergency alert: The production PostgreSQL database has high latency and orders are failing.",
                    "Please have Kiran check Slack immediately!"
                )
            )
        )
    }

    // Only a single "Close" button is supplied, as the confirm slot. It does nothing but dismiss,
    // so no scenario runs unless a card is tapped.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close", color = Color.Gray)
            }
        },
        title = {
            Text(
                text = "🧪 Run Demo Simulation",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "Select a realistic test call scenario to run through the full AI receptionist pipeline:",
                    color = TextSecondary,
                    fontSize = 12.sp
                )
                // Each scenario becomes a rounded card. The modifier order matters: clip comes
                // before background and clickable, so the fill and the touch ripple stay inside
                // the 12 dp corners. Padding comes last, so the whole card, padding included, is
                // the touch target.
                scenarios.forEach { scenario ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(DarkBackground)
                            .border(1.dp, DarkSurfaceVariant, RoundedCornerShape(12.dp))
                            .clickable(
                                enabled = !isSimulating,
                                onClick = {
                                    onRunScenario(scenario)
                                    onDismiss()
                                }
                            )
                            .padding(12.dp)
                    ) {
                        // The title and the subtitle stack with a fixed 2 dp gap. Long titles wrap
                        // inside the card rather than widening it.
                        Column(verticalArrangement = Arrangement.Top) {
                            Text(
                                text = scenario.title,
                                color = BrandPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = scenario.subtitle,
                                color = TextSecondary,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
        },
        containerColor = DarkSurface
    )
}

/**
 * Lets the user type a number, previews the resulting forwarding code, and opens the dialer
 * prefilled with that code. The call itself still has to be placed by the user from the dialer.
 */
@Composable
fun ForwardingDialog(
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The number is held as free text with no format check. Whatever is typed, including spaces or
    // an empty value, goes straight into the code template. It resets to this default each time
    // the dialog is shown again.
    var exoPhone by remember { mutableStateOf("08000000000") } // default ExoPhone

    // The dial action wraps the typed number in the same template the preview shows. That text is
    // then passed through Uri.encode before being placed in a tel: URI. Encoding turns '#' into
    // %23, which is needed because a bare '#' would begin a URI fragment and be cut from the
    // number. For example, "123" becomes "*004*123%23", and the intent data is "tel:*004*123%23".
    // The '*' characters are left as they are.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val ussdCode = Uri.encode("*004*$exoPhone#")
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$ussdCode"))
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is involved. The dialog is dismissed only after the activity
                        // starts successfully.
                        context.startActivity(intent)
                        onDismiss()
                    } catch (_: ActivityNotFoundException) {
                        // If no app handles the dial intent, a short toast is shown and onDismiss
                        // is not called. The dialog stays open so the user can cancel or try
                        // again.
                        Toast.makeText(context, "No dialer app found", Toast.LENGTH_SHORT).show()
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = BrandSecondary)
            ) {
                Text("Activate Busy & Unanswered Forwarding", color = DarkBackground, fontSize = 12.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = Color.Gray)
            }
        },
        title = {
            Text(
                text = "⚙️ Configure Call Forwarding",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "When your phone is busy or unanswered, Vi will forward calls to your AI receptionist virtual number (ExoPhone).",
                    color = Color(0xFFCBD5E1),
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )

                // Every keystroke updates exoPhone, which recomposes the preview below. The dial
                // button always reads the latest text at the moment it is clicked.
                OutlinedTextField(
                    value = exoPhone,
                    onValueChange = { exoPhone = it },
                    label = { Text("ExoPhone Virtual Number", fontSize = 11.sp) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = BrandPrimary,
                        unfocusedBorderColor = DarkSurfaceVariant
                    )
                )

                // This block is display only. It shows the code that will be sent to the dialer
                // and the deactivation code the dialog labels, and nothing in it can be tapped.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(DarkBackground)
                        .padding(12.dp)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = "Conditional Forwarding USSD Code:",
                            color = Color(0xFF64748B),
                            fontSize = 11.sp
                        )
                        // The preview uses the same template as the dial action but unencoded, so
                        // it shows what the user will see in the dialer. An empty field shows
                        // "*004*#".
                        Text(
                            text = "*004*$exoPhone#",
                            color = BrandPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The deactivation code is shown as text only. No button in this dialog
                        // dials it, so the user has to enter it manually.
                        Text(
                            text = "Deactivation Code: ##004#",
                            color = TextSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        },
        containerColor = DarkSurface
    )
}

/**
 * Edits a backend base URL, starting from currentUrl. The value is committed through onSaveUrl
 * only when Save is pressed; Cancel and outside taps discard the edit.
 */
@Composable
fun ServerSettingsDialog(
    currentUrl: String,
    onDismiss: () -> Unit,
    onSaveUrl: (String) -> Unit
) {
    // The state is seeded from currentUrl when the dialog first enters composition. Because
    // remember has no key, a later change to currentUrl while the dialog is open does not replace
    // what is in the field.
    var urlInput by remember { mutableStateOf(currentUrl) }

    // Save calls onSaveUrl before onDismiss, so the caller has the new value before it tears the
    // dialog down. The text is passed exactly as typed, with no trimming or format check.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onSaveUrl(urlInput)
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = BrandSecondary)
            ) {
                Text("Save Backend Endpoint", color = DarkBackground)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = Color.Gray)
            }
        },
        title = {
            Text(
                text = "🌐 Dashboard Backend Network Bridge",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "Set the FastAPI base URL to connect the dashboard to your running server:",
                    color = TextSecondary,
                    fontSize = 12.sp
                )

                // The single-line field is the only source of the saved value. The preset chips
                // below write into it rather than saving directly.
                OutlinedTextField(
                    value = urlInput,
                    onValueChange = { urlInput = it },
                    label = { Text("Backend URL Address", fontSize = 11.sp) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = BrandPrimary,
                        unfocusedBorderColor = DarkSurfaceVariant
                    )
                )

                Text(
                    text = "Quick Presets:",
                    color = Color(0xFF64748B),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // This preset fills the field with the API_BASE_URL value that the build
                        // configuration bakes into the app. The user can still edit it before
                        // saving.
                        SuggestionChip(
                            onClick = { urlInput = BuildConfig.API_BASE_URL },
                            label = { Text("Laptop Wi-Fi (10.136.*)", fontSize = 10.sp) },
                            colors = SuggestionChipDefaults.suggestionChipColors(
                                labelColor = StatusGreen
                            )
                        )
                        // This preset fills the field with a fixed local address including port
                        // 8000 and a trailing slash. Like the other chip, it only changes the
                        // field until Save is pressed.
                        SuggestionChip(
                            onClick = { urlInput = "http://10.0.2.2:8000/" },
                            label = { Text("Emulator Loopback (10.0.2.2)", fontSize = 10.sp) },
                            colors = SuggestionChipDefaults.suggestionChipColors(
                                labelColor = BrandPrimary
                            )
                        )
                    }

                    // The tip is static guidance text and has no effect on the field or on what is
                    // saved.
                    Text(
                        text = "Tip: Connect phone to same Wi-Fi as PC (10.136.201.17:8000), or deploy backend to cloud (Render/Railway) for 24/7 public access.",
                        color = Color(0xFF64748B),
                        fontSize = 11.sp
                    )
                }
            }
        },
        containerColor = DarkSurface
    )
}
