/*
 * Builds the start screen in code as one vertical LinearLayout, tagging each view so
 * findViewWithTag can reach it. The buy button fetches the catalog on a new thread and posts the
 * result back to the UI thread into the status view, which the gift checkbox also writes. The
 * other views are a numeric card field, a 40-row scrolling list, a WebView with inline HTML, a
 * button for a details dialog and a button that starts ComposeShopActivity.
 */
package com.example.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The shop's start screen, built in code: buy (loads the catalog from the shop's server), gift wrap, card
 * number, a scrolling list of items, a web page, a details dialog and the way to the Compose screen.
 */
public class ShopActivity extends Activity {

    /**
     * Loopback address on port 8187; the test looks for this exact URL among the agent's web
     * request records.
     */
    static final String CATALOG_URL = "http://127.0.0.1:8187/catalog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView status = new TextView(this);
        // button() has already added Buy to root here, before status.
        Button buy = button(root, "buy", "Buy");
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the network is not to be used on the main thread: the catalog loads on its own
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String catalog = loadCatalog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Views may only be changed on the UI thread, so the text is
                                // posted there; status and catalog are captured as effectively
                                // final locals.
                                status.setText("catalog: " + catalog);
                            }
                        });
                    }
                }).start();
            }
        });
        // Added after Buy, so the status line sits directly below that button.
        root.addView(status);

        CheckBox gift = new CheckBox(this);
        gift.setTag("gift");
        gift.setText("Gift wrap");
        gift.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                status.setText(checked ? "gift wrapped" : "no gift wrap");
            }
        });
        root.addView(gift);

        EditText card = new EditText(this);
        card.setTag("card");
        card.setHint("Card number");
        // Opens a digits-only keyboard; the test types a 16-digit number here.
        card.setInputType(InputType.TYPE_CLASS_NUMBER);
        root.addView(card);

        ScrollView scroll = new ScrollView(this);
        scroll.setTag("items");
        LinearLayout items = new LinearLayout(this);
        items.setOrientation(LinearLayout.VERTICAL);
        // 40 rows of 40 px make 1600 px of content inside a 160 px tall scroll view, so it has
        // room to scroll.
        for (int i = 1; i <= 40; i++) {
            TextView item = new TextView(this);
            item.setText("Item " + i);
            item.setHeight(40);
            items.addView(item);
        }
        scroll.addView(items);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 160));

        WebView web = new WebView(this);
        web.setTag("web");
        // Inline HTML needs no network; the view is 40 px tall.
        web.loadData("<html><body><h1>Offers</h1></body></html>", "text/html", "utf-8");
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40));

        button(root, "details", "Details").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ShopActivity.this).setTitle("Details")
                        .setMessage("Delivery in 2 days").setPositiveButton("OK", null).show();
            }
        });
        button(root, "compose", "Compose shop").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ShopActivity.this, ComposeShopActivity.class));
            }
        });
        setContentView(root);
    }

    /**
     * Creates a tagged button and adds it to root at once, so the call order sets the layout
     * order; the button is returned for its listener.
     */
    private Button button(LinearLayout root, String tag, String text) {
        Button button = new Button(this);
        button.setTag(tag);
        button.setText(text);
        root.addView(button);
        return button;
    }

    /**
     * Returns the status code and body size, for example "200, 512 bytes", or the exception's text
     * on any IOException. HttpURLConnection's getInputStream throws for error status codes, so
     * those also end in the catch.
     */
    private String loadCatalog() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(CATALOG_URL).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return connection.getResponseCode() + ", " + in.readAllBytes().length + " bytes";
            } finally {
                // Runs after try-with-resources has closed the stream, also when the read fails.
                connection.disconnect();
            }
        } catch (IOException e) {
            return e.toString();
        }
    }
}
