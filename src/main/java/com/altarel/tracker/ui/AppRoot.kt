package com.altarel.tracker.ui

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.Reminders
import com.altarel.tracker.UiState
import com.altarel.tracker.data.Entry
import com.altarel.tracker.data.SubState

/** Start of the UI: a spinner until auth is checked, then sign-in or the app. */
@Composable
fun AppRoot(state: UiState, vm: AppViewModel) {
    val ctx = LocalContext.current
    // Each message is shown once, then cleared.
    LaunchedEffect(state.message) {
        val m = state.message
        if (m != null) {
            Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show()
            vm.toast(null)
        }
    }
    when {
        !state.authChecked -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        state.uid == null -> SignInScreen(state, vm)
        else -> MainScreen(state, vm)
    }
}

@Composable
private fun SignInScreen(s: UiState, vm: AppViewModel) {
    var creating by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The last error, kept on screen after the toast is gone.
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(s.message) { if (s.message != null) error = s.message }

    Surface(Modifier.fillMaxSize(), color = Gray50) {
        Column(
            Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Business Tracker", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Blue700)
            Text(if (creating) "Create your account" else "Sign in to continue", color = Gray500)
            if (creating) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
            OutlinedTextField(email, { email = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(password, { password = it }, label = { Text("Password") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            error?.let { Text(it, color = Red700, fontSize = 13.sp) }
            Button(
                enabled = !s.busy,
                onClick = {
                    error = null
                    when {
                        email.isBlank() || password.isBlank() -> error = "Enter your email and password."
                        creating && name.isBlank() -> error = "Enter your name."
                        creating -> vm.signUp(name, email, password)
                        else -> vm.signIn(email, password)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) { Text(if (creating) "Create Account" else "Sign In") }
            if (s.busy) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            if (!creating) {
                TextButton(onClick = {
                    error = null
                    if (email.isBlank()) error = "Enter your email first." else vm.resetPassword(email)
                }) { Text("Forgot password?") }
            }
            TextButton(onClick = { creating = !creating; error = null }) {
                Text(if (creating) "Have an account? Log in" else "New here? Register")
            }
        }
    }
}

@Composable
private fun MainScreen(s: UiState, vm: AppViewModel) {
    val ctx = LocalContext.current
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    var menu by remember { mutableStateOf(false) }
    var pay by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Open while true; editing holds the entry being changed, null for a new one.
    var entryOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Entry?>(null) }
    var remindersOn by remember { mutableStateOf(Reminders.enabled(ctx)) }
    val active = s.activeBiz

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        Reminders.markAsked(ctx)
        Reminders.schedule(ctx)
        remindersOn = Reminders.enabled(ctx)
    }
    // The notification permission is asked once; below Android 13 there is nothing to ask.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Reminders.askedPermission(ctx)) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else Reminders.schedule(ctx)
    }
    // The reminders compose their messages from this snapshot.
    LaunchedEffect(s.entries, s.receivables, s.user) { Reminders.saveSnapshot(ctx, s.entries, s.receivables, s.user) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(active?.name ?: "Business Tracker", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Text(s.sub.message, color = Gray500, fontSize = 11.sp)
                    }
                },
                actions = {
                    val badgeBg = when (s.sub.state) { SubState.PREMIUM -> Green700; SubState.TRIAL -> Blue700; SubState.EXPIRED -> Red700 }
                    Text(
                        s.sub.badge, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(badgeBg, RoundedCornerShape(4.dp)).clickable { pay = true }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                    IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Menu") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = { Text("Subscribe") }, onClick = { menu = false; pay = true })
                        if (active != null) {
                            DropdownMenuItem(text = { Text("Rename Business") }, onClick = { menu = false; renaming = true })
                            DropdownMenuItem(text = { Text("Delete Business") }, onClick = { menu = false; deleting = true })
                        }
                        DropdownMenuItem(
                            text = { Text("Daily Reminders") },
                            trailingIcon = { Checkbox(checked = remindersOn, onCheckedChange = null) },
                            onClick = {
                                val on = !remindersOn
                                // Turning them on without the permission asks for it again.
                                if (on && !Reminders.hasPermission(ctx)) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                Reminders.setEnabled(ctx, on)
                                remindersOn = Reminders.enabled(ctx)
                            }
                        )
                        DropdownMenuItem(text = { Text("Sign Out") }, onClick = { menu = false; vm.signOut() })
                    }
                }
            )
        },
        bottomBar = {
            if (s.sub.unlocked) {
                NavigationBar {
                    Tab.values().forEach { t ->
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = { tab = t },
                            icon = { Icon(t.icon, contentDescription = null) },
                            label = { Text(t.label) }
                        )
                    }
                }
            }
        },
        floatingActionButton = {
            if (s.sub.unlocked && active != null && (tab == Tab.HOME || tab == Tab.HISTORY)) {
                ExtendedFloatingActionButton(onClick = { editing = null; entryOpen = true }) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Text("Add Entry", modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            if (!s.sub.unlocked) {
                // The trial or plan has run out: only the plan picker is offered.
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(s.sub.message, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Red700, textAlign = TextAlign.Center)
                    Text("Choose a plan to keep recording your business.", color = Gray500, textAlign = TextAlign.Center)
                    Button(onClick = { pay = true }) { Text("Choose a Plan") }
                }
            } else when (tab) {
                Tab.HOME -> HomeTab(s, vm)
                Tab.CATALOG -> CatalogTab(s, vm)
                Tab.CREDIT -> CreditTab(s, vm)
                Tab.PORTFOLIO -> PortfolioTab(s)
                Tab.HISTORY -> HistoryTab(s, vm) { editing = it; entryOpen = true }
            }
        }
    }

    if (pay) PayPlanDialog(s, vm) { pay = false }
    if (entryOpen) {
        // An edited entry keeps its own business.
        val biz = editing?.let { e -> s.businesses.firstOrNull { it.id == e.businessId } } ?: active
        if (biz != null) EntryDialog(s, biz, editing, vm) { entryOpen = false; editing = null }
    }
    if (renaming && active != null) {
        AddBusinessDialog(
            onDismiss = { renaming = false },
            onConfirm = { name, type -> vm.renameBusiness(active.id, name, type); renaming = false },
            title = "Rename Business",
            initialName = active.name,
            initialType = active.type,
            confirmLabel = "Save"
        )
    }
    if (deleting && active != null) {
        ConfirmDialog(
            "Delete Business",
            "Delete \"${active.name}\"? This cannot be undone.",
            "Delete",
            { vm.deleteBusiness(active.id) },
            { deleting = false }
        )
    }
}
