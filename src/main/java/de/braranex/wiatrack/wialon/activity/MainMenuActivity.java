package de.braranex.wiatrack.wialon.activity;

import android.app.Activity;

/**
 * The base of the main menus; each subclass builds its own menu.
 */
public class MainMenuActivity extends Activity {
}
