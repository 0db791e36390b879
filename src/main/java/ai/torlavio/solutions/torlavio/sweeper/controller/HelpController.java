/*
 * Fills the help screen's labels once FXML injection finishes, reading the app version and the
 * shared scanner settings' classifier and word dictionary; each label is set once.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller;

import ai.torlavio.solutions.torlavio.sweeper.util.AppVersion;

import com.torlavio.cerbers.scanner.Settings;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class HelpController {

    @FXML
    private Label appVersionLabel;
    @FXML
    private Label classifierVersionLabel;
    @FXML
    private Label dictionaryVersionLabel;

    @FXML
    public void initialize() {
        loadSystemInfo();
    }

    private void loadSystemInfo() {
        appVersionLabel.setText(AppVersion.appVersionOrDefault());
        // Without a classifier, its label keeps whatever text the FXML gave it.
        if (Settings.INSTANCE.getClassifier() != null) {
            classifierVersionLabel.setText(Settings.INSTANCE.getClassifier().getVersion());
        }
        // Version and serial number share one label, on two lines.
        dictionaryVersionLabel.setText(Settings.INSTANCE.getWordDictionary().getVersion()
                + "\n" + Settings.INSTANCE.getWordDictionary().getSerialNumber());
    }
}
