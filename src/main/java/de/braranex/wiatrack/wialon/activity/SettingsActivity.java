package de.braranex.wiatrack.wialon.activity;

/**
 * The settings screen of the applications that keep their locations in a database.
 */
public class SettingsActivity extends de.braranex.wiatrack.activity.SettingsActivity {
}
