/*
 * Common AppCompatActivity base for the app's screens; it adds no behaviour of its own.
 */
package app.calveza.ui;

import androidx.appcompat.app.AppCompatActivity;

public class AppBaseActivity extends AppCompatActivity {
}
