/*
 * Hosts one Compose screen whose state lives in three remembered values: a cart count, an express
 * flag and the voucher text. onCreate only hands ShopScreen to setContent; each tap, check or
 * keystroke writes one of those values, and Compose redraws what reads it. Top to bottom the rows
 * are 48, 48, 48, 200 and 48 dp tall, so checkout sits at 344 to 392 dp. The list shows 50 fixed
 * offers and checkout starts a thread that throws.
 */
package com.example.shop

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The shop's Compose screen: a cart button, an express-delivery checkbox, a voucher field, the items, checkout. */
class ComposeShopActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ShopScreen() }
    }
}

@Composable
fun ShopScreen() {
    // remember keeps the count across recompositions; without it each redraw would reset the label
    // to 0.
    var inCart by remember { mutableIntStateOf(0) }
    var express by remember { mutableStateOf(false) }
    var voucher by remember { mutableStateOf("") }
    Column {
        Text("Add to cart ($inCart)", Modifier.fillMaxWidth().height(48.dp).clickable { inCart++ })
        Row(Modifier.height(48.dp)) {
            Checkbox(checked = express, onCheckedChange = { express = it })
            Text("Express delivery")
        }
        BasicTextField(voucher, { voucher = it }, Modifier.fillMaxWidth().height(48.dp))
        LazyColumn(Modifier.fillMaxWidth().height(200.dp)) {
            // it is the 0-based index, so the labels run from Offer 1 to Offer 50.
            items(50) { Text("Offer ${it + 1}", Modifier.height(40.dp)) }
        }
        // the payment runs on a worker thread, which fails: the app crashes
        Text("Checkout", Modifier.fillMaxWidth().height(48.dp).clickable {
            // Kotlin's error() throws IllegalStateException with this message, the type the test
            // expects the agent to report.
            Thread { error("payment service unavailable") }.start()
        })
    }
}
